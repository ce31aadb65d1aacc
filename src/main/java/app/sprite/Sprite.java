/*
 * Holds one sprite's state over a shared frame sheet: its position, the selected sequence, the
 * frame within it and one orientation value per sequence. getFrameType looks up the sheet entry
 * for the current sequence and frame. Geometry queries and painting then work from that entry:
 * sheet data is oriented by the current value and then moved to the sprite's position. Painting
 * walks the entry's parts and places each cropped sheet region with the same orient-then-translate
 * steps.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a SpriteLoader sequence. It uses either the sheet image via
 * GraphicsUtil.drawRegion or a custom AlphaImage.
 */
public class Sprite {
    // Transform of a part combined with the sprite's own transform
    private static final int[][] symmetryTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };
    
    private static final int[][] edgeTable = {
        {6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2},
        {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5}
    };
    
    public Image image;
    public SpriteLoader frameSet;
    
    /**
     * One orientation value per sequence, 0 to 7, read and written only for the current sequence.
     */
    private int[] orientations;
    
    private int posX, posY;
    private boolean visible = true;
    private int currentIndex;
    private int frame;
    private long lastUpdate;
    private boolean dirty;
    
    private boolean paused;
    private boolean usesCustomRender;
    public AlphaImage renderer;
    /**
     * Scratch rect, overwritten for every part that paintTiles draws.
     */
    private Rect partRect = new Rect();

    public Sprite(Image sheetImage, SpriteLoader sheet) {
        image = sheetImage;
        frameSet = sheet;
        orientations = sheet.getFrameOrientations();
        usesCustomRender = false;
    }

    public Sprite(AlphaImage r, SpriteLoader sheet) {
        renderer = r;
        frameSet = sheet;
        orientations = sheet.getFrameOrientations();
        usesCustomRender = true;
    }

    /**
     * Image, renderer and frame set are shared with the source. The copy still gets a fresh part rect
     * from the field initializer.
     */
    public Sprite(Sprite other) {
        posX = other.posX;
        posY = other.posY;
        visible = other.visible;
        currentIndex = other.currentIndex;
        frame = other.frame;
        lastUpdate = other.lastUpdate;
        dirty = other.dirty;
        paused = other.paused;
        image = other.image;
        renderer = other.renderer;
        usesCustomRender = other.usesCustomRender;
        frameSet = other.frameSet;
        
        // Cloned so that setFrameValue on the copy leaves the source unchanged.
        int length = other.orientations.length;
        orientations = new int[length];
        System.arraycopy(other.orientations, 0, orientations, 0, length);
    }

    /**
     * Has an effect only on sprites built with an AlphaImage.
     */
    public void applyRenderState(int alpha) {
        if (usesCustomRender) renderer.setAlpha(alpha);
    }
    public void setPosition(int x, int y) { posX = x; posY = y; }
    public void setX(int x) { posX = x; }
    public void setY(int y) { posY = y; }
    public int getX() { return posX; }
    public int getY() { return posY; }

    /**
     * Selecting a sequence restarts it at frame 0; the index must be below getFrameCount.
     */
    public void setCurrentIndex(int idx) {
        if (idx < 0 || idx >= this.getFrameCount()) throw new IndexOutOfBoundsException();
        currentIndex = idx; frame = 0; dirty = false;
    }
    public int getCurrentIndex() { return currentIndex; }
    public int getFrameCount() { return frameSet.getFrameCount(); }
    public void setFrame(int f) {
        if (f < 0 || f >= this.getSlotCount()) throw new IndexOutOfBoundsException();
        frame = f; dirty = false;
    }
    public int getFrame() { return frame; }
    public int getFrameType() { return frameSet.getFrameEntry(currentIndex, frame); }
    public int getSlotCount() { return frameSet.getFrameSize(currentIndex); }

    /**
     * Values beyond 7 would index past the rows of symmetryTable in paintTiles.
     */
    public void setFrameValue(int value) {
        if (value < 0 || value > 7) throw new IllegalArgumentException();
        orientations[currentIndex] = value;
    }
    public int getFrameValue() { return orientations[currentIndex]; }
    /**
     * Wraps to 0 after the last slot unless looping is off: with 4 slots, frame 3 becomes 0 when
     * looping and stays 3 otherwise.
     */
    public void nextFrame() { if (!holdLast || !isLastFrame()) frame = (frame + 1) % this.getSlotCount(); }

    /**
     * Wraps from 0 to the last slot and ignores the looping flag.
     */
    public void previousFrame() {
        if (frame == 0) frame = this.getSlotCount() - 1; else frame--;
    }

    public boolean isLastFrame() { return getFrame() == this.getSlotCount() - 1; }
    
    /**
     * With 5 slots this moves to frame 3; with one slot it does nothing.
     */
    public void seekPenultimate() {
        int total = this.getSlotCount();
        if (total > 1) this.setFrame(total - 2);
    }

    /**
     * The sheet anchor is oriented before it is moved, so the rotation is about the sprite origin
     * rather than the screen origin.
     */
    public Point2 getAnchor(int anchorIndex) {
        Point2 anchor = frameSet.getAnchor(getFrameType(), anchorIndex);
        anchor.transformOrientation(getFrameValue());
        anchor.translate(posX, posY);
        return anchor;
    }

    /**
     * Same steps as getAnchor(int) for an explicit sheet entry, still using the current sequence's
     * orientation.
     */
    public Point2 getAnchor(int partId, int anchorIndex) {
        Point2 anchor = frameSet.getAnchor(partId, anchorIndex);
        anchor.transformOrientation(getFrameValue());
        anchor.translate(posX, posY);
        return anchor;
    }

    /**
     * Box of the current entry, oriented and then moved like anchors.
     */
    public Rect getBox(int boxId) {
        return getBox(getFrameType(), boxId);
    }

    public Rect getBox(int partId, int boxId) {
        Rect box = frameSet.getPartBounds(partId, boxId);
        box.transformOrientation(getFrameValue());
        box.translate(posX, posY);
        return box;
    }

    public Rect getBounds() {
        return getBounds(getFrameType());
    }

    /**
     * Overall bounds of the entry, oriented and moved like boxes.
     */
    public Rect getBounds(int partId) {
        Rect box = frameSet.getSpriteBounds(partId);
        box.transformOrientation(getFrameValue());
        box.translate(posX, posY);
        return box;
    }

    public void setVisible(boolean v) {
        visible = v;
    }
    public boolean isVisible() { return visible; }

    /**
     * Draws at x and y rather than the stored position, with the current entry and orientation; a
     * hidden sprite draws nothing.
     */
    public void paintAt(Graphics g, int x, int y) {
        if (visible) {
            paintTiles(g, getFrameType(), getFrameValue(), x, y);
        }
    }

    /**
     * Draws each part of entry frameType offset by drawX and drawY, with frameValue applied over
     * each part's own orientation.
     */
    public void paintTiles(Graphics g, int frameType, int frameValue, int drawX, int drawY) {
        int partCount = this.frameSet.getPartSize(frameType);
        
        for (int i = 0; i < partCount; i++) {
            int boxIdx = this.frameSet.getPartBoxIndex(frameType, i);
            int localX = this.frameSet.getPartLocalX(frameType, i);
            int localY = this.frameSet.getPartLocalY(frameType, i);
            int orientation = this.frameSet.getPartOrientation(frameType, i);
            
            int cropX = this.frameSet.getBoxX(boxIdx);
            int cropY = this.frameSet.getBoxY(boxIdx);
            int cropW = this.frameSet.getBoxWidth(boxIdx);
            int cropH = this.frameSet.getBoxHeight(boxIdx);
            
            // The rect starts at the crop size, is oriented by the part's orientation, placed at
            // the part's local offset and then oriented by frameValue, which puts its corner
            // relative to the sprite origin; only the final translate uses the draw position.
            this.partRect.set(0, 0, cropW, cropH);
            this.partRect.transformOrientation(orientation);
            this.partRect.setPosition(localX, localY);
            this.partRect.transformOrientation(frameValue);
            this.partRect.translate(drawX, drawY);
            
            int finalX = this.partRect.x;
            int finalY = this.partRect.y;
            // Row is the part's orientation and column the sprite's, so both must be 0 to 7.
            int transform = symmetryTable[orientation][frameValue];
            
            if (usesCustomRender) {
                this.renderer.draw(g, cropX, cropY, cropW, cropH, finalX, finalY, Graphics.TOP | Graphics.LEFT);
            } else {
                GraphicsUtil.drawRegion(g, this.image, cropX, cropY, cropW, cropH, transform, finalX, finalY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void paint(Graphics g) {
        paintAt(g, posX, posY);
    }

    /**
     * Set by setLooping(false): nextFrame then stays on the sequence's last frame.
     */
    private boolean holdLast;

    /**
     * holdLast starts false, so a sprite loops until this is called with false.
     */
    public void setLooping(boolean looping) {
        holdLast = !looping;
    }
}
