/*
 * Moves a point one step per call to step(): along the x or y axis with growing speed until it
 * reaches its end, around a centre by a fixed angle per step, or by counting down a delay. Each
 * factory loads mode-specific meanings into the shared short fields. step() dispatches on mode
 * until finished is set, and getX, getY and isFinished read the result. Orbits never set finished;
 * axis and delay motions stop at their target and then ignore further steps.
 */
package game.level;

import app.sprite.FixedMath;
import app.sprite.MathUtil;
import app.sprite.Point2;

public class Motion {

    /**
     * Mode 1 is horizontal, 2 vertical, 3 orbit and 4 delay. Mode 0, left when an axis motion's
     * start and end differ on both axes, matches no case in step, so that motion never moves or
     * finishes.
     */
    private byte mode;
    private boolean finished;
    private short startX;
    private short startY;
    private short endX;
    private short endY;
    private short speed;
    private short accel;
    private short curX;
    private short curY;
    private boolean increasing;
    private boolean decreasing;
    private short angle;

    private Motion() {
    }

    public static Motion createAxisMotion(short startX, short startY, short endX, short endY, short speed, short accel) {
        Motion motion = new Motion();
        motion.startX = startX;
        motion.startY = startY;
        motion.endX = endX;
        motion.endY = endY;
        motion.curX = startX;
        motion.curY = startY;
        // Only the magnitudes are kept, and the sign is set below from the direction of travel, so
        // the signs of the passed speed and accel are ignored.
        short speedSize = (short) MathUtil.abs(speed);
        short accelSize = (short) MathUtil.abs(accel);
        if (startY == endY) {
            motion.mode = 1;
            if (endX > startX) {
                // The step sign follows the direction of travel; accel is an acceleration added
                // after each move. Speeds 2 and 1 move 2, then 3, then 4.
                motion.speed = speedSize;
                motion.accel = accelSize;
            } else {
                motion.speed = (short) (-speedSize);
                motion.accel = (short) (-accelSize);
            }
        } else if (startX == endX) {
            motion.mode = 2;
            if (endY > startY) {
                motion.speed = speedSize;
                motion.accel = accelSize;
            } else {
                motion.speed = (short) (-speedSize);
                motion.accel = (short) (-accelSize);
            }
        }
        return motion;
    }

    /**
     * The start angle is in degrees and the angle step is the degrees per step; the start angle is
     * kept in startX, the centre in endX and endY, and the radius in startY. getX/getY return 0
     * until the first step.
     */
    public static Motion createOrbit(short startAngle, short centerX, short centerY, short radius, short angleStep) {
        Motion motion = new Motion();
        motion.mode = 3;
        motion.startX = startAngle;
        motion.startY = radius;
        motion.angle = startAngle;
        motion.endX = centerX;
        motion.endY = centerY;
        motion.speed = angleStep;
        return motion;
    }

    public static Motion createDelay(short ticks) {
        Motion motion = new Motion();
        motion.mode = 4;
        // A delay reuses startX as its remaining tick count.
        motion.startX = ticks;
        return motion;
    }

    public void step() {
        if (finished) {
            return;
        }
        switch (mode) {
            case 1:
                stepHorizontal();
                break;
            case 2:
                stepVertical();
                break;
            case 3:
                stepAngle();
                break;
            case 4:
                stepWait();
                break;
            default:
                break;
        }
    }

    private void stepHorizontal() {
        curX += speed;
        speed += accel;
        // The direction is worked out again from start and end on each step. Reaching or passing
        // endX clamps to it: from 8 with a speed of 4 and an end of 10, the point stops at 10. A
        // zero speed with zero accel never reaches a distinct end.
        if (endX >= startX) {
            if (curX >= endX) {
                curX = endX;
                finished = true;
            }
        } else if (curX <= endX) {
            curX = endX;
            finished = true;
        }
    }

    private void stepVertical() {
        // previousY lets the flags report the sign of this step's move, before any clamp; both
        // stay false when the move is zero.
        short previousY = curY;
        curY += speed;
        speed += accel;
        increasing = false;
        decreasing = false;
        if (curY > previousY) {
            increasing = true;
        } else if (curY < previousY) {
            decreasing = true;
        }
        if (endY >= startY) {
            if (curY >= endY) {
                curY = endY;
                finished = true;
            }
        } else if (curY <= endY) {
            curY = endY;
            finished = true;
        }
    }

    private void stepAngle() {
        // The angle advances before the point is placed, so the first position is at the start
        // angle plus one step; an angle of 350 with a step of 20 lands on 10.
        angle += speed;
        // A single wrap keeps the angle in 0..359 only while |speed| is below 360.
        if (angle >= 360) {
            angle -= 360;
        } else if (angle < 0) {
            angle += 360;
        }
        Point2 point = polarOffset(endX, endY, startY, angle);
        curX = (short) point.x;
        curY = (short) point.y;
    }

    /**
     * Converts the degree angle to FixedMath radians and scales the integer radius by the
     * fixed-point cosine and sine. It adds the centre in the same fixed-point form and rounds each
     * sum back to whole units.
     */
    public static Point2 polarOffset(int centerX, int centerY, int radius, int angle) {
        long radians = FixedMath.toRadians(angle);
        long dx = radius * FixedMath.cos(radians);
        long dy = radius * FixedMath.sin(radians);
        long sumX = FixedMath.fromInt(centerX) + dx;
        long sumY = FixedMath.fromInt(centerY) + dy;
        int x = (int) FixedMath.roundToInt(sumX);
        int y = (int) FixedMath.roundToInt(sumY);
        return new Point2(x, y);
    }

    private void stepWait() {
        // The counter drops before the test, so 3 ticks finish on the third step and 0 or fewer on
        // the first; the count is then clamped to 0.
        startX--;
        if (startX <= 0) {
            startX = 0;
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public short getX() {
        return curX;
    }

    public short getY() {
        return curY;
    }

    public byte getMode() {
        return mode;
    }

    public boolean isIncreasing() {
        return increasing;
    }

    public boolean isDecreasing() {
        return decreasing;
    }
}
