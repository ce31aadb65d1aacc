/*
 * Reads a short id, an interval and a count-prefixed list of shorts; getValue widens one entry to
 * int and throws for an index outside 0..count-1.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class ListRecord {
	public short id;
	public short interval;
	public short count;
	public short[] values;

	public void read(DataInputStream dis) throws IOException {
		id = dis.readShort();
		interval = dis.readShort();

		count = dis.readShort();
		values = new short[count];

		for (int i = 0; i < count; i++) {
			values[i] = dis.readShort();
		}
	}

	public int getValue(int index) {
		return values[index];
	}
}
