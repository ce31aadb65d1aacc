/*
 * Keeps a start point, a current position and a direction code, and moves one coordinate at a time
 * through an ActionQueue. Each animate method and setDelay calls start with its entry count,
 * enqueues one or two moves or a wait, then calls begin. The caller must then call advance each
 * tick to copy the queue engine's value into posX or posY, and the direction changes once the
 * queue stops. isHorizontal picks the axis from the direction code, commit writes the first value
 * and resets the other axis, and the jump, step, open and finish methods are presets with fixed
 * rates and codes.
 */
package game.widget;

import app.sprite.DisplayMode;

public class PathTracker
{
    /**
     * Home coordinates: commit resets the idle axis to these, and the line animations use them as
     * one end.
     */
    private int startX;
    private int startY;
    private int posX;
    private int posY;
    /**
     * 1 after setDelay and 2 to 9 after a move; isHorizontal maps the code to an axis.
     */
    private byte direction;
    private ActionQueue track;
    
    public PathTracker() {
        this.track = new ActionQueue();
    }
    
    public void setStartX(final int startX) {
        this.startX = startX;
    }
    
    public void setStartY(final int startY) {
        this.startY = startY;
    }
    
    /**
     * Sets both start coordinates.
     */
    public void setTarget(final int x, final int y) {
        this.setStartX(x);
        this.setStartY(y);
    }
    
    public int getStartY() {
        return this.startY;
    }
    
    public int getPosX() {
        return this.posX;
    }
    
    public int getPosY() {
        return this.posY;
    }
    
    public byte getDirection() {
        return this.direction;
    }
    
    public void setDirection(final byte direction) {
        this.direction = direction;
    }
    
    /**
     * Keeps posX and the engine value equal until the next advance.
     */
    public void moveX(final int posX) {
        this.posX = posX;
        this.track.getEngine().setValue(posX);
    }
    
    /**
     * The caller chooses which coordinate receives the engine value, and the direction becomes
     * nextDirection only once the queue has stopped running.
     */
    public void advance(final boolean horizontal, final byte nextDirection) {
        this.track.update();
        final int progress = this.track.getEngine().getValue();
        if (horizontal) {
            this.posX = progress;
        }
        else {
            this.posY = progress;
        }
        if (!this.track.isRunning()) {
            this.setDirection(nextDirection);
        }
    }
    
    // Stores the moving coordinate and resets the other axis to its start value.
    private void commit(final int value, final boolean horizontal) {
        if (horizontal) {
            this.posX = value;
            this.posY = this.startY;
        }
        else {
            this.posY = value;
            this.posX = this.startX;
        }
    }
    
    public boolean isHorizontal(final byte direction) {
        boolean horizontal = true;
        // Codes 2 to 5 are horizontal and 6 to 9 vertical. Any other code, including 1 from
        // setDelay, counts as horizontal.
        switch (direction) {
            case 6:
            case 7:
            case 8:
            case 9: {
                horizontal = false;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                horizontal = true;
                break;
            }
        }
        return horizontal;
    }
    
    public void setDelay(final int ticks) {
        this.track.start(1);
        this.track.enqueueWait(ticks);
        this.track.begin();
        this.setDirection((byte)1);
    }
    
    public void animateCurve(final int from, final int to, final int velocity1, final int acceleration1, final int velocity2, final int acceleration2, final byte direction) {
        // Intermediate point of the two-part movement, 16 units off one end.
        int mid = from;
        // For from=0 and to=100, even codes put mid at 116, past the end, and odd codes put it at
        // -16, behind the start. Codes outside 2 to 9 leave mid at from, so the first move has zero
        // length.
        switch (direction) {
            case 2:
            case 4:
            case 6:
            case 8: {
                mid = to + ((to >= from) ? 16 : -16);
                break;
            }
            case 3:
            case 5:
            case 7:
            case 9: {
                mid = from + ((to >= from) ? -16 : 16);
                break;
            }
        }
        final boolean horizontal = this.isHorizontal(direction);
        this.track.start(2);
        this.track.enqueueMove(from, mid, velocity1, acceleration1);
        this.track.enqueueMove(mid, to, velocity2, acceleration2);
        this.track.begin();
        // The start value is committed right away, while the queue then animates to the end.
        this.commit(from, horizontal);
        this.setDirection(direction);
    }
    
    /**
     * Moves from position to the start value of the axis chosen by direction, while commit stores
     * position at once.
     */
    public void animateLine(final int position, final int velocity, final int acceleration, final byte direction) {
        final boolean horizontal = this.isHorizontal(direction);
        final int home = horizontal ? this.startX : this.startY;
        this.track.start(1);
        this.track.enqueueMove(position, home, velocity, acceleration);
        this.track.begin();
        this.commit(position, horizontal);
        this.setDirection(direction);
    }
    
    /**
     * Commits position even though the queue begins at home, so the stored value and the queue's
     * start differ until advance runs.
     */
    public void animateLineReverse(final int position, final int velocity, final int acceleration, final byte direction) {
        final boolean horizontal = this.isHorizontal(direction);
        final int home = horizontal ? this.startX : this.startY;
        this.track.start(1);
        // Runs from the axis start to position, with both rates negated.
        this.track.enqueueMove(home, position, -velocity, -acceleration);
        this.track.begin();
        this.commit(position, horizontal);
        this.setDirection(direction);
    }
    
    /**
     * Code 4 is horizontal and even, and from is larger than startX here, so the middle point is
     * startX - 16, past the target.
     */
    public void jumpUp(final int from) {
        this.animateCurve(from, this.startX, -32, -48, 8, -2, (byte)4);
    }
    
    /**
     * Code 5 is odd and the target lies below startX, so the middle point is startX + 16, a step
     * away from the target before the main move.
     */
    public void jumpDown(final int to) {
        this.animateCurve(this.startX, to, 8, -2, -32, -48, (byte)5);
    }
    
    /**
     * Code 6 is vertical, so y moves from position to startY with velocity 10 and acceleration 5.
     */
    public void stepUp(final int position) {
        this.animateLine(position, 10, 5, (byte)6);
    }
    
    /**
     * Code 9 is vertical, so y moves from startY to position with rates -10 and -5.
     */
    public void stepDown(final int position) {
        this.animateLineReverse(position, 10, 5, (byte)9);
    }
    
    /**
     * Starts one screen width past startX and curves in to startX; finish curves out to -startX
     * minus one screen width.
     */
    public void open() {
        this.jumpUp(DisplayMode.screenWidth + this.startX);
    }
    
    public void finish() {
        this.jumpDown(-this.startX - DisplayMode.screenWidth);
    }
}
