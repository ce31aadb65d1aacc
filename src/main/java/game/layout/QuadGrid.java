/*
 * Splits a rectangle into four FillGrid quarters whose styles make each fill from its own outer
 * corner toward the center, and drives all four from one StepSequence. setCellSize must run before
 * step, or the quarters report a maxProgress of 0.
 */
package game.layout;

import javax.microedition.lcdui.Graphics;

public class QuadGrid extends StepSequence {

	private FillGrid topLeft;
	private FillGrid bottomLeft;
	private FillGrid topRight;
	private FillGrid bottomRight;

	public QuadGrid(
			int originX, int originY, int width, int height) {

		// Halving drops a pixel on odd sizes, e.g. width 101 gives quarters 50 wide.
		int w = width >> 1;
		int h = height >> 1;

		int x1 = originX;
		int y1 = originY;
		int x2 = originX + w;
		int y2 = originY + h;

		topLeft = new FillGrid(x1, y1, w, h);
		bottomLeft = new FillGrid(x1, y2, w, h);
		topRight = new FillGrid(x2, y1, w, h);
		bottomRight = new FillGrid(x2, y2, w, h);

		topLeft.setStyle(FillGrid.FILL_FORWARD); // 左上
		bottomLeft.setStyle(FillGrid.FILL_BACKWARD); // 左下
		topRight.setStyle(FillGrid.FILL_FORWARD_MIRRORED); // 右上
		bottomRight.setStyle(FillGrid.FILL_BACKWARD_MIRRORED); // 右下
	}

	public void setCellSize(int cellWidth, int cellHeight) {
		topLeft.setCellSize(cellWidth, cellHeight);
		bottomLeft.setCellSize(cellWidth, cellHeight);
		topRight.setCellSize(cellWidth, cellHeight);
		bottomRight.setCellSize(cellWidth, cellHeight);
	}

	public void step() {
		if (super.isDone())
			return;

		super.step();

		// All quarters share one size, so the top-left maximum serves for all four.
		int maxProgress = topLeft.getMaxProgress();
		// Example: maxProgress 7 at position 4 of 8 gives progress 3 in every quarter.
		int progress = maxProgress * getPosition() / getTotal();

		topLeft.setProgress(progress);
		bottomLeft.setProgress(progress);
		topRight.setProgress(progress);
		bottomRight.setProgress(progress);
	}

	public void draw(Graphics g) {
		topLeft.draw(g);
		bottomLeft.draw(g);
		topRight.draw(g);
		bottomRight.draw(g);
	}
}
