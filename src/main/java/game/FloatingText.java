/*
 * Shows short-lived rising labels, either a text message or a damage number, from a pool of five
 * reused instances. initPool fills the pool and must run before the other static methods, since
 * they index slots 0 to 4 directly. spawn claims a slot and fills it, updateAll moves each live
 * label up 2 units per tick and frees it after 10 ticks, and paintAll maps its world position
 * through the scroll panel's viewport and draws it. A label spawned at y 100 is at 98 after one
 * tick and is freed on reaching 80.
 */
package game;

import app.graphics.Viewport;
import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.TileSet;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

public class FloatingText
{
	/**
	 * Replaced by initPool; until then it is empty.
	 */
	private static Vector	pool	= new Vector();
	private int				value;
	private int				posX, posY;
	private short			lifeTicks;
	private boolean			free	= true;
	private int[]			digits;
	private byte			kind;
	private String			text;
	private int				color;
	private final static byte ACTOR_DAMAGE = 1;
	private final static byte MESSAGE = 2;
	private final static int MAX_COUNT = 5;

	public static void initPool()
	{
		pool = new Vector(MAX_COUNT);
		FloatingText fx;

		for (int i = 0; i < MAX_COUNT; i++)
		{
			fx = new FloatingText();
			pool.addElement(fx);
		}
	}

	public static void spawn(String text, int posX, int posY, int color)
	{
		FloatingText fx = findFree();
		if (fx != null)
		{
			fx.init(text, posX, posY, color);
		}
	}

	/**
	 * A damage number at (posX, posY); a critical one is drawn in red when no digit tiles are set.
	 */
	public static void spawn(int amount, int posX, int posY, boolean critical)
	{
		FloatingText fx = findFree();
		// init sets kind to MESSAGE and the life counter, so kind has to be overwritten after this
		// call.
		fx.init(null, posX, posY, critical ? 0xFF0000 : 0xFFFFFF);
		fx.kind = ACTOR_DAMAGE;
		fx.value = amount;
		// Digit indices for the tile set are computed once here rather than on every paint.
		fx.digits = GameUtils.digitsOf(amount);
	}

	/**
	 * Returns the first free slot; when all five are in use it returns the last slot instead of
	 * null, so both spawn overloads then overwrite that slot.
	 */
	private static FloatingText findFree()
	{
		FloatingText result = null;

		for (int i = 0; i < MAX_COUNT; i++)
		{
			result = (FloatingText) pool.elementAt(i);
			if (result.free)
			{
				return result;
			}
		}
		return result;
	}

	public static void updateAll()
	{
		for (int i = 0; i < MAX_COUNT; i++)
		{
			FloatingText it = (FloatingText) pool.elementAt(i);
			if (!it.free)
			{
				it.tick();
			}
		}
	}

	public static void paintAll(Graphics g, TileSet tiles)
	{
		for (int i = 0; i < MAX_COUNT; i++)
		{
			FloatingText it = (FloatingText) pool.elementAt(i);
			if (!it.free)
			{
				it.paint(g, tiles);
			}
		}
	}

	private FloatingText()
	{
	}

	public void init(String text, int x, int y, int color)
	{
		kind = MESSAGE;
		this.text = text;
		this.color = color;
		this.posX = x;
		this.posY = y;
		free = false;
		lifeTicks = 10;
	}

	private void tick()
	{
		if (free)
		{
			return;
		}

		// Moves up in world coordinates; lifeTicks counts down from the 10 set by init.
		this.posY -= 2;
		lifeTicks--;
		if (lifeTicks <= 0)
		{
			free = true;
		}
	}

	private void paint(Graphics g, TileSet tiles)
	{
		if (free)
		{
			return;
		}
		switch (kind)
		{
			case ACTOR_DAMAGE:
				paintValue(g, tiles);
				break;
			case MESSAGE:
				paintText(g);
				break;
		}
	}

	private void paintText(Graphics g)
	{
		Viewport viewport = GameFlow.getInstance().scrollPanel.getViewport();
		int sx = viewport.toScreenX(posX);
		int sy = viewport.toScreenY(posY);

		GraphicsUtil.drawOutlinedString(g, text, sx, sy, color, 0, Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(color);
	}

	private void paintValue(Graphics g, TileSet tiles)
	{
		Viewport viewport = GameFlow.getInstance().scrollPanel.getViewport();
		int sx = viewport.toScreenX(posX);
		int sy = viewport.toScreenY(posY);

		if (tiles != null)
		{
			tiles.drawIndexed(g, digits, sx, sy, 0, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else
		{
			String text = null;
			if (value > 0)
			{
				// Positive amounts get a leading plus: 5 prints "+5", while 0 and -5 print "0" and
				// "-5".
				text = "+" + value;
			}
			else
			{
				text = "" + value;
			}
			g.setColor(color);
			g.drawString(text, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
