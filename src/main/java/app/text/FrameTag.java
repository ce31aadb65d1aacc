package app.text;

import app.sprite.Rect;

/**
 * Draws the animation in the registry's slot, within bounds relative to its draw point.
 */
public class FrameTag extends Tag {

    private int slot;
    private Rect bounds;

    public FrameTag(String key, int slot, Rect bounds) {
        super(key);
        this.slot = slot;
        this.bounds = bounds;
    }

    public byte getKind() {
        return 4;
    }

    public int getSlot() {
        return slot;
    }

    public Rect getBounds() {
        return bounds;
    }
}
