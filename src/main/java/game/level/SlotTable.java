package game.level;

import app.board.BoardCell;
import game.GameDataManager;

import java.io.DataInputStream;

/**
 * Maps occupant ids to one-shot slots, each with a count and a value.
 */
public class SlotTable {

    public short delay;
    private short initialSlot;
    public short[] slotIds;
    public byte[] slotCounts;
    private short[] slotValues;
    private boolean repeatable;

    public void read(DataInputStream in) throws Exception {
        delay = in.readShort();
        initialSlot = in.readShort();
        repeatable = in.readBoolean();
        // The count is a signed byte, so it must be 0..127; a negative count makes the array
        // allocation throw.
        byte count = in.readByte();
        slotIds = new short[count];
        slotCounts = new byte[count];
        slotValues = new short[count];
        for (int i = 0; i < count; i++) {
            slotIds[i] = in.readShort();
            slotCounts[i] = in.readByte();
            slotValues[i] = in.readShort();
        }
    }

    /**
     * Returns the first matching slot that still has a positive count, or -1.
     */
    public int findSlot(BoardCell cell) {
        for (int i = 0; i < slotIds.length; i++) {
            if (cell.getOccupantId() == slotIds[i] && slotCounts[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public int consume(BoardCell cell) {
        short value = -1;
        int slot = -1;
        // Keeps the first slot with the id that still has a count, the one findSlot reports.
        for (int i = 0; i < slotIds.length; i++) {
            if (slot < 0 && cell.getOccupantId() == slotIds[i] && slotCounts[i] > 0) {
                slot = i;
            }
        }
        // A matched slot is used once: its count drops to zero, and a cell's count is reduced
        // only for consumable records in a repeatable table.
        if (slot >= 0 && slotCounts[slot] != 0) {
            value = slotValues[slot];
            if (GameDataManager.getInstance().findTextRecord(cell.getOccupantId()).loop && repeatable) {
                cell.reduceCount(slotCounts[slot]);
            }
            slotCounts[slot] = 0;
        }
        // Once every count is spent, initialSlot is returned, even when a slot was just consumed.
        if (isEmpty()) {
            value = initialSlot;
        }
        return value;
    }

    public boolean isEmpty() {
        int i = slotCounts.length;
        while (--i >= 0) {
            if (slotCounts[i] > 0) {
                return false;
            }
        }
        return true;
    }
}
