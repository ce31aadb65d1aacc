/*
 * Loads a trigger definition with read, then fires it with trigger, which spawns the listed actors
 * near a chosen position and passes the event id to the world. Only the triggered flag is saved
 * and restored, through write and readState, so those two pair with a definition already loaded by
 * read. trigger needs read first, since location is only allocated there.
 */
package game.data;

import game.GameData;
import game.GameDataManager;
import game.actor.Actor;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TriggerData {
	// 引用的事迹ID
	private short triggerId;
	private short eventId;

	// 重复处置, 记载状态
	private boolean repeatable;
	private boolean triggered;
	private int[] actorIds;
	private short[] actorCounts;
	private int[][] conditions;
	private int[] location;

	public TriggerData() {
		triggered = false;
	}

	public int[][] getConditions() {
		return conditions;
	}

	public boolean isTriggered() {
		return triggered;
	}

	public int getTriggerId() {
		return triggerId;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public void trigger() {
		// A non-repeatable trigger fires once; a repeatable one fires on every call, and both mark
		// themselves triggered.
		if (repeatable || !triggered) {
			triggered = true;

			spawnActors();

			applyState();

			// The refresh test is >= 0 while spawnActors tests > 0, so a location of 0 spawns at
			// the world position and still refreshes.
			if (location[0] >= 0) {
				GameData.getInstance().world.refresh();
			}
		}
	}

	private void spawnActors() {
		int x;
		int y;

		if (location[0] > 0) {
			Actor target = GameData.getInstance().getActor(
					location[0], location[1], location[2]);

			x = target.getGridX();
			y = target.getY();
		} else {
			Actor host = GameData.getInstance().world;

			x = host.getGridX();
			y = host.getY();
		}

		for (int i = 0; i < actorIds.length; i++) {
			// Each actor id is added actorCounts[i] times, each with fresh parameters rolled
			// around (x, y).
			for (int j = 0; j < actorCounts[i]; j++) {
				int[] params = GameDataManager
						.getInstance().rollDropParams(
								x, y, 2);

				GameDataManager.getInstance().addEntry(
						actorIds[i],
						params[0], params[1], (byte) params[2],
						params[3], params[4],
						false, true);
			}
		}
	}

	private void applyState() {
		GameData.getInstance().world.applyEvent(
				eventId, repeatable);
	}

	public void read(DataInputStream dis) throws Exception {
		triggerId = dis.readShort();
		eventId = dis.readShort();
		repeatable = dis.readBoolean();

		short count = dis.readShort();
		actorIds = new int[count];
		actorCounts = new short[count];

		for (int i = 0; i < count; i++) {
			actorIds[i] = dis.readShort();
			actorCounts[i] = dis.readShort();
		}

		short n = dis.readShort();
		// Each condition is five shorts widened to int; getConditions hands out this array itself.
		conditions = new int[n][5];

		for (int i = 0; i < n; i++) {
			conditions[i][0] = dis.readShort();
			conditions[i][1] = dis.readShort();
			conditions[i][2] = dis.readShort();
			conditions[i][3] = dis.readShort();
			conditions[i][4] = dis.readShort();
		}

		location = new int[3];
		location[0] = dis.readShort();
		location[1] = dis.readShort();
		location[2] = dis.readShort();
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.writeBoolean(triggered);
	}

	public void readState(DataInputStream dis) throws Exception {
		triggered = dis.readBoolean();
	}
}
