/*
 * Reads id-tagged value-weight pairs and picks an index by walking cumulative weights against a
 * number from GameUtils.randomInRange(1, 101).
 */
package game.data;

import app.sprite.GameUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class WeightedTable {
	public int id;
	public short count;
	public int[] values;
	public short[] weights;

	public void read(DataInputStream dis) throws IOException {
		id = dis.readInt();
		count = dis.readShort();

		values = new int[count];
		weights = new short[count];

		for (int i = 0; i < count; i++) {
			values[i] = dis.readInt();
			weights[i] = dis.readShort();
		}
	}

	public int pickWeightedIndex() {
		int index = -1;

		if (count > 0) {
			int random = GameUtils.randomInRange(1, 101);
			int total = 0;

			// Returns the first index whose running total reaches the roll, e.g. weights 30, 50,
			// 20 with roll 45 give 1; -1 remains if the weights sum below the roll.
			for (int i = 0; i < count; i++) {
				total += weights[i];

				if (random <= total) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < count;
	}

	public int getValue(int index) {
		return values[index];
	}
}
