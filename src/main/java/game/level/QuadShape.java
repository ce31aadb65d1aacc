/*
 * Holds a filled four-cornered shape whose corners live in the inherited points array, along with
 * a tint and a cached bounding rectangle. Corners come either from load, in grid units that
 * onReset turns into pixels, or from setVertices, already in pixels. setVertices marks the shape
 * absolute, so onReset keeps its corners as given. Both paths end in computeBounds, and paint maps
 * the four pixel corners through the map viewport before filling them with the tint.
 */
package game.level;

import app.graphics.Viewport;
import app.sprite.ColorUtil;
import app.sprite.GraphicsUtil;
import app.sprite.Rect;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class QuadShape extends PathWalker2 {

    private int tint;
    /**
     * Null until onReset or setVertices first runs computeBounds.
     */
    private Rect bounds;

    public QuadShape() {
        mode = 42;
        phase = 0;
    }

    @Override
    public void load(DataInputStream in) throws Exception {
        super.load(in);
        // The tint alpha comes from the alpha field, which super.load has already filled, so this
        // must follow it.
        setTint(in.readInt(), alpha);
    }

    @Override
    public void onReset() {
        if (!absolute) {
            computeVertices(points[0][0], points[0][1],
                points[1][0], points[1][1],
                points[2][0], points[2][1],
                points[3][0], points[3][1]);
        }
        computeBounds();
    }

    public void setVertices(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        allocateVertices();
        storeVertices(ax, ay, bx, by, cx, cy, dx, dy);
        // absolute tells onReset to skip the grid-to-pixel conversion and only refresh the bounds.
        absolute = true;
        computeBounds();
    }

    public void setTint(int rgb, int alpha) {
        tint = ColorUtil.withAlpha(alpha, rgb);
        // Reversed only when alpha is exactly 100.
        reversed = alpha == 100;
    }

    private void allocateVertices() {
        int count = 4;
        points = new short[count][];
        for (int i = 0; i < count; i++) {
            points[i] = new short[2];
        }
    }

    private void storeVertices(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        points[0][0] = (short) ax;
        points[0][1] = (short) ay;
        points[1][0] = (short) bx;
        points[1][1] = (short) by;
        points[2][0] = (short) cx;
        points[2][1] = (short) cy;
        points[3][0] = (short) dx;
        points[3][1] = (short) dy;
    }

    /**
     * Corner 1 is widened by one tile, corner 2 lowered by one tile and corner 3 moved both ways;
     * with a tile width of 16, a corner 1 at pixel 32 ends at 48.
     */
    private void computeVertices(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        points[0][0] = (short) Actor.map.toPixelX(ax);
        points[0][1] = (short) Actor.map.toPixelY(ay);
        points[1][0] = (short) Actor.map.toPixelX(bx);
        points[1][1] = (short) Actor.map.toPixelY(by);
        points[2][0] = (short) Actor.map.toPixelX(cx);
        points[2][1] = (short) Actor.map.toPixelY(cy);
        points[3][0] = (short) Actor.map.toPixelX(dx);
        points[3][1] = (short) Actor.map.toPixelY(dy);
        short deltaX = (short) Actor.map.getTileWidth();
        short deltaY = (short) Actor.map.getTileHeight();
        // extend the far corners by one unit so the quad covers whole cells
        points[1][0] += deltaX;
        points[2][1] += deltaY;
        points[3][0] += deltaX;
        points[3][1] += deltaY;
    }

    private void computeBounds() {
        short minX = points[0][0];
        short minY = points[0][1];
        short maxX = minX;
        short maxY = minY;
        // Point 0 seeds both the minimum and the maximum, so no coordinate can be below one and
        // above the other, and the else-if misses nothing. Corners (0,0), (32,0), (0,16) and
        // (32,16) give Rect(0, 0, 32, 16).
        for (int i = 1; i < points.length; i++) {
            short x = points[i][0];
            short y = points[i][1];
            if (x < minX) {
                minX = x;
            } else if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            } else if (y > maxY) {
                maxY = y;
            }
        }
        bounds = new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public void paint(Graphics g) {
        Viewport vp = Actor.map.getViewport();
        int x0 = vp.toScreenX(points[0][0]);
        int y0 = vp.toScreenY(points[0][1]);
        int x1 = vp.toScreenX(points[1][0]);
        int y1 = vp.toScreenY(points[1][1]);
        int x2 = vp.toScreenX(points[2][0]);
        int y2 = vp.toScreenY(points[2][1]);
        int x3 = vp.toScreenX(points[3][0]);
        int y3 = vp.toScreenY(points[3][1]);
        // The corners are passed in the order 0, 1, 3, 2. When they are laid out as
        // computeVertices extends them, this walks the outline: top-left, top-right, bottom-right,
        // bottom-left.
        GraphicsUtil.fillQuad(g, x0, y0, x1, y1, x3, y3, x2, y2, tint);
    }

    @Override
    public boolean applyAction(int action) {
        return applyState(action);
    }
}
