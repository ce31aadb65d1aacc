/*
 * Draws a cannon arrow indicator from one of two prototype sprites held in static fields.
 * loadSprites builds both prototypes from one resource bundle, and each instance copies the
 * prototype for its kind in load. setDirection then turns a direction code into a frame index and
 * a frame value, using a table chosen by kind. loadSprites must run before any load, and load must
 * come before paint or setDirection.
 */
package game.level;

import app.graphics.Viewport;
import app.sprite.MediaResource;
import app.sprite.ResourceLoader;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;

import game.actor.Actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// <summary>
/// Cannon arrow indicator. The shoot and rotate arrow sprites are loaded once
/// from /r12 and shared; each instance copies one and picks frames by kind.
/// </summary>
public class ArrowSprites
{
	private static Sprite ARROW_SHOOT;
	private static Sprite ARROW_ROTATE;

	public static void loadSprites()
	{
		ResourceLoader loader = new ResourceLoader("/r12", false);
		// Results follow the order of the names: 0 and 1 are the shoot image and its sprite data,
		// 2 and 3 the rotate pair.
		MediaResource[] resources = loader.loadAll(new String[] { "cannonShootArrow.png", "cannonShootArrow.sprite", "cannonRotateArrow.png", "cannonRotateArrow.sprite" });

		// A prototype that is already set is kept, so repeated calls before releaseSprites reuse
		// the first sprites.
		if (ARROW_SHOOT == null)
		{
			Image img = resources[0].createImage();
			SpriteLoader ss = new SpriteLoader(resources[1]);
			ARROW_SHOOT = new Sprite(img, ss);
		}

		if (ARROW_ROTATE == null)
		{
			Image img = resources[2].createImage();
			SpriteLoader ss = new SpriteLoader(resources[3]);
			ARROW_ROTATE = new Sprite(img, ss);
		}
	}

	/**
	 * After this, load needs loadSprites to run again.
	 */
	public static void releaseSprites()
	{
		ARROW_SHOOT = null;
		ARROW_ROTATE = null;
	}

	private byte kind;
	private short x;
	private short y;
	private boolean visible;
	private Sprite sprite;

	public ArrowSprites(byte kind)
	{
		this.kind = kind;
	}

	public void load()
	{
		switch (this.kind)
		{
		// Kinds 1 and 2 share the rotate sprite and differ only in the frame table setDirection
		// uses.
		case 0:
			this.sprite = new Sprite(ARROW_SHOOT);
			break;
		case 1:
		case 2:
			this.sprite = new Sprite(ARROW_ROTATE);
			break;
		}
		show();
	}

	public void setPosition(int px, int py)
	{
		this.x = (short) px;
		this.y = (short) py;
	}

	public void setDirection(byte direction)
	{
		switch (this.kind)
		{
		case 0:
			applyShootFrame(direction);
			break;
		case 1:
			applyRotateFrame(direction);
			break;
		case 2:
			applyRotateDownFrame(direction);
			break;
		}
	}

	public void show()
	{
		this.visible = true;
	}

	public void hide()
	{
		this.visible = false;
	}

	public void paint(Graphics g)
	{
		if (!this.visible) return;

		Viewport vp = Actor.map.getViewport();
		int screenX = vp.toScreenX(this.x);
		int screenY = vp.toScreenY(this.y);
		this.sprite.paintAt(g, screenX, screenY);
		// The frame steps once per painted call, so a hidden arrow's animation stays still.
		this.sprite.nextFrame();
	}

	private void applyShootFrame(byte direction)
	{
		// Direction codes other than 1, 3, 4, 5 and 6, including 2, leave frame 0 with value 0.
		// Code 5 gives frame 2 with value 2, the same frame as code 6 but with a different value.
		int index = 0;
		int flip = 0;
		switch (direction)
		{
		case 1:
			index = 1;
			break;
		case 3:
			index = 0;
			flip = 2;
			break;
		case 4:
			index = 0;
			break;
		case 5:
			index = 2;
			flip = 2;
			break;
		case 6:
			index = 2;
			break;
		}
		this.sprite.setCurrentIndex(index);
		this.sprite.setFrameValue(flip);
	}

	private void applyRotateFrame(byte direction)
	{
		int index = 0;
		int vert = 0;
		switch (direction)
		{
		case 1:
			index = 0;
			break;
		case 3:
			index = 7;
			vert = 1;
			break;
		case 4:
			index = 6;
			break;
		case 5:
			index = 4;
			break;
		case 6:
			index = 2;
			break;
		}
		this.sprite.setCurrentIndex(index);
		this.sprite.setFrameValue(vert);
	}

	private void applyRotateDownFrame(byte direction)
	{
		int index = 0;
		int vert = 0;
		switch (direction)
		{
		case 1:
			index = 1;
			break;
		case 3:
			index = 7;
			break;
		case 4:
			index = 6;
			vert = 1;
			break;
		case 5:
			index = 5;
			break;
		case 6:
			index = 3;
			break;
		}
		this.sprite.setCurrentIndex(index);
		this.sprite.setFrameValue(vert);
	}
}
