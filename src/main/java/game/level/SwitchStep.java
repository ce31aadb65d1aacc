/*
 * Level object that loops through four frames, holding each swing frame for its own delay. After
 * every update it moves the world mover to the top of its cell when their boxes overlap.
 */
package game.level;

import app.sprite.Rect;

import game.GameData;
import game.actor.Mover;

import java.io.DataInputStream;

// Switch object. Cycles through four states and aligns an overlapping mover with its hit box.
public class SwitchStep extends PathWalker2
{
	private short delayA;
	private short delayB;

	public SwitchStep()
	{
		mode = 47;
		phase = 3;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);
		this.delayA = dis.readShort();
		this.delayB = dis.readShort();
	}

	public void onReset()
	{
		moveByAnchor(36);
		moveToCursor();
		// Reset always restarts the cycle at state 1.
		setMoveDir(STATE_SWING_DOWN);
		setBoxFromFrame(-1);
	}

	/**
	 * The cycle is 1, 2, 3, 4, then back to 1. Swing states wait through tickPauseAndSet, and
	 * settled states jump straight on.
	 */
	protected void afterUpdate()
	{
		switch (getMoveDir())
		{
		case STATE_SWING_DOWN:
			tickPauseAndSet(STATE_SWING_DOWN_SETTLED);
			break;
		case STATE_SWING_DOWN_SETTLED:
			setMoveDirIfLast(STATE_SWING_UP);
			break;
		case STATE_SWING_UP:
			tickPauseAndSet(STATE_SWING_UP_SETTLED);
			break;
		case STATE_SWING_UP_SETTLED:
			setMoveDirIfLast(STATE_SWING_DOWN);
			break;
		}
		// Runs in every state, after the state step.
		checkCollision(GameData.getInstance().world);
	}

	private void checkCollision(Mover mover)
	{
		Rect r = getCell();
		if (mover.getBounds().intersects(r))
		{
			// The mover's y is set to the cell's top edge; the mover is left alone when the boxes
			// do not overlap.
			mover.setGridYIfChanged(r.y);
		}
	}

	protected void onStep(byte state, byte face)
	{
		switch (state)
		{
		case STATE_SWING_DOWN:
			this.sprite.setCurrentIndex(frameOf(0));
			// Swing states load the pause counter, state 1 with delayA and state 3 with delayB;
			// settled states leave it unchanged.
			setPauseCounter(this.delayA);
			break;
		case STATE_SWING_DOWN_SETTLED:
			this.sprite.setCurrentIndex(frameOf(1));
			break;
		case STATE_SWING_UP:
			this.sprite.setCurrentIndex(frameOf(2));
			setPauseCounter(this.delayB);
			break;
		case STATE_SWING_UP_SETTLED:
			this.sprite.setCurrentIndex(frameOf(3));
			break;
		}
	}

	private static final byte STATE_SWING_DOWN = 1;
	private static final byte STATE_SWING_DOWN_SETTLED = 2;
	private static final byte STATE_SWING_UP = 3;
	private static final byte STATE_SWING_UP_SETTLED = 4;
}
