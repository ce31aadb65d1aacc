package game.level;

import app.graphics.Viewport;
import game.actor.Actor;

import javax.microedition.lcdui.Graphics;

/**
 * The shared popup that ControlAction (type 22) opens and closes: a marked screen point with a
 * line to its handle, a level position, drawn with the HUD until it is closed.
 */
public class HintPopup {
    private boolean shown;
    private int x;
    private int y;
    private int handleX;
    private int handleY;

    /**
     * (x, y) is a screen point and (handleX, handleY) a level position, which follows the view.
     */
    public void show(int x, int y, int handleX, int handleY) {
        this.x = x;
        this.y = y;
        this.handleX = handleX;
        this.handleY = handleY;
        this.shown = true;
    }

    public void close() {
        this.shown = false;
    }

    /**
     * The view that level positions are drawn through: the map's own.
     */
    public Viewport getViewport() {
        return Actor.map.getViewport();
    }

    public void paint(Graphics g) {
        if (!this.shown) {
            return;
        }
        Viewport vp = getViewport();
        int hx = vp.toScreenX(this.handleX);
        int hy = vp.toScreenY(this.handleY);
        // 0xFFFFFF: a white line from an 8 px box at the point to a 5 px dot on the handle.
        g.setColor(16777215);
        g.drawLine(this.x, this.y, hx, hy);
        g.drawRect(this.x - 4, this.y - 4, 8, 8);
        g.fillRect(hx - 2, hy - 2, 5, 5);
    }
}
