package game.level;

import game.LevelData;

import java.io.DataInputStream;

/**
 * Moves another level object along its own path points: trigger action 1 puts the object on the
 * next point and action 2 on the previous one, wrapping at either end.
 */
public class PathMover extends PathWalker2 {
    private short targetMode;
    private short targetId;

    public PathMover() {
        mode = 31;
        phase = 0;
    }

    // Record: short targetMode, short targetId (the object moved, as findObject finds it).
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        targetMode = stream.readShort();
        targetId = stream.readShort();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
    }

    /**
     * Reports false when the action is not 1 or 2 or the object is missing.
     */
    public boolean applyAction(int action) {
        PathWalker2 target = LevelData.getInstance().findObject(targetMode, targetId);
        if (target == null || (action != 1 && action != 2)) {
            return false;
        }
        int count = points.length;
        cursor = (short) ((cursor + (action == 1 ? 1 : count - 1)) % count);
        moveToCursor();
        target.setGridPos(points[cursor][0], points[cursor][1]);
        return true;
    }
}
