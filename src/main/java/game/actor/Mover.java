/*
 * Base for moving actors that adds horizontal moves clamped at edges, health, blink feedback,
 * riding level objects and one attack slot. Each findNearbyTarget call clears the target and
 * returns early while falling or stuck in a solid tile. Otherwise it scans the ground, switch,
 * trap and alternate trap lists in that order and keeps the first overlapping object. findTarget
 * records the actor's offset from that object, and updateTarget later moves the actor so the
 * offset holds. fireAttack mirrors a local offset by facing and hands the world point to
 * Attack.hit, while drawBar and drawCount are static helpers for ratio bars.
 */
package game.actor;

import game.GameData;
import game.LevelData;
import game.data.ItemData;
import game.level.PathWalker2;
import game.level.TimedAction;
import game.widget.RangeValue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The four flags control whether horizontal moves stop at the two edges passed to moveBy.
 * resetFlags restores the default: stop at leftEdge moving left and at rightEdge moving right, with
 * allowLeft and allowRight true.
 */
public abstract class Mover extends Actor {
    /**
     * allowLeft and forceRight only matter for rightward steps, and forceLeft and allowRight only
     * for leftward ones, as moveBy reads them.
     */
    protected boolean allowLeft = true;
    protected boolean forceLeft = false;
    protected boolean forceRight = false;
    protected boolean allowRight = true;
    /**
     * Object the actor rides, set by findNearbyTarget and cleared on entering state 2; while null,
     * updateTarget does nothing.
     */
    protected PathWalker2 target;
    public RangeValue health = new RangeValue();
    protected boolean blinking;
    protected int blinkCount;
    /**
     * Actor position minus target position, recorded when the target is found and kept while
     * riding it.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * Single attack slot; while null, fireAttack does nothing.
     */
    protected Attack attack;

    public void setAllowLeft(boolean allow) {
        this.allowLeft = allow;
    }

    public void setForceLeft(boolean force) {
        this.forceLeft = force;
    }

    public void setForceRight(boolean force) {
        this.forceRight = force;
    }

    public void setAllowRight(boolean allow) {
        this.allowRight = allow;
    }

    public void resetFlags() {
        this.allowLeft = true;
        this.forceLeft = false;
        this.forceRight = false;
        this.allowRight = true;
    }

    /**
     * step is signed. The half width keeps the whole box on one side of an edge. For
     * example, with a width of 16, at gridX 10, moving -5 with leftEdge 0: the target of 5 would put
     * the left edge at -3, so the actor is placed at 8. A zero step does nothing.
     */
    protected void moveBy(int step, int leftEdge, int rightEdge) {
        int halfWidth = this.getBounds().width >> 1;
        int targetX = this.getGridX() + step;
        if (step < 0) {
            // A leftward step is clamped only if the actor starts right of leftEdge, so an actor
            // already past it is not pulled back; forceLeft lets it cross.
            if (!this.forceLeft && this.getGridX() > leftEdge && targetX - halfWidth < leftEdge) {
                targetX = leftEdge + halfWidth;
            }
            // With allowRight false, an actor right of rightEdge cannot move left through it
            // either: rightEdge 100, half width 8, gridX 120 and step -20 give a target of 100, so
            // it is placed at 108.
            if (!this.allowRight && this.getGridX() > rightEdge && targetX - halfWidth < rightEdge) {
                targetX = rightEdge + halfWidth;
            }

            this.setGridXIfChanged(targetX);
        } else if (step > 0) {
            // The rightward mirror: allowLeft false keeps an actor left of leftEdge from crossing
            // it, and forceRight lets it pass rightEdge.
            if (!this.allowLeft && this.getGridX() < leftEdge && targetX + halfWidth > leftEdge) {
                targetX = leftEdge - halfWidth;
            }
            if (!this.forceRight && this.getGridX() < rightEdge && targetX + halfWidth > rightEdge) {
                targetX = rightEdge - halfWidth;
            }
            this.setGridXIfChanged(targetX);
        }
    }

