package game.level;

import java.io.DataInputStream;

/**
 * A two-state object that trigger actions switch: 1 on, 2 off, 3 the other way. Off plays
 * animation 0 and on animation 1.
 */
public class ToggleAction extends PathWalker2 {
    private boolean on;

    public ToggleAction() {
        mode = 20;
        phase = 0;
    }

    // Record: bool on (the starting state).
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        on = stream.readBoolean();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir(on ? (byte) 2 : (byte) 1);
        setBoxFromFrame(linkIndex);
    }

    protected void onStep(byte state, byte face) {
        switch (state) {
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                break;
            case 2:
                sprite.setCurrentIndex(frameOf(1));
                break;
        }
    }

    /**
     * Reports true only when the state changed.
     */
    public boolean applyAction(int action) {
        byte state = getMoveDir();
        switch (action) {
            case 1:
                setMoveDir((byte) 2);
                break;
            case 2:
                setMoveDir((byte) 1);
                break;
            case 3:
                setMoveDir(state == 2 ? (byte) 1 : (byte) 2);
                break;
        }
        return getMoveDir() != state;
    }
}
