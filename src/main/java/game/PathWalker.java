package game;

import app.motion.Mover;
import app.sprite.FixedMath;

/**
 * Manages a single actor's movement along a linear path with automatic
 * completion detection via position comparison.
 *
 * <p>An instance tracks a start→target path and completes once the
 * actor has overshot the target coordinate. Also supports setting a
 * position directly.
 */
public class PathWalker {

    private Mover walker = new Mover();

    /**
     * The start and target values are used only to find the direction of travel for overshoot
     * detection.
     */
    private int startX, startY, targetX, targetY;
    private int currentX, currentY;
    private boolean arrived;
    /**
     * Counts the ticks on which the position was past the target.
     */
    private int overshootCount;

    public void setSpeed(int speed, int acceleration) {
        // The acceleration is set before the speed.
        walker.setAcceleration(FixedMath.fromInt(acceleration));
        walker.setSpeed(FixedMath.fromInt(speed));
    }

    /**
     * Starts a walk from start to target position. Paths whose start equals
     * their target are instantly completed.
     *
     * @param strX  starting pixel X
     * @param strY  starting pixel Y
     * @param endX  target pixel X
     * @param endY  target pixel Y
     */
    public void startPath(int strX, int strY, int endX, int endY) {
        // A zero-length path is marked arrived without touching the walker, the stored endpoints
        // or overshootCount.
        if (strX == endX && strY == endY) {
            arrived = true;
            return;
        }
        startX = strX;
        startY = strY;
        targetX = endX;
        targetY = endY;
        // The walker is placed on the start point before the waypoint is added, so movement begins
        // from strX, strY.
        moveTo(strX, strY);
        walker.addRelativeWaypoint(FixedMath.fromInt(endX), FixedMath.fromInt(endY));
        walker.start();
        refreshPosition();
        arrived = false;
        overshootCount = 0;
    }

    /**
     * Moves to a position without setting a destination.
     */
    public void moveTo(int posX, int posY) {
        walker.setPosition(FixedMath.fromInt(posX), FixedMath.fromInt(posY));
        refreshPosition();
    }

    /**
     * Advances one tick. Each time the actor passes the target it is snapped
     * back onto it; the path completes after the third overshoot.
     *
     * @return true once the path has completed
     */
    public boolean advance() {
        // Once arrived, further calls never update the walker.
        if (arrived) {
            return arrived;
        }
        walker.update();
        refreshPosition();
        // The X axis decides the direction whenever it changes. Y is compared only on vertical
        // paths. Landing exactly on the target does not count as passing it.
        if ((startX < targetX && currentX > targetX)
                || (startX > targetX && currentX < targetX)
                || (startX == targetX && startY < targetY && currentY > targetY)
                || (startX == targetX && startY > targetY && currentY < targetY)) {
            // Only the cached position is snapped to the target. The next refreshPosition() reads
            // the walker again and overwrites it.
            currentX = targetX;
            currentY = targetY;
            overshootCount++;
            // Completes on the third overshooting tick. For example, overshoots on ticks 5, 6 and
            // 7 finish the path at tick 7.
            if (overshootCount > 2) {
                arrived = true;
            }
        }
        return arrived;
    }

    /**
     * Reads the current position from the wrapped walker.
     */
    private void refreshPosition() {
        // Converts the walker's fixed-point coordinates to whole pixels by rounding.
        currentX = (int) FixedMath.roundToInt(walker.getX());
        currentY = (int) FixedMath.roundToInt(walker.getY());
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }
}
