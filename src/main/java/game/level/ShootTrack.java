/*
 * Slot that follows an optionally looping track and hits the world actor with one or two boxes.
 * load reads a damage list and two flags. onReset builds the looped track when repeat is set,
 * places the walker and takes part bounds from the starting cell. Each afterUpdate advances the
 * tracker and rebuilds the rects. When canMoveForward allows, it attacks with the second damage in
 * dual mode or the first otherwise. In dual mode it also attacks with the first damage on every
 * active update.
 */
package game.level;

import game.GameData;
import game.LevelData;
import game.actor.Actor;
import game.actor.Mover;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.sprite.Rect;

public class ShootTrack extends Slot {

    private Rect bodyRectA;

    private short damageCount;
    private short[] damages;
    private boolean repeat;

    private Rect bodyRectB;
    private Rect trailRectA;
    private Rect trailRectB;

    /**
     * Adds a second part box, taken from part 2 of the start cell, and a second attack.
     */
    private boolean dualMode;

    public ShootTrack() {
        this.mode = 6;
        this.phase = 2;
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        this.damageCount = stream.readShort();
        // A count of zero gives an empty array. afterUpdate reads damages[0] and damages[1].
        this.damages = new short[this.damageCount];
        for (int i = 0; i < this.damageCount; i++) {
            this.damages[i] = stream.readShort();
        }
        this.repeat = stream.readBoolean();
        this.dualMode = stream.readBoolean();
    }

    public void onReset() {
        moveByAnchor(36);
        // A new tracker on every reset drops any steps left from the previous run. The cursor is
        // its first point.
        this.tracker = new Tracker();
        trackPoint(this.cursor);
        // Only a repeating track gets a looped path. Both branches give each leg the same value,
        // as handleKey does.
        if (this.repeat) {
            trackStart();
            if (this.dualMode) {
                trackAcceleratingTo(1, this.accel);
                trackDelay(this.delay);
                trackSteadyTo(0, this.moveSpeed);
                trackDelay(this.delay);
            } else {
                trackAcceleratingTo(1, this.accel);
                trackDelay(this.delay);
                trackSteadyTo(0, this.moveSpeed);
                trackDelay(this.delay);
            }
            trackEnd();
        }
        moveToCursor();
        setMoveDir((byte) 1);
        setBoxFromFrame(this.linkIndex);
        this.rectA = new Rect(motion.getRect());
        this.rectB = buildRect();
        int startCell = getTargetIndex();
        // Part 1 bounds of the start cell. toWorldRect maps them into trailRectA before each
        // attack and debug draw.
        this.bodyRectA = sprite.frameSet.getPartBounds(startCell, 1);
        this.trailRectA = new Rect();
        this.bodyRectB = new Rect();
        if (this.dualMode) {
            // Without dual mode this stays null. Every read of it is guarded by dualMode.
            this.trailRectB = sprite.frameSet.getPartBounds(startCell, 2);
        }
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

    protected void afterUpdate() {
        updateTracker();
        rebuildRects();
        // Registers itself as a renderer on every update where both damages are positive and
        // isLeftAllowed holds.
        if (this.damages[0] > 0 && this.damages[1] > 0 && isLeftAllowed()) {
            LevelData.getInstance().addRenderer(this);
        }
        Mover world = GameData.getInstance().world;
        // While the world actor is inactive nothing is hit, but the tracker and rects have already
        // advanced.
        if (!world.isActive()) {
            return;
        }
        if (canMoveForward()) {
            if (this.dualMode) {
                if (this.damages[1] > 0) {
                    // In dual mode the part 2 bounds held in trailRectB are mapped into bodyRectB,
                    // and bodyRectB is the box that attacks.
                    toWorldRect(this.bodyRectB, this.trailRectB);
                    attack(world, this.bodyRectB, Actor.makeHitInfo(this.damages[1], 8, (byte) 1), false);
                }
            } else if (this.damages[0] > 0) {
                toWorldRect(this.trailRectA, this.bodyRectA);
                attack(world, this.trailRectA, Actor.makeHitInfo(this.damages[0], 8, (byte) 1), false);
            }
        }
        // Example: damages {5, 3} in dual mode with canMoveForward true give two attacks per
        // update: 3 through the second box and 5 through the first.
        if (this.dualMode && this.damages[0] > 0) {
            toWorldRect(this.trailRectA, this.bodyRectA);
            attack(world, this.trailRectA, Actor.makeHitInfo(this.damages[0], 8, (byte) 1), false);
        }
    }

    public void paintDebug(Graphics g) {
        super.paintDebug(g);
        g.setColor(16711680);
        // The world rects are recomputed here so the outlines match the current position.
        toWorldRect(this.trailRectA, this.bodyRectA);
        Actor.map.getViewport().drawArea(g, this.trailRectA);
        if (this.dualMode) {
            g.setColor(16753920);
            toWorldRect(this.bodyRectB, this.trailRectB);
            Actor.map.getViewport().drawArea(g, this.bodyRectB);
        }
    }
}
