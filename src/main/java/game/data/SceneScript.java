package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class SceneScript {

	/**
	 * String.hashCode is fixed by the Java language spec, so these values are the same on every
	 * run. Distinct names can still share a hash.
	 */
	public static final int zhongXingYueYuFanHash = "zhongXingYueYuFan".hashCode();
	public static final int banRenMaShaoBingHash = "banRenMaShaoBing".hashCode();
	public static final int yingShenNvYaoHash = "yingShenNvYao".hashCode();
	public static final int senLinYeRenHash = "senLinYeRen".hashCode();
	public static final int juShiKuiLeiHash = "juShiKuiLei".hashCode();
	public static final int renYuChiHouHash = "renYuChiHou".hashCode();
	public static final int renYuDouShiHash = "renYuDouShi".hashCode();
	public static final int shenHaiJuShouHash = "shenHaiJuShou".hashCode();
	public static final int shenNvHash = "shenNv".hashCode();
	public static final int jiJuXieHash = "jiJuXie".hashCode();
	public static final int yingShenNvWangHash = "yingShenNvWang".hashCode();
	public static final int duYanJuRenHash = "duYanJuRen".hashCode();
	
	/**
	 * The template's id.
	 */
	public int id;

	/**
	 * The behaviour kind, 1 to 3.
	 */
	public short kind;

	/**
	 * The id of the sheet image.
	 */
	public short imageId;

	/**
	 * The id of the sprite set.
	 */
	public short spriteSetId;

	/**
	 * The sprite in the set.
	 */
	public short spriteId;

	/**
	 * The animation for each action.
	 */
	public short[] animations;

	/**
	 * The frame on which a strike lands.
	 */
	public short strikeFrame;

	public short strikeKnockback;

	public short shotFrame;
	
	public short shotOffsetX;
	public short shotOffsetY;
	public short jumpCount;
	public short knockbackThreshold;
	public short maxSteps;
	public short loopMode;
	
	
	/**
	 * Fields are read in stream order. Every index here is stored 1-based and shifted to 0-based,
	 * so a stored 0 becomes -1.
	 */
	public void read(DataInputStream in) throws IOException {
		id = in.readInt();
		kind = in.readShort();
		imageId = in.readShort();
		spriteSetId = in.readShort();
		spriteId = (short) (in.readShort()-1);
		short animationCount = in.readShort();
		// animationCount is signed. Zero gives an empty list; a negative count makes this allocation
		// throw.
		animations = new short[animationCount];
		for (int i = 0; i < animationCount; i++) {
			animations[i] = (short) (in.readShort() - 1);
		}
		
		strikeFrame = (short) (in.readShort()-1);
		strikeKnockback = in.readShort();
		
		shotFrame = (short) (in.readShort()-1);
		shotOffsetX = in.readShort();
		shotOffsetY = in.readShort();
		jumpCount = in.readShort();
		knockbackThreshold = in.readShort();
		maxSteps = in.readShort();
		loopMode = in.readShort();
	}
}
