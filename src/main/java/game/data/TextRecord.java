/*
 * Reads a text record: a short id widened to int, then name and description as modified UTF-8.
 */
package game.data;

import java.io.DataInputStream;

public class TextRecord {
	public int id;
	public String name;
	public String description;

	public void read(DataInputStream dis) throws Exception {
		id = dis.readShort();
		name = dis.readUTF();
		description = dis.readUTF();
	}
}
