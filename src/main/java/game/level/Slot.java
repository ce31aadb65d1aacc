package game.level;

import app.sprite.GraphicsUtil;
import app.sprite.Rect;

import game.SceneController;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/// <summary>
/// Interactive slot event. Extends PathWalker2 with key-driven movement
/// between its two points and rendering clipped to rectB.
/// </summary>
public abstract class Slot extends PathWalker2
{
	protected short delay;
	protected short moveSpeed;
	protected short accel;
	protected short extraHeight;
	protected Rect rectA; // clip boundary box (origin-relative)
	protected Rect rectB; // clipping region in level coordinates

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);

		// Read after the base record in this order; the stream layout depends on it.
		this.delay = dis.readShort();
		this.moveSpeed = dis.readShort();
		this.accel = dis.readShort();
		this.extraHeight = dis.readShort();
	}

	protected boolean canMoveForward()
	{
		// Only a current geometry in mode 2 counts, and a missing one means no move.
		Motion path = this.tracker.getMotion();
		if (path == null) return false;
		if (path.getMode() != 2) return false;
		return path.isIncreasing();
	}

	public boolean canMoveBack()
	{
		Motion path = this.tracker.getMotion();
		if (path == null) return false;
		if (path.getMode() != 2) return false;
		return path.isDecreasing();
	}

	public boolean isLeftAllowed()
	{
		// Left needs the slot at point 1 and an active tracker with status 2. Right is the same at
		// point 0.
		if (!isAt(1)) return false;
		if (this.tracker.isFinished()) return false;
		if (this.tracker.getKind() != 2) return false;
		return true;
	}

	public boolean isRightAllowed()
	{
		if (!isAt(0)) return false;
		if (this.tracker.isFinished()) return false;
		if (this.tracker.getKind() != 2) return false;
		return true;
	}

	public int remainingHeight()
	{
		// The y distance from the current base to the second point; it is zero once there.
		return this.points[1][1] - getGridY();
	}

	protected Rect buildRect()
	{
		Rect rect = new Rect();
		int frameIndex = this.sprite.getFrameType();
		int frameBottom = this.sprite.frameSet.getSpriteBottom(frameIndex);
		int frameLeft = this.sprite.frameSet.getSpriteLeft(frameIndex);
		int frameWidth = this.sprite.frameSet.getSpriteWidthDiff(frameIndex);

		// The box top is the first point's y plus the frame y minus extraHeight, and it reaches
		// down to the current base. First point y 200, frame y -10, extraHeight 40 and base y 230
		// give y 150 and height 70.
		rect.x = getGridX() + frameLeft;
		rect.width = frameWidth;
		rect.y = this.points[0][1] + frameBottom - this.extraHeight;
		rect.height = getGridY() + frameBottom - rect.y;
		return rect;
	}

	protected void rebuildRects()
	{
		// rectA must already be set. The clip becomes rectA intersected with rectB moved to be
		// relative to the base.
		this.rectB = buildRect();
		Rect relative = new Rect(this.rectB);
		relative.translate(-getGridX(), -getGridY());
		Rect intersection = new Rect();
		this.rectA.intersectionInto(relative, intersection);
		this.motion.setRect(intersection);
	}

	public boolean handleKey(int direction)
	{
		// Returns true only when a track step was queued. Key 3 takes whichever move fits the
		// current point, and key 4 chains the steady move, a delay and the accelerating move.
		boolean queued = false;
		switch (direction)
		{
		case 1:
			if (isAt(1))
			{
				trackSteadyTo(0, this.moveSpeed);
				queued = true;
			}
			break;
		case 2:
			if (isAt(0))
			{
				trackAcceleratingTo(1, this.accel);
				queued = true;
			}
			break;
		case 3:
			if (isAt(0))
			{
				trackAcceleratingTo(1, this.accel);
				queued = true;
			}
			else if (isAt(1))
			{
				trackSteadyTo(0, this.moveSpeed);
				queued = true;
			}
			break;
		case 4:
			if (isAt(1))
			{
				trackSteadyTo(0, this.moveSpeed);
				trackDelay(this.delay);
				trackAcceleratingTo(1, this.accel);
				queued = true;
			}
			break;
		}
		return queued;
	}

	public void paint(Graphics g)
	{
		GraphicsUtil.saveClip(g);

		// The clip is built on a new Rect so rectB stays in level coordinates; rectB must be built
		// before painting.
		Rect clipRect = new Rect(this.rectB);
		clipRect.x = Actor.map.getViewport().toScreenX(clipRect.x);
		clipRect.y = Actor.map.getViewport().toScreenY(clipRect.y);
		g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

		super.paint(g);

		GraphicsUtil.restoreClip(g);

		// Painted after the clip is popped, so the scene is not clipped.
		SceneController.getInstance().paintScene(g, SceneController.getInstance().currentScene);
	}
}
