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
        setState((byte) 1);
        prepareMotion();
    }

    protected void onStep(byte kind, byte entity) {
        switch (kind) {
            case 1:
                Display.playAnim(rowOf(0));
                return;
            default:
                return;
        }
    }
}
