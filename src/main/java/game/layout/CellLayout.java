/*
 * Draws a StepSequence's progress as a fill pattern over a rectangle cut into cells, in one of
 * seven styles chosen by setStyle. setCellSize must run first so rows, cols and cell sizes are
 * set. draw takes progress and total from the sequence, where a positive position only ever comes
 * with a positive total.
 */
package game.layout;

import app.sprite.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class CellLayout extends StepSequence {
	public static final byte FILL_COLUMN = 0;
	public static final byte FILL_ROW = 1;
	public static final byte FILL_STEP = 2;
	public static final byte FILL_CENTER_STEP = 3;
	public static final byte FILL_BAR_VERTICAL = 4;
	public static final byte FILL_BAR_HORIZONTAL = 5;
	public static final byte FILL_REVERSE_STEP = 6;

	protected int originX;
	protected int originY;

	protected int width;
	protected int height;

	protected int rows;
	protected int cols;

	protected int cellWidth;
	protected int cellHeight;

	protected byte style;

	public CellLayout(int originX, int originY,
			int width, int height) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
	}

	public void setCellSize(int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;

		// Counts round up so a partial cell at the edge is still covered; e.g. width 100 with
		// cellWidth 30 gives 4 columns. A zero cell size throws ArithmeticException.
		cols = width / this.cellWidth;
		rows = height / this.cellHeight;

		// 不能整除时多补一格
		if (width % this.cellWidth != 0) {
			cols++;
		}
		if (height % this.cellHeight != 0) {
			rows++;
		}
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public void draw(Graphics g) {
		drawPattern(g, getPosition(), getTotal());
	}

	public void drawPattern(Graphics g,
			int progress, int total) {
		// Zero or negative progress draws nothing and leaves the clip untouched.
		if (progress <= 0)
			return;

		// 部分样式固定行列数
		switch (style) {
			case FILL_COLUMN:
				// These writes replace the rows and cols from setCellSize and persist, so a later
				// switch to a grid style keeps the reduced counts until setCellSize runs again.
				rows = 1;
				break;

			case FILL_ROW:
				cols = 1;
				break;

			case FILL_BAR_VERTICAL:
				cols = 2;
				rows = 1;
				break;

			case FILL_BAR_HORIZONTAL:
				cols = 1;
				rows = 2;
				break;
		}

		// Each cell's filled part scales with progress; e.g. progress 5 of 10 with cellWidth 16
		// gives w = 8.
		int w = progress * cellWidth / total;
		int h = progress * cellHeight / total;

		GraphicsUtil.saveClip(g); // 保存裁剪区
		// Clipping to the layout rectangle trims the extra edge cell added by rounding up.
		g.setClip(originX, originY, width, height);

		switch (style) {
			case FILL_COLUMN:
				int x1 = originX;
				int y1 = originY;
				for (int col = 0; col < cols; col++) {
					g.fillRect(x1, y1, w, height);
					x1 += cellWidth;
				}
				break;

			case FILL_ROW:
				int x2 = originX;
				int y2 = originY;
				for (int row = 0; row < rows; row++) {
					g.fillRect(x2, y2, width, h);
					y2 += cellHeight;
				}
				break;

			case FILL_STEP:
				int x3;
				int y3 = originY;
				for (int row = 0; row < rows; row++) {
					x3 = originX;
					for (int col = 0; col < cols; col++) {
						g.fillRect(x3, y3, w, h);
						x3 += cellWidth;
					}
					y3 += cellHeight;
				}
				break;

			case FILL_CENTER_STEP:
				// Rects are centered on each cell's midpoint, so the fill grows outward from cell
				// centers.
				int hw = cellWidth >> 1;
				int hh = cellHeight >> 1;
				int hw2 = w >> 1;
				int hh2 = h >> 1;
				int y = originY + hh;
				int x4;
				for (int row = 0; row < rows; row++) {
					x4 = originX + hw;
					for (int col = 0; col < cols; col++) {
						g.fillRect(
								x4 - hw2, y - hh2, w, h);
						x4 += cellWidth;
					}
					y += cellHeight;
				}
				break;

			case FILL_BAR_VERTICAL:
				// Two bars grow inward from the left and right edges of the whole area.
				g.fillRect(originX, originY, w, height);
				g.fillRect(originX + width - w, originY, w, height);
				break;

			case FILL_BAR_HORIZONTAL:
				g.fillRect(originX, originY, width, h);
				g.fillRect(originX, originY + height - h, width, h);
				break;

			case FILL_REVERSE_STEP:
				// Rects are anchored to each cell's bottom-right corner, so the fill grows up and
				// to the left.
				int y5 = originY + cellHeight;
				for (int row = 0; row < rows; row++) {
					int x = originX + cellWidth;
					for (int col = 0; col < cols; col++) {
						g.fillRect(x - w, y5 - h, w, h);
						x += cellWidth;
					}
					y5 += cellHeight;
				}
				break;
		}

		GraphicsUtil.restoreClip(g); // 恢复裁剪区
	}
}
