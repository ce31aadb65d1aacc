package game.widget;

/**
 * Animation unit used by {@link ListView}. Each {@code Cell} slides one digit
 * away from its rest position while another slides in toward it, in the
 * configured direction.
 */
public class Cell {
    private short width;
    private short height;

    /** X of the digit that slides away from the rest position. */
    private short x;
    /** Y of the digit that slides away from the rest position. */
    private short targetY;
    /** X of the digit that slides in toward the rest position. */
    private short targetX;
    /** Y of the digit that slides in toward the rest position. */
    private short y;

    /** Rest X position. */
    private short minX;
    /** Rest Y position. */
    private short minY;

    /** Slide distance in pixels. */
    private short distance = 1;
    /** Number of pixels to advance per animation tick. */
    private short stepSize = 1;

    /** Direction code indicating where the cell slides from. */
    private byte direction = 1;

    /** True once the incoming digit has reached the rest position. */
    private boolean finished;

    private void setX(int x) {
        this.x = (short) x;
    }

    public void setSize(int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBounds(int minX, int minY) {
        this.minX = (short) minX;
        this.minY = (short) minY;
    }

    public int getX() {
        return minX;
    }

    /**
     * getTargetX and getTargetY return the outgoing digit's position; getStepX and getStepY return
     * the incoming one.
     */
    public int getTargetX() {
        return x;
    }

    public int getTargetY() {
        return targetY;
    }

    public int getStepX() {
        return targetX;
    }

    public int getStepY() {
        return y;
    }

    public void setDistance(int distance) {
        this.distance = (short) distance;
        // The cast happens before the check, so 40000 wraps to -25536 and throws, while larger
        // values that wrap to a positive short pass.
        if (this.distance < 0) {
            throw new IllegalArgumentException();
        }
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = (short) stepSize;
        // As in setDistance, the short cast precedes the check. A step of 0 is accepted, but then
        // the slide never finishes.
        if (this.stepSize < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Places the outgoing digit at the rest position and the incoming digit
     * {@link #distance} pixels away in the current {@link #direction}.
     */
    private void computeTarget() {
        int dx = 0;
        int dy = 0;
        // An unknown direction code leaves both deltas at 0. advance then does nothing, and
        // finished stays false.
        switch (direction) {
            case 1:
                dx = distance;
                break;
            case 2:
                dx = -distance;
                break;
            case 3:
                dy = distance;
                break;
            case 4:
                dy = -distance;
                break;
        }
        // The order matters: setTargetX reads x and setY reads targetY, so both must be set first.
        setX(minX);
        setTargetY(minY);
        setTargetX(x + dx);
        setY(targetY + dy);
    }

    private void setTargetX(int targetX) {
        this.targetX = (short) targetX;
    }

    private void setTargetY(int targetY) {
        this.targetY = (short) targetY;
    }

    private void setY(int y) {
        this.y = (short) y;
    }

    public int getY() {
        return minY;
    }

    public void start() {
        computeTarget();
        // Restarting clears finished, so the same cell can animate again on the next update.
        finished = false;
    }

    /**
     * Advances the cell one animation step in the current {@link #direction}.
     * Sets {@link #finished} once the incoming digit reaches the rest position.
     */
    public void advance() {
        switch (direction) {
            case 1:
                stepBack();
                break;
            case 2:
                stepForward();
                break;
            case 3:
                stepUp();
                break;
            case 4:
                stepDown();
                break;
        }
    }

    // Slide left until the incoming digit reaches minX.
    private void stepBack() {
        setX(x - stepSize);
        setTargetX(targetX - stepSize);
        // Only the incoming digit snaps to rest. For example, distance 20 and step 7 go 13, 6 and
        // then clamp to 0 on the third tick.
        if (targetX <= minX) {
            setTargetX(minX);
            finished = true;
        }
    }

    // Slide right until the incoming digit reaches minX.
    private void stepForward() {
        setX(x + stepSize);
        setTargetX(targetX + stepSize);
        if (targetX >= minX) {
            setTargetX(minX);
            finished = true;
        }
    }

    // Slide up until the incoming digit reaches minY.
    private void stepUp() {
        setTargetY(targetY - stepSize);
        setY(y - stepSize);
        if (y <= minY) {
            setY(minY);
            finished = true;
        }
    }

    // Slide down until the incoming digit reaches minY.
    private void stepDown() {
        setTargetY(targetY + stepSize);
        setY(y + stepSize);
        if (y >= minY) {
            setY(minY);
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
