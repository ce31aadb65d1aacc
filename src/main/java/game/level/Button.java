package game.level;

import app.sprite.Rect;
import game.GameData;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Carries the player toward a fixed target while active.
 */
public class Button extends PathWalker2 {
    private short targetX;
    private short targetY;

    public Button() {
        mode = 44;
        phase = 3;
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        targetX = stream.readShort();
        targetY = stream.readShort();
    }

    /**
     * Starts idle in state 1 with its frame set.
     */
    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        resetBox();
    }

    /**
     * State 2 carries once and queues 3; state 3 keeps carrying every update. State 4 queues the
     * return to 1.
     */
    protected void afterUpdate() {
        switch (getMoveDir()) {
            case 2:
                runRoute();
                setMoveDirIfLast((byte) 3);
                break;
            case 3:
                runRoute();
                break;
            case 4:
                setMoveDirIfLast((byte) 1);
                break;
        }
    }

    public void onActivate() {
        setMoveDir((byte) 2);
    }

    public void onDeactivate() {
        setMoveDir((byte) 4);
    }

    private void runRoute() {
        // Moves the player within sprite box 0 toward targetX, targetY.
        attack(GameData.getInstance().world, sprite.createMatrixOfType(0), Actor.makeHitInfo(targetX, targetY, (byte) 1), false);
    }

    protected void onStep(byte b, byte b1) {
        switch (b) {
            // States 1 and 2 share animation 0; only looping differs.
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                sprite.setLooping(false);
                break;
            case 2:
                sprite.setCurrentIndex(frameOf(0));
                sprite.setLooping(true);
                break;
            case 3:
                sprite.setCurrentIndex(frameOf(1));
                break;
            case 4:
                sprite.setCurrentIndex(frameOf(2));
                break;
        }
    }

    public void paintDebug(Graphics graphics) {
        super.paintDebug(graphics);
        graphics.setColor(16711680);
        Rect rect = sprite.createMatrixOfType(0);
        Actor.map.getViewport().drawArea(graphics, rect);
    }
}
