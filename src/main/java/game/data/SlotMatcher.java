/*
 * Reads required and optional id-level pairs, then checks a Vector of BoardCell objects against
 * the required pairs in match, which returns null on any mismatch.
 */
package game.data;

import app.board.BoardCell;

import java.io.DataInputStream;
import java.util.Vector;

public class SlotMatcher {
	private int header;

	public int[] requiredIds;
	public byte[] requiredLevels;
	public int[] optionalIds;
	public byte[] optionalLevels;

	public void read(DataInputStream dis) throws Exception {
		header = dis.readShort();
		short n = dis.readShort();

		requiredIds = new int[n];
		requiredLevels = new byte[n];
		for (int i = 0; i < n; i++) {
			requiredIds[i] = dis.readShort();
			requiredLevels[i] = dis.readByte();
		}

		short m = dis.readShort();
		optionalIds = new int[m];
		optionalLevels = new byte[m];
		for (int i = 0; i < m; i++) {
			optionalIds[i] = dis.readShort();
			optionalLevels[i] = dis.readByte();
		}
	}

	public int[] match(Vector cells) {
		// The cell count must equal the number of required pairs, so an extra or missing cell
		// fails at once.
		if (cells.size() != requiredIds.length) {
			return null;
		}

		int count = cells.size();

		int[] occupantIds = new int[count];
		byte[] occupantLevels = new byte[count];

		int index = 0;
		for (int i = 0; i < occupantLevels.length; i++) {

			BoardCell cell = (BoardCell) cells.elementAt(i);
			occupantIds[index] = cell.getOccupantId();
			// A cell's count serves as its level and is cut to a byte.
			occupantLevels[index] = (byte) cell.getCount();

			index++;
		}

		int[] order = new int[count];
		for (int i = 0; i < requiredIds.length; i++) {
			// indexOf returns the first cell with that occupant id, so two required pairs with the
			// same id both land on that cell and the later level wins.
			int j = indexOf(occupantIds, requiredIds[i]);
			if (j < 0) {
				return null;
			}
			if (occupantLevels[j] < requiredLevels[i]) {
				return null;
			}
			// Result slots follow cell order; e.g. required id 7 at level 2 found in cell 1 gives
			// order[1] = 2.
			order[j] = requiredLevels[i];
		}
		return order;
	}

	private int indexOf(int[] ints, int item) {
		int index = -1;
		for (int i = 0; i < ints.length; i++) {
			if (item == ints[i]) {
				index = i;
				break;
			}
		}
		return index;
	}
}
