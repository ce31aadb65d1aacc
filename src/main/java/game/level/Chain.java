/*
 * Runs a three-state cycle that drives a linked Button: state 1 advances to 2, state 2 moves on to
 * 3 through setMoveDirIfLast, and state 3 returns to 1 once advanceTo reports success. The Button
 * is looked up on demand with findObject(44, buttonId). It is activated while the sprite shows
 * targetIndex in state 2, and deactivated when state 3 returns to 1. A missing button is skipped.
 */
package game.level;

import game.LevelData;

import java.io.DataInputStream;

public class Chain extends PathWalker2 {
    private short triggerId;
    private short targetIndex;
    private short releaseTriggerId;
    private short buttonId;

    public Chain() {
        mode = 46;
        phase = 3;
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        triggerId = stream.readShort();
        // stored one-based in the data
        targetIndex = (short) (stream.readShort() - 1);
        releaseTriggerId = stream.readShort();
        buttonId = stream.readShort();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        setBoxFromFrame(linkIndex);
    }

    protected void afterUpdate() {
        switch (getMoveDir()) {
            case 1:
                advanceTo((byte) 2);
                break;
            case 2:
                // This is checked on every update in state 2, so onActivate is called again on
                // each update the frame stays at targetIndex. Example: a stored 3 becomes 2 after
                // the load subtraction and matches frame 2.
                if (sprite.getFrame() == targetIndex) {
                    Button button = findButton();
                    if (button != null) {
                        button.onActivate();
                    }
                }
                setMoveDirIfLast((byte) 3);
                break;
            case 3:
                if (advanceTo((byte) 1)) {
                    Button button = findButton();
                    if (button != null) {
                        button.onDeactivate();
                    }
                }
                break;
        }
    }

    /**
     * Entering state 1 runs triggerId and entering state 3 runs releaseTriggerId; state 2 runs
     * none.
     */
    protected void onStep(byte state, byte face) {
        int slot = 0;
        switch (state) {
            case 1:
                slot = 0;
                LevelData.getInstance().hasFlag(triggerId);
                break;
            case 2:
                slot = 1;
                break;
            case 3:
                slot = 2;
                LevelData.getInstance().hasFlag(releaseTriggerId);
                break;
        }
        // Any state other than 1 to 3 leaves slot at 0.
        sprite.setCurrentIndex(frameOf(slot));
    }

    private Button findButton() {
        return (Button) LevelData.getInstance().findObject(44, buttonId);
    }
}
