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

	public int id;
	public short damageBonus;
	public short imageId;
	public short frameSetId;
	public short animationBase;
	public short spriteId;
	public short originY;
	public short[] animations;

	public void read(DataInputStream dis) throws IOException {
		id = dis.readInt();

		damageBonus = dis.readShort();
		imageId = dis.readShort();
		frameSetId = dis.readShort();
		animationBase = dis.readShort();

		// spriteId is stored one lower than in the stream, while originY is kept as read.
		spriteId = (short) (dis.readShort() - 1);
		originY = dis.readShort();

		short count = dis.readShort();

		animations = new short[count];
		for (int i = 0; i < count; i++) {
			// Each value v becomes v - 1 + animationBase - 1. Example: 5 with animationBase 16 gives
			// 19. The short casts wrap results beyond the short range.
			animations[i] = (short) (dis.readShort() - 1);
			animations[i] = (short) (animations[i] + animationBase - 1);
		}
	}
}
