/*
 * Builds the 48 object lists of a level as raw bytes, runs them through readObjectLists, then
 * checks with findObject and groundObjects which records became objects and of what class. The
 * last test checks that a definition from before reload(false) does not answer for the next level.
 */
package game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.LevelData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * The object lists of a level file as LevelData reads them.
 */
public class LevelDataTest {

    // readObjectLists order: ground is list 0, water 3 of 48
    private static final int GROUND = 0;
    private static final int WATER = 3;

    private LevelData level;

    @Before
    public void setUp() {
        level = LevelData.getInstance();
        level.reload(true);
    }

    /** Base record without an image: two absolute path points, the cursor on the first. */
    private static void writeBase(DataOutputStream out, int id, boolean reversed) throws IOException {
        out.writeShort(id);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBoolean(true);
        out.writeShort(0);
        // Whether readObjectLists keeps the object depends on this flag: the first test writes
        // true for the records it expects to find and false for the one it expects dropped.
        out.writeBoolean(reversed);
        out.writeShort(100);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeShort(2);
        for (int i = 0; i < 2; i++) {
            out.writeShort(2);
            out.writeShort(16 * i);
            out.writeShort(32);
        }
        out.writeShort(0);
        out.writeBoolean(false);
    }

    /**
     * A null entry becomes two zero bytes, a zero short, so any list a test leaves out is read as
     * empty.
     */
    private DataInputStream lists(byte[][] byList) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < 48; i++) {
            if (byList[i] == null) {
                bytes.write(0);
                bytes.write(0);
            } else {
                bytes.write(byList[i]);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readsEveryRecordButKeepsOnlyReversedObjects() throws Exception {
        byte[][] byList = new byte[48][];
        ByteArrayOutputStream ground = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ground);
        // The short before each base record is the value findObject later pairs with that record's
        // id: 1 with 5, then 2 with 6.
        out.writeShort(2);
        out.writeShort(1);
        writeBase(out, 5, true);
        out.writeShort(2);
        writeBase(out, 6, false);
        // The dropped record's two trailing shorts must still be read, or every later list would
        // start at the wrong offset.
        out.writeShort(40);
        out.writeShort(2);
        byList[GROUND] = ground.toByteArray();
        ByteArrayOutputStream water = new ByteArrayOutputStream();
        out = new DataOutputStream(water);
        out.writeShort(1);
        out.writeShort(9);
        writeBase(out, 7, true);
        out.writeBoolean(true);
        out.writeInt(30);
        out.writeShort(0);
        byList[WATER] = water.toByteArray();
        DataInputStream in = lists(byList);

        level.readObjectLists(in);

        // An empty stream shows every byte was consumed, the dropped record's included.
        assertEquals(0, in.available());
        assertTrue(level.findObject(1, 5) instanceof Wait2);
        assertNull(level.findObject(2, 6));
        assertEquals(1, level.groundObjects.size());
        PathWalker2 box = level.findObject(9, 7);
        assertTrue(box instanceof Trigger2);
        assertTrue(((Trigger2) box).canFinish());
        // Id 5 exists only under 1, so a miss under 9 shows both values take part in the match.
        assertNull(level.findObject(9, 5));
    }

    @Test
    public void theNextLevelFindsItsOwnEntityDefinitionNotTheLastLevels() {
        TriggerZone old = new TriggerZone();
        old.groupId = 3;
        level.entityDefs.addElement(old);
        // The old definition shares group 3 with the fresh one, so assertSame demands the exact
        // instance added after this reload.
        level.reload(false);
        TriggerZone fresh = new TriggerZone();
        fresh.groupId = 3;
        level.entityDefs.addElement(fresh);
        assertSame(fresh, level.getOrCreateEntityDef(3));
    }
}
