/*
 * Cannon level object that reads a power byte and an angle short after the base data. onReset
 * places it, enters the shooting state passing power to setDirs, sets its box from the link frame,
 * and caches the sprite's box 1 and anchor 0. paintDebug outlines the cached box on top of the
 * base debug drawing.
 */
package game.level;

import app.sprite.Point2;
import app.sprite.Rect;

import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/// <summary>
/// Cannon object. Reads a power and an angle value and draws its shot area in red as an overlay.
/// </summary>
public class Cannon extends PathWalker2
{
	private byte power;
	private short angle;
	private Rect shotRect;
	private Point2 shotPos;

	public Cannon()
	{
		mode = 33;
		phase = 3;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);

		this.power = dis.readByte();
		this.angle = dis.readShort();
	}

	public void onReset()
	{
		moveByAnchor(36);
		moveToCursor();
		setDirs(STATE_SHOOTING, power);
		setBoxFromFrame(linkIndex);
		this.shotRect = this.sprite.getBox(1);
		this.shotPos = this.sprite.getAnchor(0);
	}

	protected void onStep(byte state, byte face)
	{
		switch (state)
		{
		case STATE_SHOOTING:
			this.sprite.setCurrentIndex(frameOf(0));
			break;
		}
	}

	public void paintDebug(Graphics g)
	{
		super.paintDebug(g);
		g.setColor(16711680);
		Actor.map.getViewport().drawArea(g, this.shotRect);
	}

	private static final byte STATE_SHOOTING = 1;
}
