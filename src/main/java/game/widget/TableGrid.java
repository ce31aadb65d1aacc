/*
 * Lays out and draws a framed panel built from sprite pieces. Pieces 0 to 3 are the corners, 4 to
 * 7 the top, right, bottom and left edges, and piece 9 or 10 the cell tile. create sizes the panel
 * from a grid of cells plus gaps and padding, while createFixed takes a fixed outer size instead.
 * Both paths derive three nested rectangles: outer bounds that include the frame's overhang, inner
 * bounds along which the edges run, and content bounds inset by the padding. draw paints the cells
 * first and then the frame.
 */
package game.widget;

import app.sprite.DisplayMode;
import app.sprite.GraphicsUtil;
import app.sprite.Point2;
import app.sprite.Rect;
import app.sprite.Sprite;

import javax.microedition.lcdui.Graphics;

public class TableGrid {
	private int rows, cols;
	private int rowGap, colGap;
	private int padTop, padBottom, padLeft, padRight;
	private Sprite source;
	private int cellType, cellWidth, cellHeight;
	/**
	 * innerBounds and contentBounds are offsets inside outerBounds, and the getters add
	 * outerBounds.x and y to turn them into screen coordinates.
	 */
	private Rect outerBounds, innerBounds, contentBounds;
	private int startX, endX, startY, endY;
	private int[] rowOffsets, colOffsets;
	private int[] stepY, stepX;

	private TableGrid() {
	}

	public static TableGrid create(Sprite source, int rows, int cols,
			int rowGap, int colGap, int padTop, int padBottom, int padLeft,
			int padRight, boolean toggle) {
		TableGrid grid = new TableGrid();
		grid.rows = rows;
		grid.cols = cols;
		grid.source = source;
		grid.padTop = padTop;
		grid.padBottom = padBottom;
		grid.padLeft = padLeft;
		grid.padRight = padRight;
		grid.rowGap = rowGap;
		grid.colGap = colGap;
		grid.cellType = toggle ? 10 : 9;
		grid.layoutGrid();
		return grid;
	}

	public static TableGrid createFixed(Sprite source, int width, int height,
			int padTop, int padBottom, int padLeft, int padRight) {
		TableGrid grid = new TableGrid();
		grid.source = source;
		grid.padTop = padTop;
		grid.padBottom = padBottom;
		grid.padLeft = padLeft;
		grid.padRight = padRight;
		grid.outerBounds = new Rect(0, 0, width, height);
		grid.layoutSimple();
		return grid;
	}

	public Rect getInnerBounds() {
		Rect r = new Rect();
		r.x = outerBounds.x + innerBounds.x;
		r.y = outerBounds.y + innerBounds.y;
		r.width = innerBounds.width;
		r.height = innerBounds.height;
		return r;
	}

	public Rect getContentBounds() {
		Rect r = new Rect();
		r.x = outerBounds.x + contentBounds.x;
		r.y = outerBounds.y + contentBounds.y;
		r.width = contentBounds.width;
		r.height = contentBounds.height;
		return r;
	}

