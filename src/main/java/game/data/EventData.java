/*
 * Holds an event record read as an int id, a modified-UTF-8 label and an int amount, with
 * String.hashCode values of fixed names precomputed so callers can match int keys without
 * comparing strings.
 */
package game.data;

import java.io.DataInputStream;

public class EventData {
	public static final int panEnXiaoHash = "panEnXiao".hashCode();
	public static final int panEnFaDaiHash = "panEnFaDai".hashCode();
	public static final int panEnChiJingHash = "panEnChiJing".hashCode();

	public static final int eMoPanEnHash = "eMoPanEn".hashCode();

	public static final int hadesHash = "hades".hashCode();
	public static final int cloakHadesHash = "cloakHades".hashCode();
	public static final int zeusHash = "zeus".hashCode();

	public int eventId;
	public String label;
	public int amount;

	public void read(DataInputStream dis) throws Exception {
		eventId = dis.readInt();
		label = dis.readUTF();
		amount = dis.readInt();
	}
}
