package game.actor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The save records: the player record keeps every field, the stage record only its own.
 */
public class LevelRecordTest {

    private static LevelRecord filled() {
        LevelRecord record = LevelRecord.create();
        record.health = 2;
        record.bonus = 30;
        record.lives = 3;
        record.spawnId = 4;
        record.checkpointId = 5;
        record.progress = 60;
        record.savedProgress = 50;
        record.stageX = 7;
        record.stageY = 8;
        record.primaryCount = 9;
        record.secondaryCount = 10;
        record.stars = 11;
        return record;
    }

    private static DataInputStream reader(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void thePlayerRecordReadsBackWhatItSaved() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        filled().save(new DataOutputStream(bytes));
        LevelRecord read = new LevelRecord();
        read.readState(reader(bytes));
        LevelRecord copy = new LevelRecord(read);
        assertEquals(2, copy.health);
        assertEquals(30, copy.bonus);
        assertEquals(3, copy.lives);
        assertEquals(4, copy.spawnId);
        assertEquals(5, copy.checkpointId);
        assertEquals(60, copy.progress);
        assertEquals(50, copy.savedProgress);
        assertEquals(7, copy.stageX);
        assertEquals(8, copy.stageY);
        assertEquals(9, copy.primaryCount);
        assertEquals(10, copy.secondaryCount);
        assertEquals(11, copy.stars);
    }

    @Test
    public void theStageRecordLeavesTheOtherFieldsAlone() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        filled().writeState(new DataOutputStream(bytes));
        assertEquals(28, bytes.size());
        LevelRecord read = new LevelRecord();
        read.spawnId = -1;
        read.load(reader(bytes));
        assertEquals(11, read.stars);
        assertEquals(3, read.lives);
        assertEquals(2, read.health);
        assertEquals(10, read.secondaryCount);
        assertEquals(-1, read.spawnId);
        assertEquals(0, read.bonus);
    }
}
