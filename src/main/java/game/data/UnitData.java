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
	public short attack;
	public boolean canHeal;
	public boolean isBoss;
	public boolean isHidden;
	public short speed;
	public short mana;
	public short armor;
	public short magicResist;
	public short critChance;
	public short dodge;
	public short accuracy;
	public short luck;
	public short moveRange;
	public short attackRange;
	public short exp;
	public short gold;
	public short itemDrop;
	public int extraFlags;
	public short scale;
	public int[] skillIds;

	public boolean isSummon;
	public boolean isFlying;

	public UnitData() {
	}

	/**
	 * Fields follow stream order, not declaration order: isSummon and isFlying come after attack,
	 * and the skills sit between gold and itemDrop.
	 */
	public void read(DataInputStream dis) throws IOException {
		level = dis.readShort();
		int templateId = dis.readInt();
		// Only the looked-up template is kept, not its id.
		template = GameData.getInstance().findItem(templateId);
		isElite = dis.readBoolean();
		hp = dis.readShort();
		canFly = dis.readBoolean();
		canSwim = dis.readBoolean();
		attack = dis.readShort();
		isSummon = dis.readBoolean();
		isFlying = dis.readBoolean();
		canHeal = dis.readBoolean();
		isBoss = dis.readBoolean();
		isHidden = dis.readBoolean();
		speed = dis.readShort();
		mana = dis.readShort();
		armor = dis.readShort();
		magicResist = dis.readShort();
		critChance = dis.readShort();
		dodge = dis.readShort();
		accuracy = dis.readShort();
		luck = dis.readShort();
		moveRange = dis.readShort();
		attackRange = dis.readShort();
		exp = dis.readShort();
		gold = dis.readShort();

		readSkills(dis);

		itemDrop = dis.readShort();
		extraFlags = dis.readInt();
		scale = dis.readShort();
		// This skipped short keeps the stream aligned.
		dis.readShort();
		// Scales in place by 16, so 3 becomes 48. Stored values above 2047 wrap because the result
		// is narrowed back to short.
		scale *= 16;
	}

	private void readSkills(DataInputStream dis) throws IOException {
		// The skill count is a full int, and a negative count throws NegativeArraySizeException.
		int skillCount = dis.readInt();
		skillIds = new int[skillCount];
		for (int i = 0; i < skillCount; i++) {
			skillIds[i] = dis.readInt();
		}
	}
}
