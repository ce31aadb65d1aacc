package game.level;

import app.sprite.Rect;
import game.widget.Node;

import java.io.DataInputStream;

/**
 * An opening the hero is scripted to walk into or out of. Phase two opens it and phase four
 * closes it again, each as a script node that waits for the animation; a reward node may follow.
 * While closed it shows the item its slot table asks for when the hero touches it.
 */
public class BattleScene extends GuardState {
    private short rewardId;

    public BattleScene() {
        mode = 41;
        phase = 0;
    }

    // Record: the GuardState record (int flag, short slotId, short soundId), then short rewardId.
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        rewardId = stream.readShort();
    }

    public void onReset() {
        super.onReset();
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        setBoxFromFrame(linkIndex);
        guardRect = new Rect(getCell());
        setTarget(0);
        updatePose();
    }

    /**
     * States 1 closed, 2 opening, 3 open and 4 closing play animations 0 to 3.
     */
    protected void onStep(byte state, byte face) {
        switch (state) {
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                break;
            case 2:
                sprite.setCurrentIndex(frameOf(1));
                break;
            case 3:
                sprite.setCurrentIndex(frameOf(2));
                break;
            case 4:
                sprite.setCurrentIndex(frameOf(3));
                break;
        }
    }

    protected void afterUpdate() {
        switch (getMoveDir()) {
            case 2:
                setMoveDirIfLast((byte) 3);
                break;
            case 4:
                setMoveDirIfLast((byte) 1);
                break;
        }
        updateZone();
    }

    public boolean isComplete() {
        return getMoveDir() == 1;
    }

    /**
     * The hero counts as standing in it while it rests closed or open.
     */
    protected boolean isMatch(byte state) {
        return state == 1 || state == 3;
    }

    public Node buildPhaseTwoCommand() {
        return buildStateCommand(2);
    }

    public Node buildPhaseFourCommand() {
        return buildStateCommand(4);
    }

    /**
     * GameFlow's node 29 grants reward rewardId.
     */
    public Node buildRewardCommand() {
        Node node = new Node(29);
        node.values = new int[1];
        node.values[0] = rewardId;
        return node;
    }

    // Node 310 puts this object in the state, keeps its facing and waits for the animation's end.
    private Node buildStateCommand(int state) {
        return Instruction.newCommandFromArray((short) 310, new int[] {6, getMode(), getId(), state, -1, -1});
    }
}
