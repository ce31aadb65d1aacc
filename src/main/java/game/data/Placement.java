package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class Placement {

	/**
	 * 摆放样式
	 */
	public byte style;

	/**
	 * How long the buff lasts.
	 */
	public int duration;
	
	/**
	 * The buff's value.
	 */
	public int value;
	
	/**
	 * 附加 层级
	 */
	public int layer;
	
	public void read(DataInputStream in) throws IOException {
		style = in.readByte();
		duration = in.readShort();
		value = in.readShort();
		// The byte is read signed, so layer ranges -128 to 127.
		layer = in.readByte();
	}
}
