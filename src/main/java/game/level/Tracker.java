/*
 * Runs a queue of motion steps one call of step at a time, each step stored as a short array.
 * Delays, axis moves and orbits build a Motion on first use, advance it and copy its position.
 * Loop markers move the index back. x and y hold the latest position, kind holds the kind of the
 * step just handled, and finished tells whether it has ended. endLoop jumps back to the index
 * saved by the most recent beginLoop, so loop markers must come in pairs with the start first.
 */
package game.level;

import java.util.Vector;

public class Tracker {
    /**
     * Index of the last loop-start step. Loop ends jump to the step after it.
     */
    private short startIndex;
    private byte kind;
    private boolean finished;
    private short x;
    private short y;
    private Motion motion;
    /**
     * Passes left in the current loop, where -1 means forever. At 0, as it is outside any loop,
     * finished motion steps are removed instead of skipped.
     */
    private short repeatCount;
    private Vector steps;
    private short index;
    /**
     * Count of finished motion steps, including repeated passes, checked by isAtStep.
     */
    private short step;

    public Tracker() {
        this.steps = new Vector();
        this.index = 0;
        this.kind = 0;
        // Starts finished with kind 0, so a fresh tracker reads as idle.
        this.finished = true;
        this.step = 0;
    }

    public short getX() {
        return this.x;
    }

    public short getY() {
        return this.y;
    }

    public Motion getMotion() {
        return this.motion;
    }

    public byte getKind() {
        return this.kind;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public void addAxisMotion(short endX, short endY, short speed, short accel) {
        addStep(new short[]{2, endX, endY, speed, accel});
    }

    public void addOrbit(short startAngle, short centerX, short centerY, short radius, short angleStep) {
        addStep(new short[]{3, startAngle, centerX, centerY, radius, angleStep});
    }

    public void addDelay(short time) {
        addStep(new short[]{1, time});
    }

    public void beginLoop(short count) {
        addStep(new short[]{4, count});
    }

    public void endLoop() {
        addStep(new short[]{5});
    }

    private boolean isEmpty() {
        return this.steps.size() == 0;
    }

    public void step() {
        if (isEmpty()) {
            this.kind = 0;
            this.finished = true;
            return;
        }
        // Outside a loop, finished steps are removed in place, so the index stays put and the next
        // step slides into it.
        short[] step = (short[]) this.steps.elementAt(this.index);
        short stepKind = step[0];
        switch (stepKind) {
            case 1:
            case 2:
            case 3:
                // The Motion is built on the first call for this step. An axis motion starts from
                // the current x and y, so consecutive moves chain end to start.
                if (this.motion == null) {
                    if (stepKind == 2) {
                        this.motion = Motion.createAxisMotion(this.x, this.y, step[1], step[2], step[3], step[4]);
                    } else if (stepKind == 3) {
                        this.motion = Motion.createOrbit(step[1], step[2], step[3], step[4], step[5]);
                    } else if (stepKind == 1) {
                        this.motion = Motion.createDelay(step[1]);
                    }
                    this.kind = (byte) stepKind;
                    this.finished = false;
                }
                this.motion.step();
                // Delays leave the position unchanged.
                if (stepKind == 2 || stepKind == 3) {
                    this.x = this.motion.getX();
                    this.y = this.motion.getY();
                }
                if (this.motion.isFinished()) {
                    this.motion = null;
                    this.finished = true;
                    this.step++;
                    skipStep();
                    return;
                }
                return;
            case 4:
                this.kind = (byte) stepKind;
                this.startIndex = this.index;
                this.repeatCount = step[1];
                // A loop start is consumed in a single call and runs no motion.
                this.index = (short) (this.index + 1);
                this.finished = true;
                return;
            case 5:
                this.kind = (byte) stepKind;
                // A repeat count of -1 loops forever.
                if (this.repeatCount == -1) {
                    this.index = (short) (this.startIndex + 1);
                    this.finished = true;
                    return;
                }
                // Example: with beginLoop(2), the first time the end is reached the count goes
                // from 2 to 1 and control jumps back. The second time it reaches 0, and the steps
                // from the end marker back to the loop start are deleted. The index is left at
                // startIndex, where the step after the loop now sits.
                this.repeatCount = (short) (this.repeatCount - 1);
                if (this.repeatCount == 0) {
                    this.finished = true;
                    for (int i = this.index; i >= this.startIndex; i--) {
                        this.steps.removeElementAt(i);
                    }
                    this.index = this.startIndex;
                    return;
                }
                this.index = (short) (this.startIndex + 1);
                this.finished = true;
                return;
            default:
                return;
        }
    }

    /**
     * With a count of 0 the finished step is removed. Inside a loop it is kept and the index moves
     * on, so the next pass can replay it.
     */
    private void skipStep() {
        if (this.repeatCount == 0) {
            this.steps.removeElementAt(this.index);
            return;
        }
        this.index = (short) (this.index + 1);
    }

    // Each step is a short array led by its kind: 1 delay, 2 axis motion, 3 orbit, 4 loop start, 5 loop end.
    private void addStep(short[] step) {
        this.steps.addElement(step);
    }

    public boolean isAtStep(int s) {
        return this.step == s;
    }
}
