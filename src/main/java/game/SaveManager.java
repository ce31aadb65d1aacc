/*
 * Saves and loads settings and game progress as named records through GameUtils.loadRecord and
 * GameUtils.saveRecord. Each record is written with a DataOutputStream and read back with a
 * DataInputStream in the same field order. One lazily created instance holds two grids shaped by
 * GameConstants.eventTitles: unlock flags and per-level LevelRecord results. Volume, vibration and
 * the has-record flag are static. Every load and save method catches and prints its exceptions
 * rather than throwing, and load() reads the has-record flag, the unlock flags and the level
 * results together at start-up.
 */
package game;

import game.actor.BattleScene;
import game.actor.LevelRecord;
import game.scene.Checkpoint;

import app.sprite.GameUtils;
import app.board.InventoryScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveManager {
    private static SaveManager instance;
    /**
     * Stored as one byte in the "option" record. It is 60 when no record exists, and applySettings
     * hands it to GameFlow.setSoundVolume.
     */
    public static byte volume;
    public static boolean vibrationOn;
    /**
     * One flag per sub-level, indexed [level - 1][subLevel - 1], with each row as long as the
     * matching row of GameConstants.eventTitles.
     */
    private boolean[][] levelOpened;
    /**
     * Same shape as levelOpened. The constructor fills every cell with LevelRecord.create, so
     * loadLevelOver, saveLevelOver and getTotalStars can use each cell without a null check.
     */
    private LevelRecord[][] levelRecords;
    /**
     * Held in memory only until saveHasRecord writes it to the "hasRecord" record.
     */
    private static boolean hasRecord;

    /**
     * Both grids are sized here, so their shape is fixed by GameConstants.eventTitles as it stands
     * at the first getInstance call.
     */
    private SaveManager() {
        initLevelOpened();
        initLevelRecords();
    }

    public static SaveManager getInstance() {
        if (instance == null) {
            instance = new SaveManager();
        }
        return instance;
    }

    /**
     * Reads a byte and then a boolean, the order saveSettings writes them. If the read throws,
     * both fields keep their previous values, which are 0 and false if nothing has set them yet.
     */
    public static void loadOption() {
        try {
            byte[] data = GameUtils.loadRecord("option");
            if (data == null) {
                volume = 60;
                vibrationOn = true;
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            volume = dataStream.readByte();
            vibrationOn = dataStream.readBoolean();
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes volume and then vibrationOn. DataOutputStream passes each write straight to the
     * ByteArrayOutputStream, so toByteArray already holds both values before close.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeByte(volume);
            dataStream.writeBoolean(vibrationOn);
            GameUtils.saveRecord("option", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fresh boolean arrays are all false. clear also calls this to drop every unlock in memory.
     */
    private void initLevelOpened() {
        int length = GameConstants.eventTitles.length;
        levelOpened = new boolean[length][];
        for (int i = 0; i < length; i++) {
            levelOpened[i] = new boolean[GameConstants.eventTitles[i].length];
        }
    }

    public void loadLevelOpened() {
        try {
            byte[] data = GameUtils.loadRecord("levelOpen");
            // With no record, every stage counts as locked.
            if (data == null) {
                for (int row = 0; row < levelOpened.length; row++) {
                    for (int col = 0; col < levelOpened[row].length; col++) {
                        levelOpened[row][col] = false;
                    }
                }
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The record is one boolean per sub-level, row by row in GameConstants.eventTitles order,
            // so changing that table's shape changes the layout. A shorter record stops with an
            // exception partway, leaving the later flags unchanged.
            for (int row = 0; row < levelOpened.length; row++) {
                for (int col = 0; col < levelOpened[row].length; col++) {
                    levelOpened[row][col] = dataStream.readBoolean();
                }
            }
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one boolean per sub-level, row by row. With eventTitles rows of 3 and 4 entries, the
     * record is 7 bytes, and loadLevelOpened reads it back in the same order.
     */
    public void saveLevelOpened() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int row = 0; row < levelOpened.length; row++) {
                for (int col = 0; col < levelOpened[row].length; col++) {
                    dataStream.writeBoolean(levelOpened[row][col]);
                }
            }
            GameUtils.saveRecord("levelOpen", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * level and subLevel are 1-based. Values past the end are ignored: with two rows in
     * eventTitles, level 3 gives index 2, which is not below 2, so nothing changes.
     */
    private void setLevelOpened(int level, int subLevel) {
        int index = toIndex(level);
        int subIndex = toSubIndex(subLevel);
        if (index >= levelOpened.length) {
            return;
        }
        if (subIndex >= levelOpened[index].length) {
            return;
        }
        levelOpened[index][subIndex] = true;
    }

    /**
     * Sets the flag and then rewrites the whole "levelOpen" record at once, so each unlock is
     * saved without a separate call.
     */
    public void unlockStage(int level, int subLevel) {
        setLevelOpened(level, subLevel);
        saveLevelOpened();
    }

    // Level numbers are 1-based; arrays are 0-based.
    public static int toIndex(int i) {
        return i - 1;
    }

    public static int toSubIndex(int i) {
        return i - 1;
    }

    /**
     * Takes a 1-based level and returns how many entries its row of GameConstants.eventTitles has.
     */
    public static int getSubLevelCount(int i) {
        int index = toIndex(i);
        return GameConstants.eventTitles[index].length;
    }

    public static int getLevelCount() {
        return GameConstants.eventTitles.length;
    }

    /**
     * Counts levels and sub-levels from 1 and converts them with toIndex and toSubIndex, so it
     * matches the numbering that getStageState uses.
     */
    private void initLevelRecords() {
        int levelCount = getLevelCount();
        levelRecords = new LevelRecord[levelCount][];
        for (int i = 1; i <= levelCount; i++) {
            int subCount = getSubLevelCount(i);
            int index = toIndex(i);
            levelRecords[index] = new LevelRecord[subCount];
            for (int j = 1; j <= subCount; j++) {
                int subIndex = toSubIndex(j);
                levelRecords[index][subIndex] = LevelRecord.create();
            }
        }
    }

    /**
     * With no record, the cells keep the values from LevelRecord.create. Each cell's load reads
     * its own part of one shared stream in row order, so the record is the writeState output of
     * every cell joined in that order. A short record stops partway and leaves the later cells
     * unchanged.
     */
    public void loadLevelOver() {
        try {
            byte[] data = GameUtils.loadRecord("levelOver");
            if (data == null) {
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int row = 0; row < levelRecords.length; row++) {
                for (int col = 0; col < levelRecords[row].length; col++) {
                    levelRecords[row][col].load(dataStream);
                }
            }
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLevelOver() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int row = 0; row < levelRecords.length; row++) {
                for (int col = 0; col < levelRecords[row].length; col++) {
                    levelRecords[row][col].writeState(dataStream);
                }
            }
            GameUtils.saveRecord("levelOver", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the stars field of every cell, locked stages included.
     */
    public int getTotalStars() {
        int total = 0;
        for (int row = 0; row < levelRecords.length; row++) {
            for (int col = 0; col < levelRecords[row].length; col++) {
                total += levelRecords[row][col].stars;
            }
        }
        return total;
    }

    /**
     * Takes 1-based numbers and returns the stored object itself. Changes made through it are what
     * saveLevelOver writes next.
     */
    public LevelRecord getStageState(int level, int subLevel) {
        int index = toIndex(level);
        int subIndex = toSubIndex(subLevel);
        return levelRecords[index][subIndex];
    }

    /**
     * With no record, it returns BattleScene.createStartState. Otherwise a new LevelRecord is
     * filled by readState. If loadRecord throws, the result is null. If readState throws, the
     * result is the partly filled record.
     */
    public LevelRecord loadPlayerData() {
        LevelRecord record = null;
        try {
            byte[] data = GameUtils.loadRecord("playerData");
            if (data == null) {
                record = BattleScene.createStartState();
                return record;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            record = new LevelRecord();
            record.readState(dataStream);
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * The record must be non-null. Otherwise the call fails inside the try, the error is printed
     * and nothing is stored.
     */
    public void savePlayerData(LevelRecord record) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            record.save(dataStream);
            GameUtils.saveRecord("playerData", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no record, hasRecord becomes false. Otherwise it takes the single boolean that
     * saveHasRecord wrote.
     */
    public static void loadHasRecord() {
        try {
            byte[] data = GameUtils.loadRecord("hasRecord");
            if (data == null) {
                hasRecord = false;
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            hasRecord = dataStream.readBoolean();
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveHasRecord() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeBoolean(hasRecord);
            GameUtils.saveRecord("hasRecord", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the in-memory flag. Call saveHasRecord to store it.
     */
    public static void setHasRecord(boolean value) {
        SaveManager.hasRecord = value;
    }

    public static boolean hasSaveData() {
        return hasRecord;
    }

    /**
     * With no record, the shared InventoryScreen gets its starting items. Otherwise its model
     * reads the state that saveBag wrote.
     */
    public static void loadBag() {
        try {
            byte[] data = GameUtils.loadRecord("bag");
            if (data == null) {
                InventoryScreen.getInstance().fillStartingItems();
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            InventoryScreen.getInstance().model.readState(dataStream);
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBag() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            InventoryScreen.getInstance().model.writeState(dataStream);
            GameUtils.saveRecord("bag", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the SaveData singleton from the "liuCheng" record, the record saveFlow writes. With no
     * record, SaveData keeps its current state.
     */
    public static void restore() {
        try {
            byte[] data = GameUtils.loadRecord("liuCheng");
            if (data == null) {
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            SaveData.getInstance().load(dataStream);
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveFlow() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            SaveData.getInstance().save(dataStream);
            GameUtils.saveRecord("liuCheng", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the bag, player, unlock and result records, then clears the unlock flags in memory.
     * The option, hasRecord and liuCheng records are not deleted, and the in-memory level results
     * and hasRecord keep their values. If one deletion throws, the later deletions and the reset
     * do not run.
     */
    public static void clear() {
        try {
            RecordStore.deleteRecordStore("bag");
            RecordStore.deleteRecordStore("playerData");
            RecordStore.deleteRecordStore("levelOpen");
            RecordStore.deleteRecordStore("levelOver");
            getInstance().initLevelOpened();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the records the menus need at start-up: whether a game was started, and the
     * per-level unlock flags and results.
     */
    public static void load() {
        loadHasRecord();
        getInstance().loadLevelOpened();
        getInstance().loadLevelOver();
    }

    /**
     * Hands the saved volume to the music and effect players. Vibration needs nothing here:
     * GameFlow.vibrate reads vibrationOn each time.
     */
    public static void applySettings() {
        GameFlow.setSoundVolume(volume);
    }

    /**
     * Writes only the bag and the flow record. Unlocks are saved by unlockStage, and level results
     * by saveLevelOver.
     */
    public static void saveRecords() {
        saveBag();
        saveFlow();
    }

    /**
     * The last unlocked level, row by row in GameConstants.eventTitles order; level 1-1 when none
     * is unlocked yet.
     */
    public Checkpoint getCheckpoint() {
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.chapter = 1;
        checkpoint.level = 1;
        // Later unlocked cells overwrite earlier ones. With rows [true, true, false] and [true,
        // false], the result is chapter 2, level 1.
        for (int row = 0; row < levelOpened.length; row++) {
            for (int col = 0; col < levelOpened[row].length; col++) {
                if (levelOpened[row][col]) {
                    checkpoint.chapter = row + 1;
                    checkpoint.level = col + 1;
                }
            }
        }
        return checkpoint;
    }
}
