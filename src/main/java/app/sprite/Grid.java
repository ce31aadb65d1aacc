package app.sprite;

/**
 * Cells of one size laid out in rows and columns from an origin, with an optional gap between
 * cells.
 */
public class Grid {

    private int cellWidth;
    private int cellHeight;
    private int cols;
    private int rows;
    private int originX;
    private int originY;
    private int gapX;
    private int gapY;

    /**
     * Height first, then width, as TileSet passes them.
     */
    public Grid(int cellHeight, int cellWidth) {
        setCellSize(cellWidth, cellHeight);
    }

    public void setCellSize(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public void setCellCounts(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Gap between neighbouring cells, added to the cell size to get the step.
     */
    public void setGap(int dx, int dy) {
        gapX = dx;
        gapY = dy;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * Cells are numbered row by row, so with 4 columns index 5 is row 1, column 1.
     */
    public void getCellRect(int index, Rect out) {
        cellBounds(index / cols, index % cols, out);
    }

    public void cellBounds(int row, int col, Rect out) {
        out.set(originX + col * (cellWidth + gapX), originY + row * (cellHeight + gapY), cellWidth, cellHeight);
    }
}
