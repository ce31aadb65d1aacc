/*
 * Reads one record from a binary stream into public fields: three index references, a run of
 * numbers, a variable list of entries, eight slots of index, shots and delay, and thirteen
 * options. Reads follow the stream's layout rather than the field declarations, so option1 to
 * option3 come after the slots. Some values are replaced by constants after reading, and state is
 * never read.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class SpriteFrameData {
    public byte flags;
    public short firstIndex;
    public short secondIndex;
    public short thirdIndex;
    public short index;
    public short maxHealth;
    public short maxEnergy;
    public short walkStep;
    public short jumpRise;
    public short shotOffsetX;
    public short shotOffsetY;
    public short sideJumpStep;
    public short maxLives;
    public short attribute7;
    public short attribute8;
    public short attribute9;
    public short attribute10;
    public short attribute11;
    public short attribute12;
    public short attribute13;
    public short attribute14;
    public short option1;
    public short option2;
    public short option3;
    public short state;
    public int entryCount;
    public short[] entryIndices;
    public short[] entryParams;
    public short[] entryValues;
    public short slot1Index;
    public short slot1Shots;
    public short slot1Delay;
    public short slot2Index;
    public short slot2Shots;
    public short slot2Delay;
    public short slot3Index;
    public short slot3Shots;
    public short slot3Delay;
    public short slot4Index;
    public short slot4Shots;
    public short slot4Delay;
    public short slot5Index;
    public short slot5Shots;
    public short slot5Delay;
    public short slot6Index;
    public short slot6Shots;
    public short slot6Delay;
    public short slot7Index;
    public short slot7Shots;
    public short slot7Delay;
    public short slot8Index;
    public short slot8Shots;
    public short slot8Delay;
    public short option4;
    public int option5;
    public short option6;
    public short option7;
    public short option8;
    public short option9;
    public short option10;
    public short option11;
    public short option12;
    public short option13;

    /**
     * Consumes one byte plus 58 shorts, 117 bytes, plus 6 bytes per entry, so a record with two
     * entries takes 129 bytes; a stream that ends early throws EOFException partway, leaving
     * earlier fields set.
     */
    public void read(DataInputStream in) throws IOException {
        flags = in.readByte();

        // These three indices are stored one-based, so a stored 0 becomes -1, while index below is
        // kept as read.
        firstIndex = (short) (in.readShort() - 1);
        secondIndex = (short) (in.readShort() - 1);
        thirdIndex = (short) (in.readShort() - 1);

        index = in.readShort();

        maxHealth = in.readShort();
        maxEnergy = in.readShort();
        walkStep = in.readShort();
        jumpRise = in.readShort();

        shotOffsetX = in.readShort();
        shotOffsetY = in.readShort();

        sideJumpStep = in.readShort();
        maxLives = in.readShort();
        attribute7 = in.readShort();
        attribute8 = in.readShort();
        attribute9 = in.readShort();
        attribute10 = in.readShort();
        attribute11 = in.readShort();
        attribute12 = in.readShort();
        // 读取的值被固定值 15 覆盖
        attribute11 = 15;
        attribute13 = in.readShort();
        attribute14 = in.readShort();

        // 三个等长数组交错存储
        entryCount = in.readShort();
        // The count is a signed short widened to int; zero gives empty arrays and a negative count
        // makes the allocation throw.
        entryIndices = new short[entryCount];
        entryParams = new short[entryCount];
        entryValues = new short[entryCount];
        for (int i = 0; i < entryCount; i++) {
            // Only the index of each entry is shifted to zero-based; params and values keep their
            // stored numbers.
            entryIndices[i] = (short) (in.readShort() - 1);
            entryParams[i] = in.readShort();
            entryValues[i] = in.readShort();
        }

        // Eight fixed slots follow the variable entries. Each has the same index, shots, delay
        // layout, with the index shifted to 0-based.
        slot1Index = (short) (in.readShort() - 1);
        slot1Shots = in.readShort();
        slot1Delay = in.readShort();

        slot2Index = (short) (in.readShort() - 1);
        slot2Shots = in.readShort();
        slot2Delay = in.readShort();

        slot3Index = (short) (in.readShort() - 1);
        slot3Shots = in.readShort();
        slot3Delay = in.readShort();

        slot4Index = (short) (in.readShort() - 1);
        slot4Shots = in.readShort();
        slot4Delay = in.readShort();

        slot5Index = (short) (in.readShort() - 1);
        slot5Shots = in.readShort();
        slot5Delay = in.readShort();

        slot6Index = (short) (in.readShort() - 1);
        slot6Shots = in.readShort();
        slot6Delay = in.readShort();

        slot7Index = (short) (in.readShort() - 1);
        slot7Shots = in.readShort();
        slot7Delay = in.readShort();

        slot8Index = (short) (in.readShort() - 1);
        slot8Shots = in.readShort();
        slot8Delay = in.readShort();

        option1 = in.readShort();
        option2 = in.readShort();
        option3 = in.readShort();
        option4 = in.readShort();
        // option5 is an int but takes a signed short, so like the rest it ranges -32768 to 32767.
        option5 = in.readShort();
        option6 = in.readShort();
        option7 = in.readShort();
        option8 = in.readShort();
        option9 = in.readShort();
        option10 = in.readShort();
        option11 = in.readShort();
        option12 = in.readShort();
        option13 = in.readShort();

        // 读取后强制覆盖的固定值
        option1 = 3;
        // state consumes no bytes and is always 1 after read.
        state = 1;
    }
}
