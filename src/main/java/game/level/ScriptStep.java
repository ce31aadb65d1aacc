package game.level;

import java.io.DataInputStream;

/**
 * A fixed-layout record of eight shorts, two bytes and one boolean, 19 bytes per record. The
 * fields must be read in exactly this order.
 */
public class ScriptStep {
    public short ifValue;
    public short charValue;
    public byte newValue;
    public short caseValue;
    public short tryValue;
    public byte forValue;
    public short elseValue;
    public boolean byteValue;
    public short intValue;
    public short doValue;
    public short aValue;

    public void read(DataInputStream slot) throws Exception {
        this.ifValue = slot.readShort();
        this.charValue = slot.readShort();
        this.newValue = slot.readByte();
        this.caseValue = slot.readShort();
        this.tryValue = slot.readShort();
        this.forValue = slot.readByte();
        this.elseValue = slot.readShort();
        this.byteValue = slot.readBoolean();
        this.intValue = slot.readShort();
        this.doValue = slot.readShort();
        this.aValue = slot.readShort();
    }
}
