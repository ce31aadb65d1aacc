/*
 * Holds a trigger with a use counter and parallel ids, values and modes arrays, either read from
 * level data or built with one entry by create. applyAll runs every entry while uses remain: id 51
 * activates a Sequence looked up by value, id 52 adds one to level progress, and any other id is
 * passed with the value to findObject, the same lookup Chain uses with 44 for Buttons.
 */
package game.level;

import game.LevelData;

import java.io.DataInputStream;
import java.io.IOException;

public class Trigger {
    public short owner;
    public short remaining;
    public short entryCount;
    public short[] ids;
    public short[] values;
    public byte[] modes;

    public static Trigger create(short owner, short id, short value, byte mode, short remaining) {
        Trigger trigger = new Trigger();
        trigger.owner = owner;
        trigger.remaining = remaining;
        trigger.entryCount = 1;
        trigger.ids = new short[1];
        trigger.values = new short[1];
        trigger.modes = new byte[1];
        trigger.ids[0] = id;
        trigger.values[0] = value;
        trigger.modes[0] = mode;
        return trigger;
    }

    public void readFrom(DataInputStream stream) throws IOException {
        owner = stream.readShort();
        remaining = stream.readShort();
        entryCount = stream.readShort();
        ids = new short[entryCount];
        values = new short[entryCount];
        modes = new byte[entryCount];
        for (int i = 0; i < entryCount; i++) {
            ids[i] = stream.readShort();
            values[i] = stream.readShort();
            modes[i] = stream.readByte();
        }
    }

    public boolean applyAll() {
        boolean changed = false;
        if (isActive()) {
            for (int i = 0; i < entryCount; i++) {
                if (ids[i] == 51) {
                    Sequence sequence = LevelData.getInstance().findSpriteDef(values[i]);
                    if (sequence != null) {
                        changed |= sequence.activate(modes[i]);
                    }
                } else if (ids[i] == 52) {
                    // This branch never sets changed, so a trigger whose entries are all 52 adds
                    // progress on every call without using up remaining.
                    LevelData.getInstance().addProgress(1);
                } else {
                    PathWalker2 pathWalker = LevelData.getInstance().findObject(ids[i], values[i]);
                    if (pathWalker != null) {
                        boolean applied = pathWalker.applyAction(modes[i]);
                        changed |= applied;
                        if (applied) {
                            LevelData.getInstance().applyTrigger(pathWalker, modes[i]);
                        }
                    }
                }
            }
            // At most one use is consumed per call, however many entries changed: with remaining
            // at 2, two successful calls leave it at 0, and isActive then returns false.
            if (changed) {
                decrement();
            }
        }
        return changed;
    }

    // -1 means unlimited uses
    public boolean isActive() {
        if (remaining != -1 && remaining <= 0) {
            return false;
        }
        return true;
    }

    public void decrement() {
        // The guard keeps -1 unchanged and stops at 0.
        if (remaining > 0) {
            remaining--;
        }
    }
}
