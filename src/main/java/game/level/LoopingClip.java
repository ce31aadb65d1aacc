package game.level;

import java.io.DataInputStream;

/**
 * An object that can be stood on and plays its first count animations one after another, going
 * back to the first after the last. Its box follows the frame shown.
 */
public class LoopingClip extends PathWalker2 {
    private byte count;

    public LoopingClip() {
        mode = 40;
        phase = 3;
    }

    // Record: byte count (the animations cycled, at least 1).
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        count = stream.readByte();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        resetBox();
    }

    /**
     * State n plays animation n - 1.
     */
    protected void onStep(byte state, byte face) {
        sprite.setCurrentIndex(frameOf(state - 1));
    }

    protected void afterUpdate() {
        setMoveDirIfLast((byte) (getMoveDir() % count + 1));
    }
}
