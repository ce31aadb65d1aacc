package game.level;

import java.io.DataInputStream;

/// <summary>
/// Pause marker. Timed action configured by two delay values.
/// </summary>
public class Pause extends TimedAction
{
	private short delayX;
	private short delayY;

	public Pause()
	{
		mode = 2;
		phase = 2;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);
		this.delayX = dis.readShort();
		this.delayY = dis.readShort();
	}

	public void onReset()
	{
		moveByAnchor(36);
		// The two loaded delays drive a ping-pong play. Positioning and the base timed-action
		// reset follow it.
		playPingPong(this.delayX, this.delayY, (short) 0);
		moveToCursor();
		super.onReset();
	}
}
