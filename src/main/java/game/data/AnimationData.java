/*
 * Reads one animation record from a DataInputStream in fixed field order: a header, count short
 * indices, a fixed group value, then pointCount tile coordinate pairs.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public class AnimationData {
	public short version;
	public byte flags;
	public byte mode;

	public short count;
	public short[] indices;

	public short fixedGroup;
	public short pointCount;

	public short[] pointTileXs;
	public short[] pointTileYs;

	public void read(DataInputStream dis) throws IOException {
		this.version = dis.readShort();
		this.flags = dis.readByte();
		// Discards a short between flags and mode; every later field depends on this read staying
		// in place.
		dis.readShort();
		this.mode = dis.readByte();
		dis.readByte();
		this.count = dis.readShort();

		this.indices = new short[count];
		for (int i = 0; i < count; i++) {
			indices[i] = dis.readShort();
		}

		fixedGroup = dis.readShort();
		pointCount = dis.readShort();

		this.pointTileXs = new short[pointCount];
		this.pointTileYs = new short[pointCount];

		for (int i = 0; i < pointCount; i++) {
			pointTileXs[i] = dis.readShort();
			pointTileYs[i] = dis.readShort();
			// Each point ends with a byte that is read and dropped.
			dis.readByte();
		}
	}
}
