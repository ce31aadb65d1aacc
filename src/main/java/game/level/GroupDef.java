package game.level;

import java.io.DataInputStream;

/**
 * A respawn point of the level file, found by groupId: type 1 puts the actor on tile (tileX,
 * tileY) facing dir; every type then fires the item definition eventId.
 */
public class GroupDef {
    public short groupId;
    public byte type;
    public short tileX;
    public short tileY;
    public byte dir;
    public short eventId;

    // Record: short groupId, byte type, short tileX, short tileY, byte dir, short eventId.
    public void load(DataInputStream stream) throws Exception {
        groupId = stream.readShort();
        type = stream.readByte();
        tileX = stream.readShort();
        tileY = stream.readShort();
        dir = stream.readByte();
        eventId = stream.readShort();
    }
}
