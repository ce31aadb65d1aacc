package game.level;

import game.GameDataManager;

import java.io.DataInputStream;

/**
 * A guarded spot that drops the pickups of one item table at every point of its lane, once, when
 * trigger action 1 reaches it and the items its slot table asks for have been handed over.
 */
public class LaneSpawner extends GuardState {
    private short tableId;

    public LaneSpawner() {
        mode = 24;
        phase = 0;
    }

    // Record: the GuardState record (int flag, short slotId, short soundId), then short tableId.
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        tableId = stream.readShort();
    }

    public void onReset() {
        super.onReset();
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        setBoxFromFrame(linkIndex);
        setTarget(0);
        updatePose();
    }

    /**
     * State 1 waits with animation 0; state 2, spent, shows animation 1.
     */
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

    protected void afterUpdate() {
        updateZone();
    }

    public boolean isComplete() {
        return getMoveDir() == 1;
    }

    protected boolean isMatch(byte state) {
        return state == 1;
    }

    /**
     * Action 1 drops along the lane and reports true; while the slot table still wants items it
     * opens the shop instead and reports false, and a spent spawner does nothing.
     */
    public boolean applyAction(int action) {
        if (action != 1 || getMoveDir() != 1 || !checkSlot()) {
            return false;
        }
        for (int i = 0; i < points.length; i++) {
            GameDataManager.getInstance().dropItems(tableId, points[i][0], points[i][1]);
        }
        setMoveDir((byte) 2);
        return true;
    }
}