    public void moveHorizontal(int move) {
        if (move != 0) {
            // The edges are the map's left border and its pixel width, so with the default flags
            // the actor's box stays on the map.
            this.moveBy(move, 0, Actor.map.getPixelWidth());
        }
    }

    protected void steerByInput(byte aliveDir, byte deadDir) {
        // settledOnGroundOrSlope advances the animation and rewinds a finished sprite, so it has to
        // run on every call even when no action follows.
        if (this.settledOnGroundOrSlope()) {
            byte state = this.getState();
            if (state == 1 || state == 13) {
                if (this.health.getValue() > 0) {
                    this.setMoveDir(aliveDir);
                } else {
                    this.setMoveDir(deadDir);
                }
            }
        }
    }

    /**
     * Same as steerByInput but only in state 1, through settledOnGround.
     */
    protected void steerOnGround(byte aliveDir, byte deadDir) {
        if (this.settledOnGround()) {
            byte state = this.getState();
            if (state == 1) {
                if (this.health.getValue() > 0) {
                    this.setMoveDir(aliveDir);
                } else {
                    this.setMoveDir(deadDir);
                }
            }
        }
    }

    /**
     * Only state 1 advances the animation here, while settledOnGroundOrSlope also covers state 13. A
     * finished sprite is rewound in any state, so animations loop.
     */
    protected boolean settledOnGround() {
        boolean blocked = false;
        byte state = this.getState();
        if (state != 2) {
            if (state == 1) {
                // correctOvershoot runs before stepX is read, so the zero test sees the corrected
                // step.
                this.correctOvershoot();
                if (this.getStepX() == 0) {
                    if (this.sprite.isLastFrame()) {
                        blocked = true;
                    }
                }
            }
        }
        if (this.sprite.isLastFrame()) {
            this.sprite.setFrame(0);
        }
        return blocked;
    }

    protected boolean settledOnGroundOrSlope() {
        boolean blocked = false;
        byte state = this.getState();
        if (state != 2) {
            if (state == 1 || state == 13) {
                this.correctOvershoot();
                if (this.getStepX() == 0) {
                    if (this.sprite.isLastFrame()) {
                        blocked = true;
                    }
                }
            }
        }
        if (this.sprite.isLastFrame()) {
            this.sprite.setFrame(0);
        }
        return blocked;
    }

    public boolean isActive() {
        return this.health.getValue() > 0;
    }

    protected void checkHazards() {
        // Falling 24 below the map bottom deals health's max as damage. Otherwise a probe
        // result of 8 deals 1 and a probe result of 16 deals the max.
        if (this.getGridY() >= Actor.map.getPixelHeight() + 8 * 3) {
            this.onDamaged(this.health.getMax());
        } else if (this.canBeHit(new int[3])) {
            switch (this.probeTiles(8 * 3)) {
                case 8: {
                    this.onDamaged(1);
                    break;
                }
                case 16: {
                    this.onDamaged(this.health.getMax());
                }
            }
        }
    }

    @Override
    public void onStateChange(byte state) {
        super.onStateChange(state);
        // Entering state 2 drops the ridden object, so updateTarget stops moving the actor.
        switch (state) {
            case 2: {
                this.target = null;
            }
        }
    }

    protected void clearTarget() {
        this.target = null;
    }

    /**
     * Returns the first object in vector overlapping this actor, or null. Phase 2 records the full
     * offset, phase 3 only the vertical one against the object's top, and other phases record
     * nothing. Modes 1 to 3 are cast to TimedAction and started, so such objects must be
     * TimedActions.
     */
    protected PathWalker2 findTarget(Vector vector) {
        PathWalker2 actionTarget = this.findOverlapping(vector);
        if (actionTarget != null) {
            switch (actionTarget.getPhase()) {
                case 2: {
                    this.trackTarget(actionTarget);
                    break;
                }
                case 3: {
                    this.trackTargetLate(actionTarget);
                }
            }
            short mode = actionTarget.getMode();
            if (mode == 1 || mode == 2 || mode == 3) {
                TimedAction moveAction = (TimedAction) actionTarget;
                moveAction.activate();
                moveAction.checkRepeat();
            }
        }
        return actionTarget;
    }

