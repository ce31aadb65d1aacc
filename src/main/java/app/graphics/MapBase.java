/*
 * Base for a tiled map seen through a Viewport; subclasses supply the tile/pixel conversions and
 * paintTile. paintArea turns a pixel rectangle into a tile range, clamps it to the column and row
 * counts, and calls paintTile for each tile with its destination pixel. paintAll and paintAt feed
 * the viewport's area into paintArea, and ScrollBuffer calls paintArea directly to fill its
 * off-screen image. The clamp methods keep the viewport inside minX..maxX and minY..maxY, which
 * setPixelSize resets to the pixel size, while the wrap methods fold the position into the pixel
 * size instead. setViewport must be called before any paint, clamp or wrap method.
 */
package app.graphics;

import javax.microedition.lcdui.Graphics;

public abstract class MapBase {

    protected int columnCount;
    protected int rowCount;
    protected int pixelWidth;
    protected int pixelHeight;
    protected int minX;
    protected int maxX;
    protected int minY;
    protected int maxY;
    protected Viewport viewport;

    /**
     * Called once per tile by paintArea with the tile indices and the pixel where that tile's
     * top-left corner goes on the target Graphics.
     */
    protected abstract void paintTile(Graphics graphics, int x, int y, int pixelX, int pixelY);

    // Paint from area (x, y, w, h), taken from top-left, to buffer (bufferX, bufferY)
    protected void paintArea(Graphics graphics, int x, int y, int w, int h, int bufferX, int bufferY) {
        int startTileX = this.toTileX(x);
        int startTileY = this.toTileY(y);
        // The minus one makes the end the tile holding the last pixel: with 16-pixel tiles, x 0
        // and w 32 give end tile 31 / 16 = 1, not 2.
        int endTileX = this.toTileX(x + w - 1);
        int endTileY = this.toTileY(y + h - 1);
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        // Tile indices run from 0 to columnCount - 1 / rowCount - 1
        if (endTileX >= this.columnCount) {
            endTileX = this.columnCount - 1;
        }
        if (endTileY >= this.rowCount) {
            endTileY = this.rowCount - 1;
        }
        // Shifting by -x + bufferX puts map pixel x at bufferX; with x 20, w 40, bufferX 0 and
        // 16-pixel tiles, tiles 1 to 3 land at -4, 12 and 28, the first partly off the left side.
        int offpixelY = -y + bufferY;
        int offpixelX = -x + bufferX;
        int tilePixelX;
        for(int i = startTileY; i <= endTileY; ++i) {
            int tilePixelY = this.toPixelY(i) + offpixelY;
            for(int j = startTileX; j <= endTileX; ++j) {
                tilePixelX = this.toPixelX(j) + offpixelX;
                this.paintTile(
                    graphics,
                    j, i, //tile indices
                    tilePixelX, tilePixelY //destination pixel
                );
            }
        }
    }

    public void paintAll(Graphics graphics) {
        // Paints the viewport's map area at the viewport's screen offset, whereas paintAt takes
        // the same area but draws it at a caller-chosen destination.
        this.paintArea(graphics, this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight(), this.viewport.getOffsetX(), this.viewport.getOffsetY());
    }

    public void paintAt(Graphics graphics, int bufferX, int bufferY) {
        this.paintArea(graphics, this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight(), bufferX, bufferY);
    }

    public void setTileCounts(int columns, int rows) {
        this.columnCount = columns;
        this.rowCount = rows;
    }

    public int getColumnCount() {
        return this.columnCount;
    }

    public int getRowCount() {
        return this.rowCount;
    }

    /**
     * The pixel size also becomes the default clamp range 0..size and the period used by
     * wrapX/wrapY.
     */
    protected void setPixelSize(int pixelWidth, int pixelHeight) {
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.resetClampBounds();
    }

    public int getPixelWidth() {
        return this.pixelWidth;
    }

    public int getPixelHeight() {
        return this.pixelHeight;
    }

    /**
     * Arguments come in min x, min y, max x, max y order; the max values are the far edge the
     * viewport's right or bottom side may reach.
     */
    public void setClampBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public void resetClampBounds() {
        this.setClampBounds(0, 0, this.pixelWidth, this.pixelHeight);
    }

    public int getMinX() {
        return this.minX;
    }

    public int getMaxX() {
        return this.maxX;
    }

    public int getMinY() {
        return this.minY;
    }

    public int getMaxY() {
        return this.maxY;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public Viewport getViewport() {
        return this.viewport;
    }

    public void clampAll() {
        this.clampX();
        this.clampY();
    }

    public void clampX() {
        // A viewport wider than the clamp range is left where it is, since no position fits it
        // inside.
        if (!this.needsClampX()) {
            return;
        }
        int x = this.viewport.getX();
        int w = this.viewport.getWidth();
        // With minX 0, maxX 320 and width 100, x -5 becomes 0 and x 250 becomes 220 so the right
        // side sits on 320.
        if (x < this.minX) {
            x = this.minX;
        } else if (w <= this.maxX && x + w > this.maxX) {
            x = this.maxX - w;
        }
        this.viewport.setX(x);
    }

    public boolean needsClampX() {
        if (this.viewport.getWidth() > this.maxX - this.minX) {
            return false;
        }
        return true;
    }

    public void clampY() {
        // This runs with no up-front size check; a y below minY is always raised to minY, and the
        // height test in the else branch keeps a viewport taller than the range from being pulled
        // back from maxY.
        int y = this.viewport.getY();
        int h = this.viewport.getHeight();
        if (y < this.minY) {
            y = this.minY;
        } else if (h <= this.maxY - this.minY && y + h > this.maxY) {
            y = this.maxY - h;
        }
        this.viewport.setY(y);
    }

    /**
     * Wraps both axes into 0..size-1 rather than clamping them.
     */
    public void clampPosition() {
        this.wrapX();
        this.wrapY();
    }

    public void wrapX() {
        // Java's % keeps the dividend's sign, so negatives are shifted up, e.g. -10 % 100 = -10
        // becomes 90. pixelWidth must be nonzero.
        int x = this.viewport.getX() % this.pixelWidth;
        if (x < 0) {
            x += this.pixelWidth;
        }
        this.viewport.setX(x);
    }

    public void wrapY() {
        // Same wrap as wrapX on the vertical axis; pixelHeight must be nonzero or % throws
        // ArithmeticException.
        int y = this.viewport.getY() % this.pixelHeight;
        if (y < 0) {
            y += this.pixelHeight;
        }
        this.viewport.setY(y);
    }

    public abstract int toPixelX(int x);

    public abstract int toPixelY(int y);

    public abstract int toTileX(int x);

    public abstract int toTileY(int y);

    public int toScreenX(int borderTileX) {
        // The argument is a tile index, converted to the pixel of that tile's top-left boundary
        // and then mapped by the viewport to screen space; drawGrid places its lines this way.
        int p = this.toPixelX(borderTileX);
        return this.viewport.toScreenX(p);
    }

    public int toScreenY(int borderTileY) {
        int p = this.toPixelY(borderTileY);
        return this.viewport.toScreenY(p);
    }
}
