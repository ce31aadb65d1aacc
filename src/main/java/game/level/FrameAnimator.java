package game.level;

import game.LevelData;

import java.io.DataInputStream;

/**
 * Puts another level object in a given state, and so plays that state's animation, when trigger
 * action 1 reaches it.
 */
public class FrameAnimator extends PathWalker2 {
    private short targetMode;
    private short targetId;
    private byte state;

    public FrameAnimator() {
        mode = 38;
        phase = 0;
    }

    // Record: short targetMode, short targetId (as findObject finds it), byte state.
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        targetMode = stream.readShort();
        targetId = stream.readShort();
        state = stream.readByte();
    }

    public boolean applyAction(int action) {
        PathWalker2 target = LevelData.getInstance().findObject(targetMode, targetId);
        if (action != 1 || target == null) {
            return false;
        }
        target.setMoveDir(state);
        return true;
    }
}
