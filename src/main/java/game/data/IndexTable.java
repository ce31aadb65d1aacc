/*
 * Reads an id-tagged int table whose size and step feed GameUtils.randomDistinct in resolve, which
 * swaps each drawn number for the entry it names.
 */
package game.data;

import app.sprite.GameUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class IndexTable {
	public int id;
	public short size;
	public short step;

	public int[] entries;

	public void read(DataInputStream dis) throws IOException {
		id = dis.readInt();
		size = dis.readShort();
		step = dis.readShort();

		entries = new int[size];
		for (int i = 0; i < size; i++) {
			entries[i] = dis.readInt();
		}
	}

	public int[] resolve() {
		int[] result = GameUtils.randomDistinct(size, step);
		for (int i = 0; i < result.length; i++) {
			// Drawn numbers are 1-based: 1 picks entries[0].
			int index = result[i] - 1;

			result[i] = entries[index];
		}
		return result;
	}
}
