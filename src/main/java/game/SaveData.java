/*
 * Holds saved progress: badge and flag arrays plus per-trigger records keyed by trigger id.
 * loadRecords fills the record table from trigger definitions. save and load then write and read
 * the badges, the flags and each record's state in that order, and load matches each state back to
 * an existing record by id. reset clears the sprites of actors named by fired, non-repeatable
 * triggers whose conditions point at the current chapter and stage.
 */
package game;

import game.actor.Actor;
import game.data.TriggerData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

final public class SaveData
{
	private static SaveData	instance;
	public boolean[]		badges	= new boolean[25];
	public boolean[]		flags	= new boolean[70];
	/**
	 * Keys are Integer trigger ids and values are TriggerData.
	 */
	private Hashtable		records;

	private SaveData()
	{
		records = new Hashtable();
	}

	public static SaveData getInstance()
	{
		if (instance == null)
		{
			instance = new SaveData();
		}
		return instance;
	}

	public void save(DataOutputStream outp) throws Exception
	{
		TriggerData data;

		// Each array is preceded by its length as a short, so load can resize to the saved length.
		outp.writeShort(badges.length);
		for (int i = 0; i < badges.length; i++)
		{
			outp.writeBoolean(badges[i]);
		}

		outp.writeShort(flags.length);
		for (int i = 0; i < flags.length; i++)
		{
			outp.writeBoolean(flags[i]);
		}

		// Save triggers state
		Enumeration elements = records.elements();
		// Hashtable order is unspecified, so each record is written with its id and load matches
		// states by id.
		outp.writeShort(records.size());
		while (elements.hasMoreElements())
		{
			data = (TriggerData) elements.nextElement();
			outp.writeShort(data.getTriggerId());
			data.write(outp);
		}
	}

	public void load(DataInputStream inp) throws Exception
	{
		int id, len, i;

		badges = new boolean[inp.readShort()];
		for (i = 0; i < badges.length; i++)
		{
			badges[i] = inp.readBoolean();
		}

		flags = new boolean[inp.readShort()];
		for (i = 0; i < flags.length; i++)
		{
			flags[i] = inp.readBoolean();
		}

		// Load triggers state
		len = inp.readShort();
		for (i = 0; i < len; i++)
		{
			id = inp.readShort();
			// The record must already exist through loadRecords; getRecord returns null for an id
			// not in the table.
			getRecord(id).readState(inp);
		}
	}

	public void loadRecords(DataInputStream inp) throws Exception
	{
		TriggerData data;
		Integer key;
		int len;

		// Load triggers
		len = inp.readShort();
		for (int i = 0; i < len; i++)
		{
			data = new TriggerData();
			data.read(inp);
			key = new Integer(data.getTriggerId());
			records.put(key, data);
		}
	}

	public TriggerData getRecord(int triggerId)
	{
		Integer key = new Integer(triggerId);
		return (TriggerData) records.get(key);
	}

	public void reset()
	{
		Enumeration values = records.elements();
		TriggerData data;
		Actor actor;
		int[][] list;
		int i;

		byte currentWorld = GameFlow.getInstance().chapter;
		byte currentScene = GameFlow.getInstance().stage;

		while (values.hasMoreElements())
		{
			data = (TriggerData) values.nextElement();
			// Triggers that have not fired, or that can repeat, are left alone.
			if (!data.isTriggered() || data.isRepeatable())
			{
				continue;
			}
			list = data.getConditions();
			i = list.length;
			while (--i >= 0)
			{
				// Each condition row holds chapter, stage and three values passed to getActor;
				// rows for other places are skipped.
				if (currentWorld != list[i][0] || currentScene != list[i][1])
				{
					continue;
				}
				actor = GameData.getInstance().getActor(list[i][2], list[i][3], list[i][4]);
				if (actor != null)
				{
					actor.clearSprite();
				}
			}
		}
	}
}
