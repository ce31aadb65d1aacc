/*
 * Anchors at 20 on reset and drives the shared popup. applyAction step 1 shows the popup with the
 * first point as its position and the second point as its handle. Step 2 closes it. paint draws
 * nothing.
 */
package game.level;

import game.GameFlow;
import game.actor.Actor;

import javax.microedition.lcdui.Graphics;

public class ControlAction extends PathWalker2 {

    public ControlAction() {
        this.mode = 22;
        this.phase = 0;
    }

    public void onReset() {
        moveByAnchor(20);
    }

    public void showPopup() {
        int viewX = Actor.map.getViewport().getX();
        int viewY = Actor.map.getViewport().getY();
        short x = this.points[0][0];
        short y = this.points[0][1];
        // Only the handle is shifted by the viewport origin. Example: a second point of (40, 10)
        // with the view at (100, 0) gives a handle at (140, 10). points needs at least two
        // entries.
        int handleX = this.points[1][0] + viewX;
        int handleY = this.points[1][1] + viewY;
        GameFlow.getInstance().popup.show(x, y, handleX, handleY);
    }

    public void closePopup() {
        GameFlow.getInstance().popup.close();
    }

    /**
     * Steps 1 and 2 act and return true. Any other step does nothing and returns false.
     */
    public boolean applyAction(int step) {
        boolean applied = false;
        switch (step) {
            case 1:
                showPopup();
                applied = true;
                break;
            case 2:
                closePopup();
                applied = true;
                break;
        }
        return applied;
    }

    public void paint(Graphics g) {
    }
}
