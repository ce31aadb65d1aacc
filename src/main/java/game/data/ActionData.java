/*
 * Holds one action record read field by field from a binary stream, with yes/no checks keyed on
 * its type and code. read must run before the getters, since they index the values array it fills.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 动作数据
 */
public class ActionData {
	/**
	 * 动作数据Code
	 */
	public int code;
	
	/**
	 * 动作数据名称
	 */
	public String name;
	
	/**
	 * 动作数据类型
	 */
	public short type;
		
	public short level;
	
	public short index;
	
	/**
	 * The item's sprite.
	 */
	public short spriteId;
	
	public boolean loop;
	
	/**
	 * The most items one cell holds.
	 */
	public short maxStack;
	
	/**
	 * 临时变量名
	 */
	public String[] names;
	
	/**
	 * 临时变量值
	 */
	public int[] values;
	
	/**
	 * 关联动作
	 */
	public short[] links;

	public void read(DataInputStream in) throws IOException {
		code = in.readInt();
		name = in.readUTF();
		type = in.readShort();
		level = in.readShort();
		// Stored one-based in the stream; a stored 0 becomes -1.
		index = (short) (in.readShort() - 1);
		spriteId = (short) (in.readShort() - 1);
		loop = in.readBoolean();
		maxStack = in.readShort();
		
		// Each of the three lists has its own signed short length; a negative one makes the
		// allocation throw.
		short length = in.readShort();
		
		names = new String[length];
		
		for (int i = 0; i < length; i++) {
			names[i] = in.readUTF();
		}
		
		length = in.readShort();
		
		values = new int[length];
		
		for (int i = 0; i < length; i++) {
			values[i] = in.readInt();
		}
		
		length = in.readShort();
		
		links = new short[length];
		
		for (int i = 0; i < length; i++) {
			links[i] = in.readShort();
		}
	}
	
	/**
	 * All three getters return the first value and throw when the record has none.
	 */
	public int getValue() {
		return values[0];
	}
	
	public int getValueAlt() {
		return values[0];
	}
	
	public int getValueFallback() {
		return values[0];
	}

	public boolean canUse() {
		if (type == 13) {
			return false;
		}
		
		if (type == 2 && code == 19) {
			return false;
		}
		
		return true;
	}

	public boolean canDrop() {
		return false;
	}

	public boolean canCraft() {
		if (type == 2) {
			return false;
		}
		
		return true;
	}
	
	public boolean canMove() {
		if (type == 2) {
			return false;
		}
		
		return true;
	}
}
