/*
 * Drives a level object through four states: reset puts it in state 1, onActivate and onDeactivate
 * (called from Chain, which looks it up with findObject and kind 44, the mode set in the
 * constructor) switch it to 2 and 4, and afterUpdate moves 2 on to 3 and 4 back to 1 through
 * setMoveDirIfLast. While the object is in state 2 or 3, each update attacks the player with the
 * loaded damage and knockback inside sprite box 0. onStep maps each state to a frame slot.
 */
package game.level;

import app.sprite.Rect;
import game.GameData;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Hits the player in its sprite box while active.
 */
public class Button extends PathWalker2 {
    private short damage;
    private short knockback;

    public Button() {
        mode = 44;
        phase = 3;
    }

    /**
     * The two shorts follow the fields read by the superclass, so the data must store them in that
     * order after the base record.
     */
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        damage = stream.readShort();
        knockback = stream.readShort();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        resetBox();
    }

    /**
     * State 2 hits once and queues 3; state 3 keeps hitting every update. State 4 queues the
     * return to 1.
     */
    protected void afterUpdate() {
        switch (getMoveDir()) {
            case 2:
                hitPlayer();
                setMoveDirIfLast((byte) 3);
                break;
            case 3:
                hitPlayer();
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

    private void hitPlayer() {
        // Hits the player within sprite box 0 with damage and knockback.
        attack(GameData.getInstance().world, sprite.getBox(0), Actor.makeHitInfo(damage, knockback, (byte) 1), false);
    }

    protected void onStep(byte state, byte face) {
        switch (state) {
            case 1:
                // State 1 plays slot 0 once and state 2 loops it; states 3 and 4 do not set
                // looping, so they keep whatever state 2 left.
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
        Rect rect = sprite.getBox(0);
        Actor.map.getViewport().drawArea(graphics, rect);
    }
}
