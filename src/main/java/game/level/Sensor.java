/*
 * Waits in state 1 for the player to touch it, then marks itself active, moves to state 2 and
 * reports its id to GameFlow.activateCheckpoint. State 2 moves to 3 once the sprite reaches its
 * last frame, and state 3 calls disable at its last frame; state 3 is also not painted. tileX,
 * tileY and kind are loaded from the level data and exposed only through getters.
 */
package game.level;

import game.GameData;
import game.GameFlow;
import game.actor.Mover;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Sensor extends PathWalker2 {
    private short tileX;
    private short tileY;
    private byte kind;
    private boolean active;

    public Sensor() {
        mode = 16;
        phase = 0;
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        tileX = stream.readShort();
        tileY = stream.readShort();
        kind = stream.readByte();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        setBoxFromFrame(linkIndex);
    }

    protected void onStep(byte state, byte face) {
        switch (state) {
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                break;
            case 2:
                sprite.setCurrentIndex(frameOf(1));
                break;
            case 3:
                sprite.setCurrentIndex(frameOf(2));
                break;
        }
    }

    protected void afterUpdate() {
        switch (getMoveDir()) {
            case 1:
                checkTrigger();
                break;
            case 2:
                handleWaitOne();
                break;
            case 3:
                handleWaitTwo();
                break;
        }
    }

    private void checkTrigger() {
        Mover player = GameData.getInstance().world;
        // active makes the touch check edge-triggered: activate runs only on the update where the
        // player starts touching, and leaving only clears the flag. Both branches do nothing while
        // the player is inactive.
        if (!active) {
            if (player.isActive() && isTouching(player)) {
                activate();
            }
        } else if (player.isActive() && !isTouching(player)) {
            deactivate();
        }
    }

    private void handleWaitOne() {
        if (sprite.isLastFrame()) {
            setMoveDir((byte) 3);
        }
    }

    private void handleWaitTwo() {
        if (sprite.isLastFrame()) {
            disable();
        }
    }

    private void activate() {
        active = true;
        notifyActive();
        GameFlow.getInstance().activateCheckpoint(getId());
    }

    private void deactivate() {
        active = false;
    }

    public void notifyActive() {
        // Only state 1 advances, so a second call, or a call after finish, leaves the state alone.
        if (getMoveDir() == 1) {
            setMoveDir((byte) 2);
        }
    }

    /**
     * Jumps straight to state 3 from any state, skipping the wait for the last frame in state 2.
     */
    public void finish() {
        setMoveDir((byte) 3);
    }

    public boolean isStateThree() {
        if (getMoveDir() == 3) {
            return true;
        }
        return false;
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public byte getKind() {
        return kind;
    }

    public void paint(Graphics graphics) {
        if (!isStateThree()) {
            super.paint(graphics);
        }
    }
}
