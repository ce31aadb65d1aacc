/*
 * Reads one item record from a stream, with hash constants for fixed item names and nameOfKey to
 * turn such a hash back into its name.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 物品实例数据
 */
public class ItemData {
	public static final int quanTouHash = "quanTou".hashCode();
	public static final int shiTouHash = "shiTou".hashCode();
	public static final int yuQiangHash = "yuQiang".hashCode();
	public static final int riShiHash = "riShi".hashCode();
	public static final int diZiHash = "diZi".hashCode();

	public int id;
	public short type;
	public int shapeId;
	public short level;
	public short tier;
	public short knockback;
	public short power;
	public short range;
	public short shotCount;
	public short[] items;
	public short maxVolleys;

	public ItemData() {
	}

	public void read(DataInputStream dis) throws IOException {
		id = dis.readInt();
		type = dis.readShort();
		// Type 3 records end after id and type; the remaining fields keep what they held before,
		// their defaults on a fresh object, so items stays null there.
		if (type == 3) {
			return;
		}
		shapeId = dis.readInt();
		level = dis.readShort();
		tier = dis.readShort();
		knockback = dis.readShort();
		power = dis.readShort();
		range = dis.readShort();
		// maxVolleys comes before shotCount in the stream, and shotCount also sizes items.
		maxVolleys = dis.readShort();
		shotCount = dis.readShort();
		items = new short[shotCount];
		for (int i = 0; i < shotCount; i++) {
			items[i] = dis.readShort();
		}
	}

	/**
	 * Compares against each constant in turn and returns the empty string when none matches.
	 */
	public static String nameOfKey(int key) {
		String k = "";
		if (key == quanTouHash) {
			k = "quanTou";
		} else if (key == shiTouHash) {
			k = "shiTou";
		} else if (key == yuQiangHash) {
			k = "yuQiang";
		} else if (key == riShiHash) {
			k = "riShi";
		} else if (key == diZiHash) {
			k = "diZi";
		}
		return k;
	}
}
