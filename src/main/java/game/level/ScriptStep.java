/*
 * Plain record of eleven values that read takes from the stream in a fixed order: eight shorts,
 * two bytes and one boolean, 19 bytes in all. Each field consumes exactly its own type's size, so
 * the order in read must match the data layout.
 */
package game.level;

import java.io.DataInputStream;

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

    public void read(DataInputStream stream) throws Exception {
        this.ifValue = stream.readShort();
        this.charValue = stream.readShort();
        this.newValue = stream.readByte();
        this.caseValue = stream.readShort();
        this.tryValue = stream.readShort();
        this.forValue = stream.readByte();
        this.elseValue = stream.readShort();
        this.byteValue = stream.readBoolean();
        this.intValue = stream.readShort();
        this.doValue = stream.readShort();
        this.aValue = stream.readShort();
    }
}
