package game.level;

import java.io.DataInputStream;

/// <summary>
/// Pause marker. Timed action configured by a delay and a move speed.
/// </summary>
public class Pause extends TimedAction
{
	private short delay;
	private short moveSpeed;

	public Pause()
	{
		mode = 2;
		phase = 2;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);
		this.delay = dis.readShort();
		this.moveSpeed = dis.readShort();
	}

	public void onReset()
	{
		moveByAnchor(36);
		// The loaded delay and move speed drive a ping-pong play. Positioning and the base
		// timed-action reset follow it.
		playPingPong(this.delay, this.moveSpeed, (short) 0);
		moveToCursor();
		super.onReset();
	}
}
