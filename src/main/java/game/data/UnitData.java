/*
 * Reads one unit's stats from a stream in a fixed order and resolves its template through GameData
 * during the read. GameData must already be able to answer findEnemyType when read runs, and the
 * skill list is read by readSkills midway through the record.
 */
package game.data;

import game.GameData;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 单位统计数据
 */
public class UnitData {
	public short level;
	public SceneScript template;
	public boolean isElite;
	public short hp;
	public boolean canFly;
	public boolean canSwim;
	public short stunTicks;
	public boolean canHeal;
	public boolean isBoss;
	public boolean isHidden;
	public short speed;
	public short patrolStep;
	public short armor;
	public short selfReachLeft;
	public short selfReachRight;
	public short reachUp;
	public short reachDown;
	public short ballReach;
	public short cureDelay;
	public short strikeDamage;
	public short enemyReach;
	public short shotDelay;
	public short itemDrop;
	public int dropTableId;
	public short patrolReach;
	public int[] skillIds;

	public boolean isSummon;
	public boolean isFlying;

	public UnitData() {
	}

	/**
	 * Fields follow stream order, not declaration order: isSummon and isFlying come after stunTicks,
	 * and the skills sit between shotDelay and itemDrop.
	 */
	public void read(DataInputStream dis) throws IOException {
		level = dis.readShort();
		int templateId = dis.readInt();
		// The int id is not kept; only the looked-up template is stored.
		template = GameData.getInstance().findEnemyType(templateId);
		isElite = dis.readBoolean();
		hp = dis.readShort();
		canFly = dis.readBoolean();
		canSwim = dis.readBoolean();
		stunTicks = dis.readShort();
		isSummon = dis.readBoolean();
		isFlying = dis.readBoolean();
		canHeal = dis.readBoolean();
		isBoss = dis.readBoolean();
		isHidden = dis.readBoolean();
		speed = dis.readShort();
		patrolStep = dis.readShort();
		armor = dis.readShort();
		selfReachLeft = dis.readShort();
		selfReachRight = dis.readShort();
		reachUp = dis.readShort();
		reachDown = dis.readShort();
		ballReach = dis.readShort();
		cureDelay = dis.readShort();
		strikeDamage = dis.readShort();
		enemyReach = dis.readShort();
		shotDelay = dis.readShort();

		readSkills(dis);

		itemDrop = dis.readShort();
		dropTableId = dis.readInt();
		patrolReach = dis.readShort();
		// The stream holds a short here that is read and dropped.
		dis.readShort();
		// patrolReach is stored multiplied by 16, e.g. 3 becomes 48; the compound assignment wraps
		// back into short range for read values above 2047.
		patrolReach *= 16;
	}

	private void readSkills(DataInputStream dis) throws IOException {
		// The skill count is an int, unlike the short counts elsewhere in this record; a negative
		// count throws NegativeArraySizeException.
		int skillCount = dis.readInt();
		skillIds = new int[skillCount];
		for (int i = 0; i < skillCount; i++) {
			skillIds[i] = dis.readInt();
		}
	}
}
