/*
 * Holds the game's pickup entries and the lookup tables for text, item drops and weighted hints,
 * behind one lazily created singleton. The three read*Records methods fill the record arrays from
 * a stream, and every find*Record lookup scans those arrays, so records must be read before any
 * lookup. Drops flow from dropItems through findItemRecord and getItemValue to rollDropParams and
 * addEntry, which appends to entries. Entries read by readEntries get no sprite until
 * updateEntries binds images from cache group 12, which loadResources fills once until reset(true)
 * clears its flag.
 */
package game;

import app.sprite.GameUtils;
import game.actor.FadeEffect;
import game.actor.Pickup;
import game.data.ActionData;
import game.data.IndexTable;
import game.data.WeightedTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataManager
{

	private static GameDataManager instance;

	/**
	 * Pickups in insertion order; filled by readEntries and addEntry, emptied by reset, and
	 * scanned by updateEntries, findEntry and flushEntries.
	 */
	public Vector entries = new Vector();

	private ActionData[] textRecords;

	private IndexTable[] itemRecords;

	private WeightedTable[] hintRecords;

	/**
	 * Guards loadResources so the image groups load once; only reset(true) clears it.
	 */
	private boolean initialized;

	/**
	 * Asset ids loaded from /r18 into cache group 32; it is public and static, so changing it
	 * changes what loadResources loads.
	 */
	public static final short[] sequence =
	{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 };

	private GameDataManager()
	{
	} //end of constructor

	public static GameDataManager getInstance()
	{
		if (instance == null) {
			instance = new GameDataManager();
		}
		return instance;
	}

	public void loadResources()
	{
		if (initialized) {
			return;
		}
		ImageCache.loadPrimary("/r18", (byte) 32, sequence, (byte) 1);
		ImageCache.loadPrimary("/r18", (byte) 32, sequence, (byte) 2);
		short[] assetIds =
		{ 22, 23 };
		ImageCache.loadPrimary("/r11", (byte) 12, assetIds, (byte) 1);
		ImageCache.loadPrimary("/r11", (byte) 12, assetIds, (byte) 2);
		initialized = true;
	}

	public void reset(boolean reloadResources)
	{
		if (reloadResources) {
			initialized = false;
		}
		// Entries are cleared on every reset, but the image flag only when asked, so the next
		// loadResources reloads images only in that case.
		entries.removeAllElements();
	}

	public int getRecordValue(int recordCode)
	{
		ActionData action = findTextRecord(recordCode);
		if (action == null)
			return -1;
		// An unknown code gives -1, so callers can tell a missing record from a real maxStack
		// value.
		return action.maxStack;
	}

	public String getText(int textId, byte language)
	{
		ActionData action = findTextRecord(textId);
		String result;
		// The language argument is not used: an unknown id gives an empty string and a known one
		// its first name.
		if (action == null)
			result = "";
		else
			result = action.names[0];
		return result;
	}

	public String getTextName(int textId)
	{
		// No null check here, so textId must exist in the loaded text records.
		return findTextRecord(textId).name;
	}

	public void readEntries(DataInputStream inputStream) throws IOException
	{
		// A short count followed by that many Pickup states; they are appended to existing entries
		// and have no sprite until updateEntries runs.
		short size = inputStream.readShort();
		for (int i = 0; i < size; i++) {
			Pickup spriteEntry = new Pickup();
			spriteEntry.readState(inputStream);
			entries.addElement(spriteEntry);
		}
	}

	public void updateEntries()
	{
		Pickup spriteEntry;

		int entriesSize = entries.size();

		for (int i = 0; i < entriesSize; i++) {

			spriteEntry = (Pickup) entries.elementAt(i);

			// A negative spriteId means no image; otherwise cache slot spriteId+1 of group 12 is
			// used, the same rule as in addEntry and createEntry.
			if (spriteEntry.data.spriteId >= 0) {
				spriteEntry.setSprite(ImageCache.getImage((byte) 12, spriteEntry.data.spriteId + 1), ImageCache.getFrame((byte) 12, spriteEntry.data.spriteId + 1));
			}

			spriteEntry.start();
		}
	}

	public Pickup addEntry(int spriteType, int posX, int posY, byte animId, int moveDir, int moveDist, boolean enableParallel, boolean enableShadow)
	{
		Pickup spriteEntry = new Pickup(spriteType);
		if (spriteEntry.data.spriteId >= 0) {
			spriteEntry.setSprite(ImageCache.getImage((byte) 12, spriteEntry.data.spriteId + 1), ImageCache.getFrame((byte) 12, spriteEntry.data.spriteId + 1));
		}
		// Spawned at the given spot, then sent moveDist along moveDir, before being tracked in
		// entries.
		spriteEntry.spawn(posX, posY, animId, enableParallel, enableShadow);
		spriteEntry.moveAlong(moveDir, moveDist);
		entries.addElement(spriteEntry);
		return spriteEntry;
	}

	public Pickup createEntry(int spriteType)
	{
		// Unlike addEntry, the pickup is neither spawned nor added to entries, so placing it is
		// left to the caller.
		Pickup spriteEntry = new Pickup(spriteType);
		if (spriteEntry.data.spriteId >= 0) {
			spriteEntry.setSprite(ImageCache.getImage((byte) 12, spriteEntry.data.spriteId + 1), ImageCache.getFrame((byte) 12, spriteEntry.data.spriteId + 1));
		}
		return spriteEntry;
	}

	public void dropItems(int skillId, int posX, int posY)
	{
		IndexTable table = findItemRecord(skillId);
		if (table != null) {
			// Each candidate is a hint id; getItemValue rolls it to an item id, where 0 means
			// nothing, and nonzero results are collected with addUnique.
			int[] candidates = table.resolve();

			Vector items = new Vector();
			int itemSpriteId;
			for (int i = 0; i < candidates.length; i++) {
				itemSpriteId = getItemValue(candidates[i]);
				if (itemSpriteId != 0) {
					GameUtils.addUnique(items, itemSpriteId);
				}
			}

			int[] itemIds = GameUtils.toIntArray(items);
			int len = itemIds.length;
			// Each drop rolls its own offset, and len decides whether drops spread sideways at
			// all.
			for (int i = 0; i < len; i++) {
				int[] dropParams = rollDropParams(posX, posY, len);
				addEntry(itemIds[i], dropParams[0], dropParams[1], (byte) dropParams[2], dropParams[3], dropParams[4], false, false);
			}

		}
	} //end of dropItems(int, int, int)

	private int getItemValue(int hintId)
	{
		// Stays 0 when the hint is unknown or the rolled index is invalid, which dropItems treats
		// as no drop.
		int result = 0;
		WeightedTable table = findHintRecord(hintId);
		if (table != null) {
			int index = table.pickWeightedIndex();
			if (table.isValidIndex(index)) {
				result = table.getValue(index);
			}
		}
		return result;
	} //end of getItemValue(int)

	public int[] rollDropParams(int posX, int posY, int len)
	{
		int GAME_DROP_POS_OFFSET_RANGE = 10; // -5 to 5
		int moveDir;
		int moveDist;

		moveDist = GameUtils.randomInRange(4, 9);

		// a single drop falls straight, several are spread sideways
		int dice = (len>1)?GameUtils.randomBelow(GAME_DROP_POS_OFFSET_RANGE+1)-(GAME_DROP_POS_OFFSET_RANGE/2):0;

		int moveX = dice;
		int moveY = moveDist;
		// A negative sideways roll picks direction 3, otherwise 4, keeping the magnitude; e.g.
		// dice -2 gives direction 3 with x 2, and a single drop (dice 0) gives direction 4 with x
		// 0.
		moveDir = (moveX<0)?3:4;
		moveX = Math.abs(moveX);
		moveY = Math.abs(moveY);

		// dropItems reads indices 0 to 4 positionally into addEntry; the two trailing zeros are
		// not read there.
		return new int[] {posX, posY, moveDir, moveX, moveY, 0, 0};
	}

	/**
	 * Matches on the entry's id and returns the first hit, or null.
	 */
	public Pickup findEntry(int id)
	{
		int size = entries.size();

		for (int i = 0; i < size; i++) {

			Pickup entry = (Pickup) entries.elementAt(i);

			if (entry.getId() == id) {
				return entry;
			}
		}
		return null;
	}

	public WeightedTable findHintRecord(int hintId)
	{
		// Linear scan returning the first record with a matching id, or null; findItemRecord and
		// findTextRecord work the same way, and each needs its read method to have run first.
		int size = hintRecords.length;
		WeightedTable hintData = null;
		for (int i = 0; i < size; i++) {
			if (hintRecords[i].id == hintId) {
				hintData = hintRecords[i];
				break;
			}
		}
		return hintData;
	}

	public IndexTable findItemRecord(int pickupId)
	{
		int length = itemRecords.length;
		IndexTable itemData = null;
		for (int i = 0; i < length; i++) {
			if (itemRecords[i].id == pickupId) {
				itemData = itemRecords[i];
				break;
			}
		}
		return itemData;
	}

	public ActionData findTextRecord(int code)
	{
		int size = textRecords.length;
		ActionData textData = null;
		for (int f = 0; f < size; f++) {
			if (textRecords[f].code == code) {
				textData = textRecords[f];
				break;
			}
		}
		return textData;
	}

	public void readTextRecords(DataInputStream record) throws IOException
	{
		short size = record.readShort();
		// Replaces the previous array rather than appending, so reading again discards earlier
		// records; the hint and item readers do the same.
		textRecords = new ActionData[size];
		for (int i = 0; i < size; i++) {
			textRecords[i] = new ActionData();
			textRecords[i].read(record);
		}
	}

	public void readHintRecords(DataInputStream record) throws IOException
	{
		short size = record.readShort();
		hintRecords = new WeightedTable[size];
		for (int i = 0; i < size; i++) {
			hintRecords[i] = new WeightedTable();
			hintRecords[i].read(record);
		}
	}

	public void readItemRecords(DataInputStream record) throws IOException
	{
		short size = record.readShort();
		itemRecords = new IndexTable[size];
		for (int i = 0; i < size; i++) {
			itemRecords[i] = new IndexTable();
			itemRecords[i].read(record);
		}
	}

	/**
	 * Entries are not removed here. Each hidden entry, or one whose sprite is inactive, spawns a
	 * type-6 effect at its spot that carries the same id.
	 */
	public void flushEntries()
	{
		Pickup entry;
		FadeEffect flush;

		for (int i = 0; i < entries.size(); i++) {
			entry = (Pickup) entries.elementAt(i);
			if (!entry.isVisible() || !entry.sprite.isVisible()) {
				flush = Scene.getInstance().createObject((byte) 6, entry.getFaceDir(), entry.getGridX(), entry.getY());
				flush.setId(entry.getId());
				flush.setTimer(-1);
			}
		}
	}
}
