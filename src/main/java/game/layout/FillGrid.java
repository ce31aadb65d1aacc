/*
 * Draws progress as a staircase of filled cells: row k in fill order gets min(progress - k, cols)
 * cells, floored at 0, filled from its start edge, and a partly filled row gets a border on its
 * first unfilled cell. The style picks the start row and start edge. step maps the inherited
 * sequence position onto 0..maxProgress, setProgress rebuilds the flags, and draw paints from them
 * instead of CellLayout.drawPattern. setCellSize allocates grids and flags and resets progress to
 * 0.
 */
package game.layout;

import app.sprite.GraphicsUtil;
import app.sprite.Grid;
import app.sprite.Rect;

import javax.microedition.lcdui.Graphics;

public class FillGrid extends CellLayout {

	/**
	 * These values reuse the numbers of CellLayout's styles but are interpreted by applyStyle
	 * here.
	 */
	public static final byte FILL_FORWARD = 0;
	public static final byte FILL_FORWARD_MIRRORED = 1;
	public static final byte FILL_BACKWARD = 2;
	public static final byte FILL_BACKWARD_MIRRORED = 3;

	private int progress;
	private int maxProgress;

	private Grid fillMap;
	private Grid borderMap; // frame

	private boolean[][] fillFlags; // filled
	private boolean[][] borderFlags; // bordered

	private Rect cellRect = new Rect();

	public FillGrid(int originX, int originY,
			int width, int height) {
		super(originX, originY, width, height);
	}

	public void setCellSize(int cellWidth, int cellHeight) {
		super.setCellSize(cellWidth, cellHeight);
		// rows + cols steps are enough for the last row to fill: it starts rows - 1 steps behind
		// and needs cols more.
		maxProgress = rows + cols;
		progress = 0;

		fillMap = new Grid(rows, cols);
		fillMap.setCellSize(cellWidth, cellHeight);
		fillMap.setOrigin(originX, originY);

		borderMap = new Grid(rows, cols);
		// Borders come from a second grid set 2 px inside the fill grid with cells 4 px smaller.
		borderMap.setCellSize(
				cellWidth - 4, cellHeight - 4);
		borderMap.setOrigin(originX + 2, originY + 2);
		borderMap.setGap(4, 4);

		fillFlags = new boolean[rows][cols];
		borderFlags = new boolean[rows][cols];
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	private void clearFlags(boolean[][] flags) {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				flags[y][x] = false;
			}
		}
	}

	private void fillForward(int progress) {
		clearFlags(fillFlags);
		clearFlags(borderFlags); // frame

		for (int row = 0; row < rows; row++) {
			// Example with cols 4 and progress 3: rows get 3, 2, 1, then 0 filled cells, with
			// borders at columns 3, 2 and 1.
			int filled = Math.min(progress, cols);

			for (int col = 0; col < filled; col++) {
				fillFlags[row][col] = true;
			}

			// A full or empty row gets no border, which also keeps the index filled inside the
			// array.
			if (filled > 0 && filled < cols) {
				borderFlags[row][filled] = true;
			}

			// 每下一行少填一格
			if (--progress < 0)
				progress = 0;

		}
	}

	private void fillBackward(int progress) {
		clearFlags(fillFlags);
		clearFlags(borderFlags); // frame

		// Same staircase as fillForward, starting from the bottom row.
		for (int row = rows - 1; row >= 0; row--) {
			int filled = Math.min(progress, cols);

			for (int col = 0; col < filled; col++) {
				fillFlags[row][col] = true;
			}

			if (filled > 0 && filled < cols) {
				borderFlags[row][filled] = true;
			}

			if (--progress < 0)
				progress = 0;
		}
	}

	private void fillForwardMirrored(int progress) {
		clearFlags(fillFlags);
		clearFlags(borderFlags); // frame

		for (int row = 0; row < rows; row++) {
			int filled = Math.min(progress, cols);

			for (int col = 0; col < filled; col++) {
				// Columns count from the right, e.g. cols 4 and filled 1 fill column 3 and border
				// column 2.
				fillFlags[row][cols - 1 - col] = true;
			}

			if (filled > 0 && filled < cols) {
				borderFlags[row][cols - 1 - filled] = true;
			}

			if (--progress < 0)
				progress = 0;

		}
	}

	private void fillBackwardMirrored(int progress) {
		clearFlags(fillFlags);
		clearFlags(borderFlags); // frame

		// Bottom-up and right-to-left, the mirror of fillForward in both directions.
		for (int row = rows - 1; row >= 0; row--) {
			int filled = Math.min(progress, cols);

			for (int col = 0; col < filled; col++) {
				fillFlags[row][cols - 1 - col] = true;
			}

			if (filled > 0 && filled < cols) {
				borderFlags[row][cols - 1 - filled] = true;
			}

			if (--progress < 0)
				progress = 0;

		}
	}

	private void drawFilled(Graphics g) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (fillFlags[row][col]) {
					fillMap.cellBounds(row, col, cellRect);

					g.fillRect(cellRect.x, cellRect.y,
							cellRect.width, cellRect.height);
				}
			}
		}
	}

	private void drawBorders(Graphics g) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (borderFlags[row][col]) {
					borderMap.cellBounds(row, col, cellRect);

					GraphicsUtil.drawBorder(g, cellRect.x, cellRect.y,
							cellRect.width, cellRect.height);
				}
			}
		}
	}

	public void step() {
		if (super.isDone())
			return;

		super.step();

		// Maps the sequence position onto 0..maxProgress. Example: position 5 of total 10 with
		// maxProgress 7 gives 3.
		setProgress(getPosition() * maxProgress / getTotal());
	}

	public void draw(Graphics g) {
		GraphicsUtil.saveClip(g);
		g.setClip(originX, originY, width, height);

		drawFilled(g); // 先画填充
		drawBorders(g); // 再画frame边

		GraphicsUtil.restoreClip(g);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		applyStyle();
	}

	public void setStyle(byte style) {
		super.setStyle(style);
		// Rebuilding flags here touches no arrays before setCellSize, since rows and cols are
		// still 0.
		applyStyle();
	}

	private void applyStyle() {

		// Style numbers other than these four leave the previous flags in place.
		switch (style) {
			case FILL_FORWARD:
				fillForward(progress);
				break;

			case FILL_BACKWARD:
				fillBackward(progress);
				break;

			case FILL_FORWARD_MIRRORED:
				fillForwardMirrored(progress);
				break;

			case FILL_BACKWARD_MIRRORED:
				fillBackwardMirrored(progress);
				break;
		}
	}
}
