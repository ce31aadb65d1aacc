package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class SpriteFrameData {
    public byte flags;
    public short firstIndex;
    public short secondIndex;
    public short thirdIndex;
    public short index;
    public short attribute1;
    public short attribute2;
    public short attribute3;
    public short attribute4;
    public short offset_x;
    public short offset_y;
    public short attribute5;
    public short attribute6;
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
    public short slot1Param;
    public short slot1Value;
    public short slot2Index;
    public short slot2Param;
    public short slot2Value;
    public short slot3Index;
    public short slot3Param;
    public short slot3Value;
    public short slot4Index;
    public short slot4Param;
    public short slot4Value;
    public short slot5Index;
    public short slot5Param;
    public short slot5Value;
    public short slot6Index;
    public short slot6Param;
    public short slot6Value;
    public short slot7Index;
    public short slot7Param;
    public short slot7Value;
    public short slot8Index;
    public short slot8Param;
    public short slot8Value;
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
     * Fields are read in stream order. Moving, adding or dropping one read misaligns everything
     * after it in the record.
     */
    public void read(DataInputStream in) throws IOException {
        flags = in.readByte();

        // These three are stored 1-based and shifted to 0-based here, so a stored 0 becomes -1.
        firstIndex = (short) (in.readShort() - 1);
        secondIndex = (short) (in.readShort() - 1);
        thirdIndex = (short) (in.readShort() - 1);

        // Unlike the indices above, this one is kept as stored, without the shift.
        index = in.readShort();

        attribute1 = in.readShort();
        attribute2 = in.readShort();
        attribute3 = in.readShort();
        attribute4 = in.readShort();

        offset_x = in.readShort();
        offset_y = in.readShort();

        attribute5 = in.readShort();
        attribute6 = in.readShort();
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
        // entryCount comes from a signed short. Zero gives three empty arrays; a negative value
        // makes these allocations throw.
        entryIndices = new short[entryCount];
        entryParams = new short[entryCount];
        entryValues = new short[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entryIndices[i] = (short) (in.readShort() - 1);
            entryParams[i] = in.readShort();
            entryValues[i] = in.readShort();
        }

        // Eight fixed slots follow the variable entries. Each has the same index, param, value
        // layout, with the index shifted to 0-based.
        slot1Index = (short) (in.readShort() - 1);
        slot1Param = in.readShort();
        slot1Value = in.readShort();

        slot2Index = (short) (in.readShort() - 1);
        slot2Param = in.readShort();
        slot2Value = in.readShort();

        slot3Index = (short) (in.readShort() - 1);
        slot3Param = in.readShort();
        slot3Value = in.readShort();

        slot4Index = (short) (in.readShort() - 1);
        slot4Param = in.readShort();
        slot4Value = in.readShort();

        slot5Index = (short) (in.readShort() - 1);
        slot5Param = in.readShort();
        slot5Value = in.readShort();

        slot6Index = (short) (in.readShort() - 1);
        slot6Param = in.readShort();
        slot6Value = in.readShort();

        slot7Index = (short) (in.readShort() - 1);
        slot7Param = in.readShort();
        slot7Value = in.readShort();

        slot8Index = (short) (in.readShort() - 1);
        slot8Param = in.readShort();
        slot8Value = in.readShort();

        // Every option is read even when its value is replaced below, so the stream position stays
        // correct for the next record.
        option1 = in.readShort();
        option2 = in.readShort();
        option3 = in.readShort();
        option4 = in.readShort();
        // option5 is an int but only a short is read, so its range is that of a sign-extended
        // short, -32768 to 32767.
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
        state = 1;
    }
}
