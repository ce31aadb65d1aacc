package game.actor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The hero's state kept between stages and in the saves: one record per stage (load/writeState)
 * and the player record (readState/save). A health or lives of 0 means a full start value.
 */
public class LevelRecord {
    public int health;
    public int bonus;
    public int lives;
    public short spawnId;
    public short checkpointId;
    public int progress;
    public int savedProgress;
    public int stageX;
    public int stageY;
    public int primaryCount;
    public int secondaryCount;
    public int stars;

    public LevelRecord() {
    }

    public LevelRecord(LevelRecord other) {
        this.copyFrom(other);
    }

    public static LevelRecord create() {
        return new LevelRecord();
    }

    public void copyFrom(LevelRecord other) {
        this.health = other.health;
        this.bonus = other.bonus;
        this.lives = other.lives;
        this.spawnId = other.spawnId;
        this.checkpointId = other.checkpointId;
        this.progress = other.progress;
        this.savedProgress = other.savedProgress;
        this.stageX = other.stageX;
        this.stageY = other.stageY;
        this.primaryCount = other.primaryCount;
        this.secondaryCount = other.secondaryCount;
        this.stars = other.stars;
    }

    /**
     * Stage record: stars, lives, health, stage position and the two item counts; load mirrors it.
     */
    public void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(this.stars);
        stream.writeInt(this.lives);
        stream.writeInt(this.health);
        stream.writeInt(this.stageX);
        stream.writeInt(this.stageY);
        stream.writeInt(this.primaryCount);
        stream.writeInt(this.secondaryCount);
    }

    public void load(DataInputStream stream) throws IOException {
        this.stars = stream.readInt();
        this.lives = stream.readInt();
        this.health = stream.readInt();
        this.stageX = stream.readInt();
        this.stageY = stream.readInt();
        this.primaryCount = stream.readInt();
        this.secondaryCount = stream.readInt();
    }

    /**
     * Player record: the stage record's fields, then bonus, spawn, checkpoint and both progress
     * values; readState mirrors it.
     */
    public void save(DataOutputStream stream) throws IOException {
        this.writeState(stream);
        stream.writeInt(this.bonus);
        stream.writeShort(this.spawnId);
        stream.writeShort(this.checkpointId);
        stream.writeInt(this.progress);
        stream.writeInt(this.savedProgress);
    }

    public void readState(DataInputStream stream) throws IOException {
        this.load(stream);
        this.bonus = stream.readInt();
        this.spawnId = stream.readShort();
        this.checkpointId = stream.readShort();
        this.progress = stream.readInt();
        this.savedProgress = stream.readInt();
    }
}
