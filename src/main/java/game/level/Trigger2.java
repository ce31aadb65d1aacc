package game.level;

import app.board.InventoryScreen;

import game.LevelData;
import game.widget.Node;

import java.io.DataInputStream;

// Trigger object. Plays its animation once activated, then hides and starts a timer.
public class Trigger2 extends PathWalker2
{
	private boolean active;
	private int duration;
	protected SlotTable target;
	protected short targetId;

	public Trigger2()
	{
		mode = 9;
		phase = 1;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);
		this.active = dis.readBoolean();
		this.duration = dis.readInt();
		this.targetId = dis.readShort();
	}

	public void onReset()
	{
		moveByAnchor(33);
		moveToCursor();
		// Starts idle in state 1, which shows frame 0.
		setMoveDir((byte) 1);
		setBoxFromFrame(linkIndex);
		this.target = LevelData.getInstance().findZoneRef(this.targetId);
	}

	protected void onStep(byte state, byte face)
	{
		switch (state)
		{
		case 1:
			this.sprite.setCurrentIndex(frameOf(0));
			break;
		case STATE_TIMED:
			this.sprite.setCurrentIndex(frameOf(1));
			break;
		}
	}

	protected void afterUpdate()
	{
		switch (getMoveDir())
		{
		case STATE_TIMED:
			// This is checked on every update in state 2. On the last animation frame the trigger
			// hides and starts a timer of the loaded duration.
			if (this.sprite.isLastFrame())
			{
				setHidden(true);
				startTimer(this.duration, 1);
			}
			break;
		}
	}

	public void onActivate(int animIndex, boolean withLink)
	{
		setMoveDir(STATE_TIMED);
	}

	/**
	 * Refuses while busy, while hidden, or while already in state 2, so a running activation is
	 * never restarted.
	 */
	public boolean canTrigger(int[] triggeredFlags)
	{
		if (isBusy()) return false;
		if (!isVisible()) return false;
		return !isStateTwo();
	}

	public boolean isStateTwo()
	{
		return getMoveDir() == STATE_TIMED;
	}

	/**
	 * Passes when there is no target or the target is empty. Otherwise it opens the shop on the
	 * target and returns false so the caller waits.
	 */
	public boolean checkTarget()
	{
		if (this.target == null) return true;
		if (this.target.isEmpty()) return true;

		InventoryScreen.getInstance().openShop(this.target);
		return false;
	}

	/**
	 * A hidden trigger never blocks finishing. A visible one finishes only if the loaded active
	 * flag is set.
	 */
	public boolean canFinish()
	{
		if (!this.visible) return true;
		return this.active;
	}

	public void handleEvent(Node record)
	{
		// Only record type 305 is handled; other types are ignored here and give false in
		// tryHandleEvent.
		switch (record.type)
		{
		case 305:
			handleRecord(record);
			break;
		}
	}

	public boolean tryHandleEvent(Node record)
	{
		boolean handled = false;
		switch (record.type)
		{
		case 305:
			handled = checkRecord(record);
			break;
		}
		return handled;
	}

	private static final byte STATE_TIMED = 2;

	/**
	 * A hidden trigger counts its timer down even though update skips it, and shows again in
	 * the timer's state when it runs out. A timer of 0 or less leaves it hidden.
	 */
	public void update()
	{
		if (isHidden() && isBusy() && --this.timer <= 0)
		{
			setMoveDir(this.timerState);
			setHidden(false);
		}
		super.update();
	}

	private void startTimer(int ticks, int state)
	{
		this.timer = ticks;
		this.timerState = (byte) state;
	}

	public boolean isBusy()
	{
		return this.timer > 0;
	}

	// Node 305 activates the trigger; it is done once the trigger has played out and hidden.
	private void handleRecord(Node record)
	{
		setMoveDir(STATE_TIMED);
	}

	private boolean checkRecord(Node record)
	{
		return isHidden();
	}

	private int timer;
	private byte timerState;
}