    /**
     * Offsets are taken against grid positions: an actor at (90, 40) on an object at (100, 48)
     * stores (-10, -8).
     */
    protected void trackTarget(PathWalker2 target) {
        this.offsetX = this.getGridX() - target.getGridX();
        this.offsetY = this.getGridY() - target.getGridY();
    }

    protected void trackTargetLate(PathWalker2 target) {
        // Only y is kept, measured from the object's box top rather than its grid y.
        this.offsetY = this.getGridY() - target.getBounds().y;
    }

    /**
     * The phase is read on each call, so a target that changes phase switches between following it
     * and staying on its top.
     */
    public void updateTarget() {
        if (this.target != null) {
            switch (this.target.getPhase()) {
                case 2: {
                    this.moveToTarget(this.target);
                    break;
                }
                case 3: {
                    this.moveAboveTarget(this.target);
                }
            }
        }
    }

    private void moveToTarget(PathWalker2 target) {

        int side = this.wallSide();
        int moveX;
        // wallSide 3 or 4 replaces following with a fixed push of 10 to the right or 10 to the
        // left.
        if (side == 3) {
            moveX = 10;
        } else if (side == 4) {
            moveX = -10;
        } else {
            // Otherwise the step is whatever restores the offset: target at 100, offsetX -8 and
            // actor at 90 give 2.
            moveX = target.getGridX() + this.offsetX - this.getGridX();
        }
        // The step is capped at whatever searchX allows. The vertical step is capped the same
        // way.
        moveX = this.searchX(moveX);
        int moveY = target.getGridY() + this.offsetY - this.getGridY();
        moveY = this.searchY(moveY);

        // This is the two-argument moveBy, not the edge-clamping one in this class.
        this.moveBy(moveX, moveY);

    }

    private void moveAboveTarget(PathWalker2 target) {
        // No horizontal follow: x stays and only y is set to the box top plus offsetY.
        int moveX = 0;
        int moveY = target.getBounds().y + this.offsetY - this.getGridY();
        this.moveBy(moveX, moveY);
    }

    /**
     * Returns true when something handled the tick: falling, being stuck (vertical motion then
     * stops), or a target found. Lists are tried in order and the first match wins, so only that
     * object is activated.
     */
    protected boolean findNearbyTarget() {
        this.target = null;
        if (this.updateFall()) {
            return true;
        }
        if (this.checkBlocked()) {
            this.halt(false, true);
            return true;
        }
        LevelData levelData = LevelData.getInstance();
        this.target = this.findTarget(levelData.groundObjects);
        if (this.target != null) {
            return true;
        }
        this.target = this.findTarget(levelData.switchObjects);
        if (this.target != null) {
            return true;
        }
        this.target = this.findTarget(levelData.trapObjects);
        if (this.target != null) {
            return true;
        }
        this.target = this.findTarget(levelData.trapAltObjects);
        if (this.target != null) {
            return true;
        }
        return false;
    }

    public void startBlink(int count) {
        this.blinking = true;
        this.blinkCount = count;
    }

    public void stopBlink() {
        this.blinking = false;
        this.blinkCount = 0;
        if (this.sprite != null) {
            this.sprite.setVisible(true);
        }
    }

    /**
     * When flag is set, visibility alternates every tick. For example, startBlink(3) gives four
     * ticks, with blinkCount at 3, 2, 1 and 0, before stopBlink makes the sprite visible again.
     */
    protected void tickBlink(boolean flag) {
        // With flag false blinkCount still counts down, so the blink runs out without touching
        // visibility; even counts show the sprite and odd counts hide it.
        if (this.blinking) {
            if (flag) {
                boolean visible = this.blinkCount % 2 == 0;
                if (this.sprite != null) {
                    this.sprite.setVisible(visible);
                }
            }
            --this.blinkCount;
            if (this.blinkCount < 0) {
                this.stopBlink();
            }
        }
    }

