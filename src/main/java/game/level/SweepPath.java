package game.level;

import game.GameData;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.sprite.Rect;

/**
 * A walker that moves every frame and launches a step from its sprite rect.
 */
public class SweepPath extends PathWalker2 {

    private short startX;
    private short endX;
    private short endY;
    private short startY;

    public SweepPath() {
        this.mode = 48;
        this.phase = 0;
    }

    public void load(DataInputStream slot) throws Exception {
        // Read order is startX, endX, endY, startY. afterUpdate uses endY for the horizontal move,
        // startY for moveTo, and startX and endX as step arguments.
        super.load(slot);
        this.startX = slot.readShort();
        this.endX = slot.readShort();
        this.endY = slot.readShort();
        this.startY = slot.readShort();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        resetBox();
    }

    protected void afterUpdate() {
        // Moving before the sweep means the launch uses this frame's sprite rect.
        moveByX(this.endY);
        moveByY(this.startY);
        sweep();
    }

    private void sweep() {
        attack(GameData.getInstance().world, sprite.createMatrixOfType(0), Actor.makeHitInfo(this.startX, this.endX, (byte) 1), false);
    }

    protected void onStep(byte command, byte stepData) {
        switch (command) {
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                return;
            default:
                return;
        }
    }

    public void paintDebug(Graphics g) {
        super.paintDebug(g);
        g.setColor(16711680);
        Rect r = sprite.createMatrixOfType(0);
        Actor.map.getViewport().drawArea(g, r);
    }
}
