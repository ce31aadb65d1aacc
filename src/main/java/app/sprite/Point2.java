package app.sprite;

/**
 * A point in pixels. Sprite anchors, samples and touch points use it.
 */
public class Point2 {

    public int x;
    public int y;

    public Point2() {
    }

    public Point2(int x, int y) {
        set(x, y);
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * The same eight orientations as Rect.transformOrientation, for a rect of no size.
     */
    public void transformOrientation(int orientation) {
        Rect r = new Rect(x, y, 0, 0);
        r.transformOrientation(orientation);
        set(r.x, r.y);
    }
}
