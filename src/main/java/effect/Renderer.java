package effect;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one EffectItem per call, with an offset kept for subclasses. reset runs once after each
 * render pass and does nothing by default.
 */
public abstract class Renderer {

    protected int offsetX;
    protected int offsetY;

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public abstract void draw(Graphics g, EffectItem item);

    public void reset() {
    }
}
