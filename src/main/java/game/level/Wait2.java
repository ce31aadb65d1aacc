package game.level;

import java.io.DataInputStream;

/// <summary>
/// Wait event marker. Timed action with no extra data.
/// </summary>
public class Wait2 extends TimedAction
{
	public Wait2()
	{
		mode = 1;
		phase = 1;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);
	}

	public void onReset()
	{
		// Positioning happens before the base timed-action reset. Unlike Pause, no ping-pong is
		// set up.
		moveByAnchor(36);
		moveToCursor();
		super.onReset();
	}
}
