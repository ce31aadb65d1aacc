/*
 * Animated panel with an optional overlay sprite and a digit label, driven by a mode value. update
 * moves modes 1 and 5 to 2, and modes 3 and 4 to 0, once the sprite reaches its last frame. It
 * then steps both sprites. Mode 0 is never painted. setMode picks the sprite index from the mode
 * and the direction. initSprite must run before any mode change or update, and the static
 * loadAssets must run before a label is painted.
 */
package game.level;

import game.GameFlow;
import game.ImageCache;

import app.graphics.Viewport;
import app.sprite.Point2;
import app.sprite.Sprite;
import app.sprite.TileSet;
import app.sprite.GameUtils;

import javax.microedition.lcdui.Graphics;

public class HudPanel {

    private byte mode;
    private byte direction;
    private byte showLabel;
    private int frameId;
    private int count;

    private Sprite overlay;
    public Sprite sprite;

    private short anchorX;
    private short anchorY;

    private static TileSet tileSet;

    public static void loadAssets() {
        // Entries 1 and 2 of image group 14 are loaded under one flag and entry 1 under another.
        // The digit tiles are cut from image 2 of that group.
        short[] ids = new short[]{1, 2};
        ImageCache.loadPrimary("/r12", (byte) 14, ids, (byte) 1);
        short[] fixedIds = new short[]{1};
        ImageCache.loadPrimary("/r12", (byte) 14, fixedIds, (byte) 2);
        tileSet = TileSet.createByCellSize(ImageCache.getImage((byte) 14, 2), 1, 10);
    }

    public static void releaseAssets() {
        // paintTiles needs the tile set, so labels must not be painted between this call and the
        // next loadAssets.
        tileSet = null;
    }

    public void initSprite() {
        this.sprite = ImageCache.getSprite((byte) 14, 1);
    }

    /**
     * Choosing a frame clears the label flag. To show a count, setCount must follow, as it does in
     * GuardState.showHud.
     */
    public void setFrame(int idx) {
        this.frameId = idx;
        this.showLabel = 0;
        this.overlay = ImageCache.getSprite((byte) 12, idx);
    }

    public void setCount(int count) {
        this.count = count;
        this.showLabel = 1;
    }

    public void setAnchor(int x, int y) {
        this.anchorX = (short) x;
        this.anchorY = (short) y;
    }

    public void setPhase(byte direction) {
        setMode((byte) 1, direction);
    }

    public void fadeIn() {
        setMode((byte) 2);
    }

    public void fadeOut() {
        // A fade starts only from modes other than 0 and 4. Those two are left as they are.
        if (this.mode == 0 || this.mode == 4) {
        } else {
            setMode((byte) 3);
        }
    }

    public void hide() {
        setMode((byte) 4);
    }

    private void reset() {
        setMode((byte) 0);
    }

    public void update() {
        switch (this.mode) {
            case 1:
                if (this.sprite.isLastFrame()) {
                    fadeIn();
                    break;
                }
                break;
            case 3:
                if (this.sprite.isLastFrame()) {
                    reset();
                    break;
                }
                break;
            case 4:
                if (this.sprite.isLastFrame()) {
                    reset();
                    break;
                }
                break;
            case 5:
                if (this.sprite.isLastFrame()) {
                    fadeIn();
                }
                break;
        }
        // Both sprites advance on every call, even in mode 0.
        if (this.overlay != null) {
            this.overlay.nextFrame();
        }
        this.sprite.nextFrame();
    }

    public void paint(Graphics g) {
        if (this.mode == 0 || !this.sprite.isVisible()) {
            return;
        }
        // The position comes from the popup viewport, not the map viewport.
        Viewport vp = GameFlow.getInstance().popup.getViewport();
        int sx = vp.toScreenX(this.anchorX);
        int sy = vp.toScreenY(this.anchorY);
        this.sprite.setPosition(sx, sy);
        this.sprite.paint(g);
        // The overlay is drawn only while fully shown in mode 2, at the sprite's first anchor
        // point.
        if (this.mode == 2 && this.overlay != null) {
            Point2 pt = this.sprite.getAnchor(0);
            this.overlay.paintAt(g, pt.x, pt.y);
        }
        if (this.showLabel == 1) {
            paintTiles(g, sx, sy);
        }
    }

    // Digits are drawn only on the frame ranges that carry a number slot.
    private void paintTiles(Graphics g, int ax, int ay) {
        // idx is the one-based frame number, while the offset table is indexed from zero.
        int idx = this.sprite.getFrameType() + 1;
        // Example: frame type 3 gives idx 4, which is in range, so anchor entry 3 is used. Frame
        // type 17 gives idx 18, which is out of range, so no digits are drawn.
        if ((idx >= 4 && idx <= 17) || (idx >= 76 && idx <= 89)) {
            Point2 pt = this.sprite.frameSet.getAnchor(idx - 1, 0);
            int x = ax + pt.x;
            int y = ay + pt.y;
            // The count's digits are drawn from the top-left, at the anchor offset from the panel
            // position.
            int[] digits = GameUtils.digitsOf(this.count);
            tileSet.drawIndexed(g, digits, x, y, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reuses the stored direction, so fadeIn, fadeOut and hide keep the side that setPhase chose.
     */
    public void setMode(byte v) {
        setMode(v, this.direction);
    }

    // Each mode has its own frame, shifted by 4 or 8 for directions 1 and 4.
    public void setMode(byte v, byte dir) {
        // Example: mode 3 with direction 1 gives index 7, and mode 2 with direction 4 gives 10.
        // Modes 0 and 5 start from 0 before the shift.
        int frame = 0;
        switch (v) {
            case 1:
                frame = 1;
                break;
            case 2:
                frame = 2;
                break;
            case 3:
                frame = 3;
                break;
            case 4:
                frame = 3;
                break;
        }
        if (dir == 1) {
            frame += 4;
        } else if (dir == 4) {
            frame += 8;
        }
        this.mode = v;
        this.direction = dir;
        this.sprite.setCurrentIndex(frame);
    }
}
