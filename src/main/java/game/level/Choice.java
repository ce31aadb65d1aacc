/*
 * Switch object that runs one of two small state cycles, picked by the vertical flag. A horizontal
 * switch goes from on to activated when tryAdvance succeeds, and back to on once the activated
 * animation ends. A vertical one goes on, activated, then falling after that animation; from
 * falling, another successful tryAdvance leads to state 4 and then back to on. onStep shows frames
 * 0 to 3 for states 1 to 4.
 */
package game.level;

import game.GameFlow;
import game.LevelData;

import java.io.DataInputStream;

// Two- or four-state switch. Advances when a level flag or a game flag is set.
public class Choice extends PathWalker2
{
	private boolean vertical;
	private short startMode;
	private short valueA;
	private short valueB;

	public Choice()
	{
		mode = 13;
		phase = 0;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);
		this.vertical = dis.readBoolean();
		this.startMode = dis.readShort();
		this.valueA = dis.readShort();
		this.valueB = dis.readShort();
	}

	public void onReset()
	{
		moveByAnchor(20);
		moveToCursor();
		if (this.vertical)
		{
			// A vertical switch starts on only when startMode is 1, otherwise falling; a horizontal
			// one always starts on.
			setMoveDir((this.startMode == 1) ? STATE_ON : STATE_FALLING);
		}
		else
		{
			setMoveDir(STATE_ON);
		}
		setBoxFromFrame(linkIndex);
	}

	protected void onStep(byte state, byte face)
	{
		if (this.vertical)
		{
			onVerticalStep(state, face);
		}
		else
		{
			onHorizontalStep(state, face);
		}
	}

	/**
	 * Succeeds only in a state that accepts input, and only when either the level flag valueB or
	 * the page check for valueA holds. Both checks run before either result is used, so playPage
	 * is called even when the level flag alone would pass.
	 */
	public boolean tryAdvance()
	{
		boolean valid = false;
		if (matchesMode())
		{
			boolean levelFlag = LevelData.getInstance().hasFlag(this.valueB);
			boolean gameFlag = GameFlow.getInstance().playPage(this.valueA, (byte) 3);
			if (levelFlag || gameFlag) valid = true;
		}
		if (valid)
		{
			if (this.vertical)
			{
				advanceVertical();
			}
			else
			{
				advanceHorizontal();
			}
		}
		return valid;
	}

	protected void afterUpdate()
	{
		if (this.vertical)
		{
			stepVertical();
		}
		else
		{
			stepHorizontal();
		}
	}

	private boolean matchesMode()
	{
		byte state = getMoveDir();
		boolean valid = false;

		if (this.vertical)
		{
			if (state == STATE_ON) valid = true;
			if (state == STATE_FALLING) valid = true;
		}
		else
		{
			if (state == STATE_ON) valid = true;
		}
		return valid;
	}

	private void onHorizontalStep(byte state, byte face)
	{
		switch (state)
		{
		case STATE_ON:
			this.sprite.setCurrentIndex(frameOf(0));
			break;

		case STATE_ACTIVATED:
			this.sprite.setCurrentIndex(frameOf(1));
			break;
		}
	}

	private void stepHorizontal()
	{
		switch (getMoveDir())
		{
		case STATE_ACTIVATED:
			setMoveDirIfLast(STATE_ON);
			break;
		}
	}

	private void advanceHorizontal()
	{
		if (getMoveDir() == STATE_ON)
		{
			setMoveDir(STATE_ACTIVATED);
		}
	}

	private void onVerticalStep(byte state, byte face)
	{
		switch (state)
		{
		case STATE_ON:
			this.sprite.setCurrentIndex(frameOf(0));
			break;

		case STATE_ACTIVATED:
			this.sprite.setCurrentIndex(frameOf(1));
			break;

		case STATE_FALLING:
			this.sprite.setCurrentIndex(frameOf(2));
			break;

		case STATE_FALLING_3:
			this.sprite.setCurrentIndex(frameOf(3));
			break;
		}
	}

	/**
	 * Example: a vertical switch activated from on plays frame 1, drops to falling when that
	 * animation ends, and waits there until the next successful tryAdvance. It then plays frame 3
	 * and returns to on.
	 */
	private void stepVertical()
	{
		switch (getMoveDir())
		{
		case STATE_ACTIVATED:
			setMoveDirIfLast(STATE_FALLING);
			break;

		case STATE_FALLING_3:
			setMoveDirIfLast(STATE_ON);
			break;
		}
	}

	private void advanceVertical()
	{
		byte state = getMoveDir();
		if (state == STATE_ON)
		{
			setMoveDir(STATE_ACTIVATED);
		}
		else if (state == STATE_FALLING)
		{
			setMoveDir(STATE_FALLING_3);
		}
	}

	private static final byte STATE_ON = 1;
	private static final byte STATE_ACTIVATED = 2;
	private static final byte STATE_FALLING = 3;
	private static final byte STATE_FALLING_3 = 4;
}
