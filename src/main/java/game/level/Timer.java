/*
 * Reads a start id, a counted list of target ids and an end id. On reset it enters state 2, which
 * copies endId into resultId, and sets phase to -1.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class Timer {
    private short startId;
    private short count;
    private short[] targets;
    private short endId;
    private byte state;
    private byte phase;
    private short resultId;

    public void readFrom(DataInputStream stream) throws IOException {
        startId = stream.readShort();
        count = stream.readShort();
        targets = new short[count];
        for (int i = 0; i < count; i++) {
            targets[i] = stream.readShort();
        }
        endId = stream.readShort();
    }

    public void reset() {
        setState((byte) 2);
        phase = -1;
    }

    private void setState(byte state) {
        // Only state 2 sets resultId; other states change state alone.
        switch (state) {
            case 2:
                resultId = endId;
                break;
        }
        this.state = state;
    }
}
