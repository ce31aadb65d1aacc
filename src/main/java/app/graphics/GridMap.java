/*
 * Adds equal-sized tile math to MapBase. Tile indices become pixels by multiplying by
 * tileWidth/tileHeight, and pixels become indices by integer division. These conversions are the
 * ones MapBase's paintArea and toScreenX/toScreenY rely on. tileRectAt and the edge methods return
 * rectangles held in fields, so calls allocate nothing but each result is overwritten by the next
 * matching call. drawGrid walks the tile boundaries the viewport covers, so setViewport and
 * setTileSize must come first.
 */
package app.graphics;

import app.sprite.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * Map of equal-sized tiles; tileWidth/tileHeight are the pixel size of one tile in every
 * conversion here.
 */
public abstract class GridMap extends MapBase {

    protected int tileWidth;
    protected int tileHeight;
    // Reused result objects
    private Rect tileRectBuf = new Rect();
    /**
     * Each edge method writes only its own buffer, so a top edge stays valid across a bottom-edge
     * call but not across another top-edge call.
     */
    private Rect topEdgeBuf = new Rect();
    private Rect bottomEdgeBuf = new Rect();
    private Rect leftEdgeBuf = new Rect();
    private Rect rightEdgeBuf = new Rect();

    public void setTileSize(int width, int height) {
        this.tileWidth = width;
        this.tileHeight = height;
    }

    public int getTileWidth() {
        return this.tileWidth;
    }

    public int getTileHeight() {
        return this.tileHeight;
    }

    /**
     * The returned Rect is also reused by every tile edge call below.
     */
    public Rect tileRectAt(int tileX, int tileY) {
        int pixelX = this.toPixelX(tileX);
        int pixelY = this.toPixelY(tileY);
        // Passes the tile size minus one, so with 16-pixel tiles tile (2, 1) gives 32, 16, 15, 15.
        this.tileRectBuf.set(pixelX, pixelY, this.tileWidth - 1, this.tileHeight - 1);
        return this.tileRectBuf;
    }

    public Rect tileTopEdge(int tileX, int tileY) {
        this.tileRectAt(tileX, tileY).topEdgeInto(this.topEdgeBuf);
        return this.topEdgeBuf;
    }

    public Rect tileBottomEdge(int tileX, int tileY) {
        this.tileRectAt(tileX, tileY).bottomEdgeInto(this.bottomEdgeBuf);
        return this.bottomEdgeBuf;
    }

    public Rect tileLeftEdge(int tileX, int tileY) {
        this.tileRectAt(tileX, tileY).leftEdgeInto(this.leftEdgeBuf);
        return this.leftEdgeBuf;
    }

    public Rect tileRightEdge(int tileX, int tileY) {
        this.tileRectAt(tileX, tileY).rightEdgeInto(this.rightEdgeBuf);
        return this.rightEdgeBuf;
    }

    public final int toPixelX(int tileX) {
        return this.tileWidth * tileX;
    }

    public final int toPixelY(int tileY) {
        return this.tileHeight * tileY;
    }

    public final int toTileX(int pixelX) {
        // Integer division truncates toward zero, so with tileWidth 16 pixel 31 gives 1 and pixel
        // -5 gives 0; a zero tileWidth throws ArithmeticException.
        return pixelX / this.tileWidth;
    }

    public final int toTileY(int pixelY) {
        return pixelY / this.tileHeight;
    }

    public static int product(int a, int b) {
        return a * b;
    }

    /**
     * Draws lines only for tile boundaries inside the viewport, with indices clamped to
     * 0..columnCount-1 and 0..rowCount-1. Lines start at the viewport's screen offset.
     */
    public void drawGrid(Graphics graphics) {
        // With tileHeight 16, viewport y 20 and height 100, startY is 1 and endY is 120 / 16 = 7,
        // so horizontal lines go at map pixels 16 through 112 unless the row clamp below lowers
        // endY.
        int startX = this.toTileX(this.viewport.getX());
        int startY = this.toTileY(this.viewport.getY());
        int endX = this.toTileX(this.viewport.getX() + this.viewport.getWidth());
        int endY = this.toTileY(this.viewport.getY() + this.viewport.getHeight());
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        // If clamping pulls an end below its start, the matching loop draws nothing.
        if (endX > (this.columnCount - 1)) {
            endX = this.columnCount - 1;
        }
        if (endY > (this.rowCount - 1)) {
            endY = this.rowCount - 1;
        }
        int originX = this.viewport.getOffsetX();
        int originY = this.viewport.getOffsetY();
        for(int i = startY; i <= endY; ++i) {
            // The boundary index is turned into its map pixel and then into screen space by the
            // viewport, so each line lands where that tile row starts on screen.
            int y = this.toScreenY(i);
            graphics.drawLine(originX, y, originX + this.viewport.getWidth(), y);
        }
        for(int i = startX; i <= endX; ++i) {
            int x = this.toScreenX(i);
            graphics.drawLine(x, originY, x, originY + this.viewport.getHeight());
        }

    }
}
