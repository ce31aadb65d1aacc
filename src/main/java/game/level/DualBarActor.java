package game.level;

import java.io.DataInputStream;

/**
 * A pair of bars that block the way while shut. Trigger action 1 opens them, 2 shuts them and 3
 * switches; open bars are not drawn and let actors through.
 */
public class DualBarActor extends PathWalker2 {
    private boolean open;

    public DualBarActor() {
        mode = 37;
        phase = 1;
    }

    // Record: bool open (the starting state).
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        open = stream.readBoolean();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setBoxFromFrame(linkIndex);
        setVisible(!open);
    }

    public boolean applyAction(int action) {
        boolean wasOpen = open;
        switch (action) {
            case 1:
                open = true;
                break;
            case 2:
                open = false;
                break;
            case 3:
                open = !open;
                break;
        }
        setVisible(!open);
        return open != wasOpen;
    }
}
