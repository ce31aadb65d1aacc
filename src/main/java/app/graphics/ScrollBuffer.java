/*
 * Caches the map in an off-screen image one tile larger than the view on each axis and uses it as
 * a ring buffer. scrollX/scrollY mark the seam where the logical top-left sits, so a move by whole
 * tiles only shifts the seam and repaints the newly exposed strips through MapBase.paintArea.
 * paint first runs moveTo, which picks between no work, a strip update and a full redraw. It then
 * blits the image in up to four pieces at screen positions derived from offsetX/offsetY, the
 * sub-tile shift and the viewport. Calling invalidate, or a seam move that wrapIndex cannot wrap,
 * forces a full redraw on the next paint.
 */
package app.graphics;

import app.sprite.GraphicsUtil;
import app.sprite.MathUtil;
import app.sprite.Point2;
import app.sprite.Rect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollBuffer {

    private Image buffer;
    private Graphics bufferGraphics;

    private int color;
    private int offsetX;
    private int offsetY;
    /**
     * Position of the requested point inside its tile (floorMod), handled by coordinate mapping
     * instead of by repainting.
     */
    private int shiftX;
    private int shiftY;
    private int tileWidth;
    private int tileHeight;
    /**
     * Buffer pixels where the logical top-left of the cached scene is stored; paintWrapped splits
     * the blit at these seams.
     */
    private int scrollY;
    private int scrollX;
    private int rowCount;
    private int colCount;
    private int bufferWidth;            // Pixels
    private int bufferHeight;            // Pixels
    /**
     * Set by invalidate and by an out-of-range seam move; the next moveTo then repaints the whole
     * buffer.
     */
    private boolean needsRedraw;
    private static boolean debugEnabled;
    private Rect dirtyRect = new Rect();
    private Rect visibleRect = new Rect();
    private Rect clipRect = new Rect();

    public ScrollBuffer(int width, int height, int tileWidth, int tileHeight) {
        initBuffer(width, height, tileWidth, tileHeight);
        // Marks the fresh image for a full paint on the first paint call.
        invalidate();
    }

    public ScrollBuffer(int width, int height) {
        this(width, height, 16, 16);
    }

    private void initBuffer(int width, int height, int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // One tile more than the size needs: height 100 with 16-pixel tiles gives 99 / 16 + 2 = 8
        // rows, 128 pixels, so a view shifted by part of a tile still has pixels behind it.
        this.rowCount = (height - 1) / this.tileHeight + 2;
        this.colCount = (width - 1) / this.tileWidth + 2;
        this.bufferWidth = this.colCount * this.tileWidth;
        this.bufferHeight = this.rowCount * this.tileHeight;

        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    // Wraps the scroll position around the buffer size; any other overflow forces a full redraw
    private int wrapIndex(int pos, int delta, int size) {
        // Wraps only when the old position sits exactly on the boundary: with size 128, pos 0 and
        // delta -16 give 112, and pos 128 and delta 16 give 16. Any other out-of-range result,
        // such as pos 112 with delta 32, calls invalidate and returns unwrapped, and redrawAll
        // then resets it to 0. A result equal to size is returned as is.
        int result = pos + delta;
        if (result > size) {
            if ((result - delta) == size) {
                result -= size;
            } else {
                invalidate();
            }
        } else if (result < 0) {
            if ((result - delta) == 0) {
                result += size;
            } else {
                invalidate();
            }
        }
        return result;
    }

    private void moveTo(MapBase map, int x, int y) {
        int dx;
        int dy;
        if (this.needsRedraw) {
            this.offsetX = x;
            this.offsetY = y;
            // floorMod keeps the shift in 0..tileWidth-1 for negative positions too, e.g. x -5
            // with 16-pixel tiles gives 11.
            this.shiftX = MathUtil.floorMod(this.offsetX, this.tileWidth);
            this.shiftY = MathUtil.floorMod(this.offsetY, this.tileHeight);
            this.redrawAll(map);
        } else {
            if (this.offsetX == x && this.offsetY == y) {
                return;
            }
            // Counts whole tile boundaries crossed; floorDiv rounds down, so pixels -1 and 0 fall
            // into different tiles.
            dx = MathUtil.floorDiv(x, this.tileWidth) - MathUtil.floorDiv(this.offsetX, this.tileWidth);
            dy = MathUtil.floorDiv(y, this.tileHeight) - MathUtil.floorDiv(this.offsetY, this.tileHeight);
            this.offsetX = x;
            this.offsetY = y;
            this.shiftX = MathUtil.floorMod(this.offsetX, this.tileWidth);
            this.shiftY = MathUtil.floorMod(this.offsetY, this.tileHeight);
            // A move inside the same tile only changes shiftX/shiftY, which toMapPoint uses, so
            // the buffer contents stay valid.
            if (dx == 0 && dy == 0) {
                return;
            }
            // Bigger difference, do complete redraw
            if (MathUtil.abs(dx) >= this.colCount || MathUtil.abs(dy) >= this.rowCount) {
                this.redrawAll(map);
                return;
            }
            int pixelDx = dx * this.tileWidth;
            int pixelDy = dy * this.tileHeight;
            this.scrollX = wrapIndex(this.scrollX, pixelDx, this.bufferWidth);
            this.scrollY = wrapIndex(this.scrollY, pixelDy, this.bufferHeight);
            // wrapIndex may have called invalidate; in that case redrawAll repaints and resets
            // both seams.
            if (this.needsRedraw) {
                this.redrawAll(map);
                return;
            }
            int leftWidth;
            int leftHeight;
            Point2 p;
            int srcX;
            int srcY;
            int dstX;
            int dstY;
            int upWidth;
            int upHeight;
            if (pixelDx > 0) {
                // Map area of the newly exposed right strip is taken from unwrapped buffer column
                // bufferWidth - pixelDx and written just before the seam, at scrollX - pixelDx.
                p = this.toMapPoint(new Point2(this.bufferWidth - pixelDx, 0));
                srcX = p.x;
                srcY = p.y;
                
                leftHeight = this.bufferHeight - this.scrollY;
                dstX = this.scrollX - pixelDx;
                dstY = this.scrollY - 0;
                paintRegion(map, srcX, srcY, pixelDx, leftHeight, dstX, dstY);
                // The strip is split at scrollY because its lower part wraps to the top of the
                // buffer; the second piece covers the remaining rows from buffer row 0.
                paintRegion(map, srcX, srcY + leftHeight, pixelDx, this.bufferHeight - leftHeight, dstX, 0);
            } else if (pixelDx < 0) {
                p = this.toMapPoint(new Point2(0, 0));
                srcX = p.x;
                srcY = p.y;
                
                leftWidth = -pixelDx;
                leftHeight = this.bufferHeight - this.scrollY;
                dstX = this.scrollX;
                dstY = this.scrollY;
                paintRegion(map, srcX, srcY, leftWidth, leftHeight, dstX, dstY);
                paintRegion(map, srcX, srcY + leftHeight, leftWidth, this.bufferHeight - leftHeight, dstX, 0);
            }
            // Rows use the same two-piece approach, split at scrollX instead: the first piece runs
            // from scrollX to the right edge, and the rest continues at buffer column 0.
            if (pixelDy > 0) {
                p = this.toMapPoint(new Point2(0, this.bufferHeight - pixelDy));
                srcX = p.x;
                srcY = p.y;
                
                upWidth = this.bufferWidth - this.scrollX;
                upHeight = pixelDy;
                dstX = this.scrollX;
                dstY = this.scrollY - pixelDy;
                paintRegion(map, srcX, srcY, upWidth, upHeight, dstX, dstY);
                paintRegion(map, srcX + upWidth, srcY, this.bufferWidth - upWidth, upHeight, 0, dstY);
            } else if (pixelDy < 0) {
                p = this.toMapPoint(new Point2(0, 0));
                srcX = p.x;
                srcY = p.y;
                
                upWidth = this.bufferWidth - this.scrollX;
                upHeight = -pixelDy;
                dstX = this.scrollX;
                dstY = this.scrollY;
                paintRegion(map, srcX, srcY, upWidth, upHeight, dstX, dstY);
                paintRegion(map, srcX + upWidth, srcY, this.bufferWidth - upWidth, upHeight, 0, dstY);
            }
        }
    }

    public void paint(Graphics graphics, MapBase map, int x, int y) {
        Viewport viewport = map.getViewport();
        // moveTo must run before the blit so the seam and shift values match x and y.
        this.moveTo(map, x, y);
        if (!isDebug()) {
            this.paintWrapped(graphics, viewport);
        } else {
            this.drawDebug(graphics, viewport);
        }
    }

    private void redrawAll(MapBase map) {
        // Buffer point (0, 0) maps to the tile-aligned map pixel offset minus shift; with offsetX
        // 37 and 16-pixel tiles that is 32.
        Point2 p = this.toMapPoint(new Point2(0, 0));
        this.paintRegion(map, p.x, p.y, this.bufferWidth, this.bufferHeight, 0, 0);
        this.scrollX = 0;
        this.scrollY = 0;
        this.needsRedraw = false;
    }

    private void paintRegion(MapBase map, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        if ((w <= 0) || (h <= 0)) {
            return;
        }
        // The clip keeps paintArea, which paints whole tiles, inside the target rectangle, and the
        // fill clears the old ring contents there before the tiles are drawn.
        GraphicsUtil.saveClip(this.bufferGraphics);
        int paintX = dstX;
        int paintY = dstY;
        this.bufferGraphics.setClip(paintX, paintY, w, h);
        this.bufferGraphics.setColor(this.color);
        this.bufferGraphics.fillRect(paintX, paintY, w, h);
        map.paintArea(this.bufferGraphics, srcX, srcY, w, h, paintX, paintY);
        GraphicsUtil.restoreState(this.bufferGraphics);
    }

    private void paintWrapped(Graphics graphics, Viewport viewport) {
        // The buffer is stored rotated by (sx, sy) and the four pieces are put back in order; with
        // bufferWidth 128 and sx 48, columns 48 to 128 go to logical x 0 and columns 0 to 48 to
        // logical x 80.
        int sx = this.scrollX;
        int sy = this.scrollY;
        
        int restW = this.bufferWidth - sx;
        int restH = this.bufferHeight - sy;
        // bottom part of the buffer
        if (restH > 0) {
            // right-bottom
            if (restW > 0) {
                this.paintPart(graphics, sx, sy, restW, restH, 0, 0, viewport);
            }
            // left-bottom
            if (sx > 0) {
                this.paintPart(graphics, 0, sy, sx, restH, restW, 0, viewport);
            }
        }
        // top part of the buffer
        if (sy > 0) {
            // right-top
            if (restW > 0) {
                this.paintPart(graphics, sx, 0, restW, sy, 0, restH, viewport);
            }
            // left-top
            if (sx > 0) {
                this.paintPart(graphics, 0, 0, sx, sy, restW, restH, viewport);
            }
        }
    }

    /**
     * dstX/dstY are positions in the unwrapped buffer; toMapPoint and the viewport turn them
     * into screen coordinates.
     */
    private void paintPart(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY, Viewport viewport) {
        // Going through toMapPoint moves the whole image left and up by shiftX, shiftY pixels,
        // which gives smooth scrolling inside a tile.
        Point2 p = this.toScreenPoint(new Point2(dstX, dstY), viewport);
        GraphicsUtil.drawRegion(graphics,
            this.buffer, srcX, srcY, w, h, 0,
            p.x, p.y,
            Graphics.TOP | Graphics.LEFT
        );
    }

    public void invalidate() {
        this.needsRedraw = true;
    }

    private Point2 offsetPoint(Point2 p) {
        int x = p.x + this.offsetX;
        int y = p.y + this.offsetY;
        return new Point2(x, y);
    }

    private Point2 unoffsetPoint(Point2 p) {
        int x = p.x - this.shiftX;
        int y = p.y - this.shiftY;
        return new Point2(x, y);
    }

    private Point2 toMapPoint(Point2 p) {
        // Subtracting the shift and then adding the offset makes buffer column shiftX match map
        // pixel offsetX.
        return this.offsetPoint(this.unoffsetPoint(p));
    }

    private Point2 toScreenPoint(Point2 p, Viewport viewport) {
        Point2 q = this.toMapPoint(p);
        int x = viewport.toScreenX(q.x);
        int y = viewport.toScreenY(q.y);
        return new Point2(x, y);
    }

    public static boolean isDebug() {
        return ScrollBuffer.debugEnabled;
    }

    private void drawDebug(Graphics graphics, Viewport viewport) {
        // Blits the buffer without unwrapping so the seam is visible, then marks it in red.
        this.paintPart(graphics, 0, 0, this.bufferWidth, this.bufferHeight, 0, 0, viewport);
        graphics.setColor(0x00FF0000);
        // Horizontal line at the vertical wrap position
        Point2 p1 = this.toScreenPoint(new Point2(0, this.scrollY), viewport);
        Point2 p2 = this.toScreenPoint(new Point2(this.bufferWidth, this.scrollY), viewport);
        // Vertical line at the horizontal wrap position
        Point2 p3 = this.toScreenPoint(new Point2(this.scrollX, 0), viewport);
        Point2 p4 = this.toScreenPoint(new Point2(this.scrollX, this.bufferHeight), viewport);
        // Draw horizontal line
        graphics.drawLine(p1.x, p1.y, p2.x, p2.y);
        // Draw vertical line
        graphics.drawLine(p3.x, p3.y, p4.x, p4.y);
    }
}
