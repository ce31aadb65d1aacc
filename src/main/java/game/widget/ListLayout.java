package game.widget;

import app.sprite.Rect;

/**
 * Vertical list of equal rows inside an area, with a wrapping cursor whose window holds the rows
 * that are shown. Rows are placed from the top of the area, centred on its middle.
 */
public class ListLayout {
    private Rect area;
    private int rowHeight;
    private CircularIndex index;

    public ListLayout(Rect area, int count, int rowHeight, int visibleRows) {
        this.area = area;
        this.rowHeight = rowHeight;
        index = new CircularIndex(count, visibleRows);
    }

    public CircularIndex getIndex() {
        return index;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    /**
     * The horizontal middle of the area, where the rows are centred.
     */
    public int getX() {
        return area.getCenterX();
    }

    public int getY() {
        return area.y;
    }

    /**
     * Top of row i relative to the first visible row. Example: rows 30 high, window starting at 2,
     * row 3 gives y + 30.
     */
    public int getRowY(int i) {
        return area.y + (i - index.getWindowStart()) * rowHeight;
    }

    /**
     * The vertical middle of the visible rows.
     */
    public int getMiddleY() {
        return area.y + index.getWindowSize() * rowHeight / 2;
    }
}
