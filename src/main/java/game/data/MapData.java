package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class MapData {
	public static final int shiTou1Hash = "shiTou1".hashCode();
	public static final int yuQiang1Hash = "yuQiang1".hashCode();
	public static final int riShi1Hash = "riShi1".hashCode();
	public static final int shiTou2Hash = "shiTou2".hashCode();
	public static final int yuQiang2Hash = "yuQiang2".hashCode();
	public static final int riShi2Hash = "riShi2".hashCode();

	public static final int shiTou1JqHash = "shiTou1_jq".hashCode();
	public static final int yuQiang1JqHash = "yuQiang1_jq".hashCode();
	public static final int riShi1JqHash = "riShi1_jq".hashCode();
	public static final int shiTou2JqHash = "shiTou2_jq".hashCode();
	public static final int yuQiang2JqHash = "yuQiang2_jq".hashCode();
	public static final int riShi2JqHash = "riShi2_jq".hashCode();

	public int mapId;
	public short width;
	public short height;
	public short tileW;
	public short tileH;
	public short originX;
	public short originY;
	public short[] tileIndices;

	public void read(DataInputStream dis) throws IOException {
		mapId = dis.readInt();

		width = dis.readShort();
		height = dis.readShort();
		tileW = dis.readShort();
		tileH = dis.readShort();

		// originX is stored one lower than in the stream, while originY is kept as read.
		originX = (short) (dis.readShort() - 1);
		originY = dis.readShort();

		short count = dis.readShort();

		tileIndices = new short[count];
		for (int i = 0; i < count; i++) {
			// Each value v becomes v - 1 + tileH - 1. Example: 5 with tileH 16 gives 19. The short
			// casts wrap results beyond the short range.
			tileIndices[i] = (short) (dis.readShort() - 1);
			tileIndices[i] = (short) (tileIndices[i] + tileH - 1);
		}
	}
}
