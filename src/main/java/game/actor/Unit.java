/*
 * Timed effect held by a Mover, built only through the static factories, which set its type,
 * duration and value. update dispatches on type, and each routine ticks the timer until it reaches
 * zero or the owner is hidden, at which point finish marks the effect done. rollChance loads the
 * timer from duration, so it starts or restarts a run.
 */
package game.actor;

import app.sprite.GameUtils;

/**
 * A timed effect attached to a Mover. The type picks the update routine. duration holds its
 * length, and timer counts down from it.
 */
public class Unit {
    protected byte type;
    /**
     * Percent threshold compared with randomBelow(100) in rollChance.
     */
    private int chance = 100;
    private int timer;
    protected int duration;
    private int value;
    protected boolean finished;
    protected Mover owner;

    private Unit() {
    }

    public int getDuration() {
        return this.duration;
    }

    public int getTimer() {
        return this.timer;
    }

    public void finish() {
        this.finished = true;
        switch (this.type) {
        default:
            return;
        }
    }

    protected void rollChance() {
        // Success restarts the run from duration, and failure finishes it.
        if (GameUtils.randomBelow(100) <= this.chance) {
            this.finished = false;
            this.timer = this.duration;
        } else {
            this.finish();
        }
    }

    public void setOwner(Mover owner) {
        this.owner = owner;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private boolean tick() {
        boolean done = false;
        // A duration of -1 never counts down or finishes, even if the owner is hidden.
        if (this.duration == -1) {
            return false;
        }
        --this.timer;
        // Returns true only on the tick that finishes the effect.
        if (this.owner.isHidden() || this.timer == 0) {
            this.finish();
            done = true;
        }
        return done;
    }

    public void update() {
        // Types 1, 8 and 11 tick with periodic checks; 3, 5, 10 and 12 just tick; any other type
        // does nothing.
        switch (this.type) {
        case 1:
        case 8:
        case 11:
            this.updateMoving();
            break;
        case 5:
        case 3:
            this.updateIdle();
            break;
        case 10:
            this.updateDone();
            break;
        case 12:
            this.updateDone();
        default:
        }
    }

    public void reset() {
    }

    protected static Unit createLinear(int duration, int value) {
        Unit unit = new Unit();
        unit.setDuration(duration);
        unit.value = value;
        // The sign of value picks type 5 or type 3, and both take the plain ticking path.
        if (value >= 0) {
            unit.type = 5;
        } else {
            unit.type = 3;
        }
        return unit;
    }

    private void updateIdle() {
        if (this.finished) {
            return;
        }
        this.tick();
    }

    public int getValue() {
        return this.value;
    }

    protected static Unit createTyped(byte type, int duration, int value) {
        Unit unit = new Unit();
        unit.setDuration(duration);
        unit.value = value;
        unit.type = type;
        return unit;
    }

    private void updateMoving() {
        if (this.finished) {
            return;
        }
        this.tick();
        // The check runs after the tick, so the final tick at 0 also counts: starting from a timer
        // of 60, type 1 deals value at 40, 20 and 0.
        if (this.timer % 20 == 0) {
            if (this.type == 1) {
                this.owner.onDamaged(this.value);
            } else if (this.type == 8 || this.type == 11) {
            }
        }
    }

    protected static Unit createCounter(int duration, int value) {
        Unit unit = new Unit();
        unit.setDuration(duration);
        unit.value = value;
        unit.type = 10;
        return unit;
    }

    private void updateDone() {
        if (this.finished) {
            return;
        }
        this.tick();
    }

    protected static Unit createFinal(int duration, int value) {
        Unit unit = new Unit();
        unit.setDuration(duration);
        unit.value = value;
        unit.type = 12;
        return unit;
    }
}
