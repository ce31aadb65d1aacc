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
    private short outX;
    /** Y of the digit that slides away from the rest position. */
    private short outY;
    /** X of the digit that slides in toward the rest position. */
    private short inX;
    /** Y of the digit that slides in toward the rest position. */
    private short inY;

    /** Rest X position. */
    private short restX;
    /** Rest Y position. */
    private short restY;

    /** Slide distance in pixels. */
    private short distance = 1;
    /** Number of pixels to advance per animation tick. */
    private short stepSize = 1;

    /** Direction code indicating where the cell slides from. */
    private byte direction = 1;

    /** True once the incoming digit has reached the rest position. */
    private boolean finished;

    private void setOutX(int outX) {
        this.outX = (short) outX;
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

    public void setPosition(int restX, int restY) {
        this.restX = (short) restX;
        this.restY = (short) restY;
    }

    public int getX() {
        return restX;
    }

    /**
     * getOutX and getOutY return the outgoing digit's position; getInX and getInY return
     * the incoming one.
     */
    public int getOutX() {
        return outX;
    }

    public int getOutY() {
        return outY;
    }

    public int getInX() {
        return inX;
    }

    public int getInY() {
        return inY;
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
    private void placeDigits() {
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
        // The order matters: setInX reads outX and setInY reads outY, so both must be set first.
        setOutX(restX);
        setOutY(restY);
        setInX(outX + dx);
        setInY(outY + dy);
    }

    private void setInX(int inX) {
        this.inX = (short) inX;
    }

    private void setOutY(int outY) {
        this.outY = (short) outY;
    }

    private void setInY(int inY) {
        this.inY = (short) inY;
    }

    public int getY() {
        return restY;
    }

    public void start() {
        placeDigits();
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

    // Slide left until the incoming digit reaches restX.
    private void stepBack() {
        setOutX(outX - stepSize);
        setInX(inX - stepSize);
        // Only the incoming digit snaps to rest. For example, distance 20 and step 7 go 13, 6 and
        // then clamp to 0 on the third tick.
        if (inX <= restX) {
            setInX(restX);
            finished = true;
        }
    }

    // Slide right until the incoming digit reaches restX.
    private void stepForward() {
        setOutX(outX + stepSize);
        setInX(inX + stepSize);
        if (inX >= restX) {
            setInX(restX);
            finished = true;
        }
    }

    // Slide up until the incoming digit reaches restY.
    private void stepUp() {
        setOutY(outY - stepSize);
        setInY(inY - stepSize);
        if (inY <= restY) {
            setInY(restY);
            finished = true;
        }
    }

    // Slide down until the incoming digit reaches restY.
    private void stepDown() {
        setOutY(outY + stepSize);
        setInY(inY + stepSize);
        if (inY >= restY) {
            setInY(restY);
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
