package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class Placement {

	/**
	 * 摆放样式
	 */
	public byte style;

	/**
	 * 摆放位置
	 */
	public int posX;
	
	/**
	 * 摆放位置
	 */
	public int posY;
	
	/**
	 * 附加 层级
	 */
	public int layer;
	
	public void read(DataInputStream in) throws IOException {
		style = (byte) in.readByte();
		posX = (int)in.readShort();
		posY = (int)in.readShort();
		// The byte cast keeps the sign, so layer ranges -128 to 127.
		layer = (byte) in.readByte();
	}
}
