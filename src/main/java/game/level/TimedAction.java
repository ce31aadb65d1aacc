package game.level;

/**
 * Placed at anchor 36; command 1 plays the current row animation, and other commands are ignored.
 */
public class TimedAction extends PathWalker2 {

    public TimedAction() {
        this.mode = 27;
        this.phase = 0;
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        resetBox();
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

    /**
     * The track runs only once the object is unlocked.
     */
    protected void afterUpdate() {
        if (!this.locked) {
            updateTracker();
        }
    }

    /**
     * A rider starts a platform that its record locks until someone stands on it.
     */
    public void activate() {
        this.locked = false;
    }

    /**
     * A ridden platform goes back to state 1, and so to animation 0, if a script has put it in
     * another state.
     */
    public void checkRepeat() {
        setMoveDir((byte) 1);
    }
}