    public static void drawCount(Graphics graphics, int x, int y, int value, int max) {
        // Draws value/max at y - 3 anchored BASELINE|HCENTER (65), then a 30 by 3 bar centred on
        // (x, y) with a green border and red fill.
        graphics.setColor(0xFF00);
        graphics.drawString(new StringBuffer().append(value).append("/").append(max).toString(), x, y - 3, 65);
        Mover.drawBar(graphics, x, y, 30, 3, 3, 0xFF00, 0xFF0000, value, max);
    }

    public static void drawBar(Graphics graphics, int x, int y, int width, int height, int anchor, int borderColor, int fillColor, int value, int max) {
        // A max of zero or less draws nothing, which also keeps the division below from failing.
        if (max <= 0) {
            return;
        }
        // Anchor bits follow Graphics: without LEFT (4), HCENTER (1) shifts left by half the width
        // and RIGHT (8) by all of it; without TOP (16), VCENTER (2) and BOTTOM (32) do the same
        // vertically.
        if ((anchor & 4) == 0) {
            if ((anchor & 1) != 0) {
                x -= width >> 1;
            } else if ((anchor & 8) != 0) {
                x -= width;
            }
        }
        if ((anchor & 0x10) == 0) {
            if ((anchor & 2) != 0) {
                y -= height >> 1;
            } else if ((anchor & 0x20) != 0) {
                y -= height;
            }
        }
        graphics.setColor(fillColor);
        // Fill width is value * width / max, so 20 of 40 on a width of 30 fills 15; the border is
        // drawn afterwards so it stays on top.
        graphics.fillRect(x, y, value * width / max, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Looks up the weapon type by id and wraps it; returns null when no type matches.
     */
    public Attack createAttack(int id) {
        ItemData data = GameData.getInstance().findWeaponType(id);
        Attack created = null;
        if (data != null) {
            created = new Attack(this, data);
        }
        return created;
    }

    public void setAttack(Attack attack) {
        this.attack = attack;
    }

    public void clearAttack() {
        this.attack = null;
    }

    public boolean hasAttack() {
        if (this.attack != null) {
            return true;
        }
        return false;
    }

    protected void fireAttack(int offsetX, int offsetY, byte dir) {
        if (this.hasAttack()) {
            byte faceDir = this.getFaceDir();
            int faceX;
            // Offsets are given for facing 3 and mirrored in x otherwise: with gridX 50 and
            // offsetX 10, facing 3 fires from 60 and any other facing from 40.
            if (faceDir == 3) {
                faceX = offsetX;
            } else {
                faceX = -offsetX;
            }
            int attackX = this.getGridX() + faceX;
            int attackY = this.getGridY() + offsetY;
            // The result of hit is ignored; it returns false when no hits remain or a kind-1
            // owner's countdown blocks it.
            this.attack.hit(this, attackX, attackY, faceDir, dir);
        }
    }

    /**
     * Replaces the attack slot; an unknown id leaves it empty because createAttack then returns
     * null.
     */
    protected void attackWith(int itemIndex) {
        if (this.hasAttack()) {
            this.clearAttack();
        }
        this.setAttack(this.createAttack(itemIndex));
    }

    /**
     * An object of the four lists that findNearbyTarget rides on also holds the actor up.
     */
    protected boolean updateFall() {
        LevelData level = LevelData.getInstance();
        if (this.findOverlapping(level.groundObjects) != null || this.findOverlapping(level.switchObjects) != null
                || this.findOverlapping(level.trapObjects) != null || this.findOverlapping(level.trapAltObjects) != null) {
            return false;
        }
        return super.updateFall();
    }

    /**
     * True while the box overlaps a solid tile, as when a floor appears over the actor.
     */
    protected boolean checkBlocked() {
        return this.isScanHit();
    }

    /**
     * horizontal clears velocity through resetVelocity; vertical zeroes both the y step and the y
     * velocity, as findNearbyTarget does when the actor is stuck.
     */
    protected void halt(boolean horizontal, boolean vertical) {
        if (horizontal) {
            this.resetVelocity();
        }
        if (vertical) {
            this.setStepY(0);
            this.setVelY(0);
        }
    }
}