	/**
	 * Returns the live rectangle rather than a copy, so changing it moves the panel.
	 */
	public Rect getBounds() {
		return outerBounds;
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	private void layoutSimple() {
		measure();
		innerBounds = new Rect();
		innerBounds.width = outerBounds.width - startX - endX;
		innerBounds.height = outerBounds.height - startY - endY;
		innerBounds.x = startX;
		innerBounds.y = startY;
		contentBounds = new Rect();
		contentBounds.x = startX + padLeft;
		contentBounds.y = startY + padTop;
		contentBounds.width = innerBounds.width - padLeft - padRight;
		contentBounds.height = innerBounds.height - padTop - padBottom;
		computeOffsets();
	}

	private void layoutGrid() {
		Rect cell = source.getBounds(cellType);
		cellWidth = cell.width;
		cellHeight = cell.height;
		// Example: 3 columns of width 20 with a column gap of 2 and padding of 4 on each side give
		// 4 + 4 + 60 + 4 = 72.
		int width = padLeft + padRight + cellWidth * cols + colGap * (cols - 1);
		int height = padTop + padBottom + cellHeight * rows + rowGap
				* (rows - 1);
		innerBounds = new Rect(0, 0, width, height);
		computeCellOffsets();
		computeOffsets();
		layoutHeaders();
	}

	/**
	 * Grows the outer rectangle by the frame overhang on each side and places the inner rectangle
	 * at that overhang, so the outer origin is the frame's top-left extent.
	 */
	private void layoutHeaders() {
		measure();
		outerBounds = new Rect();
		outerBounds.width = innerBounds.width + startX + endX;
		outerBounds.height = innerBounds.height + startY + endY;
		outerBounds.x = 0;
		outerBounds.y = 0;
		innerBounds.x = startX;
		innerBounds.y = startY;
		contentBounds = new Rect();
		contentBounds.x = startX + padLeft;
		contentBounds.y = startY + padTop;
		contentBounds.width = innerBounds.width - padLeft - padRight;
		contentBounds.height = innerBounds.height - padTop - padBottom;
	}

	// border extents taken from the four corner pieces
	private void measure() {
		int leftTop = source.getBounds(0).x;
		int topLeft = source.getBounds(0).y;

		int rightTop = source.getBounds(1).x
				+ source.getBounds(1).width;

		int topRight = source.getBounds(1).y;

		int rightBottom = source.getBounds(2).x
				+ source.getBounds(2).width;
		int bottomRight = source.getBounds(2).y
				+ source.getBounds(2).height;

		int leftBottom = source.getBounds(3).x;
		int bottomLeft = source.getBounds(3).y
				+ source.getBounds(3).height;

		// drawGrid paints the corner pieces at the corners of the inner rectangle, so a negative x
		// or y offset means the frame reaches outside it. For example, x offsets of -6 and -4 on
		// the left corners give startX 6. The right and bottom extents are the farthest edges of
		// pieces 1 and 2.
		startX = -Math.min(leftTop, leftBottom);
		endX = Math.max(rightTop, rightBottom);
		startY = -Math.min(topLeft, topRight);
		endY = Math.max(bottomLeft, bottomRight);
	}

	private void computeOffsets() {
		int pieceHeight = source.getBounds(7).height;
		int pieceWidth = source.getBounds(4).width;

		// Adds one extra tile so each edge run covers its full length. For example, a height of 72
		// with 16-pixel pieces gives 5 tiles at 0 to 64, reaching 80, and drawGrid clips off the
		// overrun.
		int countY = innerBounds.height / pieceHeight + 1;
		int countX = innerBounds.width / pieceWidth + 1;

		stepY = new int[countY];
		for (int i = 0; i < countY; ++i) {
			stepY[i] = pieceHeight * i;
		}

		stepX = new int[countX];
		for (int i = 0; i < countX; ++i) {
			stepX[i] = pieceWidth * i;
		}
	}

	/**
	 * Offsets are relative to the content origin and grow by one cell plus one gap per step.
	 */
	private void computeCellOffsets() {
		rowOffsets = new int[rows];
		for (int i = 0; i < rows; ++i) {
			rowOffsets[i] = (rowGap + cellHeight) * i;
		}

		colOffsets = new int[cols];
		for (int i = 0; i < cols; ++i) {
			colOffsets[i] = (colGap + cellWidth) * i;
		}
	}

	/**
	 * Null for grids made by createFixed, which never computes cell offsets.
	 */
	public int[] getColumnOffsets() {
		return colOffsets;
	}

	public int[] getRowOffsets() {
		return rowOffsets;
	}

	/**
	 * The index is row-major: with 3 columns, index 7 is row 2, column 1. The returned point is
	 * relative to the content origin.
	 */
	public Point2 getCell(int selected) {
		int row = selected / cols;
		int col = selected % cols;
		return new Point2(colOffsets[col], rowOffsets[row]);
	}

	public void setPosition(int cx, int cy) {
		outerBounds.x = cx;
		outerBounds.y = cy;
	}

	/**
	 * The cells go first, so the frame is painted over them.
	 */
	public void draw(Graphics g) {
		drawCells(g);
		drawGrid(g);
	}

	/**
	 * createFixed leaves rows and cols at zero, so grids made that way draw no cells here.
	 */
	private void drawCells(Graphics g) {
		int cx = outerBounds.x + contentBounds.x;
		int cy = outerBounds.y + contentBounds.y;
		for (int row = 0; row < rows; ++row) {
			int cellY = rowOffsets[row] + cy;
			for (int col = 0; col < cols; ++col) {
				int cellX = colOffsets[col] + cx;
				source.paintTiles(g, cellType, 0, cellX, cellY);
			}
		}
	}

	public void drawGrid(Graphics g) {
		int cx = outerBounds.x + innerBounds.x;
		int cy = outerBounds.y + innerBounds.y;

		// The first clip is a horizontal band the height of the inner rectangle, which cuts off
		// left and right edge tiles that run past the bottom.
		GraphicsUtil.clearClip(g);
		g.setClip(0, cy, DisplayMode.screenWidth, innerBounds.height);

		for (int i = 0; i < stepY.length; ++i) {
			source.paintTiles(g, 7, 0, cx, cy + stepY[i]);
			source.paintTiles(g, 5, 0, cx + innerBounds.width, cy + stepY[i]);
		}

		// The second clip is a vertical band the width of the inner rectangle, which trims top and
		// bottom edge tiles at the right end.
		g.setClip(cx, 0, innerBounds.width, DisplayMode.screenHeight);

		for (int i = 0; i < stepX.length; ++i) {
			source.paintTiles(g, 4, 0, cx + stepX[i], cy);
			source.paintTiles(g, 6, 0, cx + stepX[i], cy + innerBounds.height);
		}

		GraphicsUtil.restoreClip(g);
		// The corners are painted last, over the ends of the edge runs.
		source.paintTiles(g, 0, 0, cx, cy);
		source.paintTiles(g, 1, 0, cx + innerBounds.width, cy);
		source.paintTiles(g, 2, 0, cx + innerBounds.width, cy
				+ innerBounds.height);
		source.paintTiles(g, 3, 0, cx, cy + innerBounds.height);
	}
}
