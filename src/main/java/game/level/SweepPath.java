/*
 * Drifts by a fixed speed on every update and attacks the world actor with the sprite's first box.
 * load reads damage, knockback and the two speeds after the base data. onReset places it at anchor
 * 36 in state 1, and onStep shows row 0 only in state 1.
 */
package game.level;

import game.GameData;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.sprite.Rect;

public class SweepPath extends PathWalker2 {

    private short damage;
    private short knockback;
    private short speedX;
    private short speedY;

    public SweepPath() {
        this.mode = 48;
        this.phase = 0;
    }

    public void load(DataInputStream stream) throws Exception {
        // Read order is damage, knockback, speedX, speedY. afterUpdate uses speedX for the
        // horizontal move, speedY for the vertical one, and damage and knockback for the hit.
        super.load(stream);
        this.damage = stream.readShort();
        this.knockback = stream.readShort();
        this.speedX = stream.readShort();
        this.speedY = stream.readShort();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        resetBox();
    }

    protected void afterUpdate() {
        // The move comes before the attack, so the box tested is the one at the new position.
        // Example: speeds (2, -1) add 2 to x and subtract 1 from y on every update.
        moveByX(this.speedX);
        moveByY(this.speedY);
        sweep();
    }

    private void sweep() {
        // Every call sends the same damage and knockback pair, so the hit strength never changes
        // while moving.
        attack(GameData.getInstance().world, sprite.getBox(0), Actor.makeHitInfo(this.damage, this.knockback, (byte) 1), false);
    }

    protected void onStep(byte state, byte face) {
        switch (state) {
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
        Rect r = sprite.getBox(0);
        Actor.map.getViewport().drawArea(g, r);
    }
}
