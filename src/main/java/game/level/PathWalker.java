package game.level;

import app.sprite.GraphicsUtil;
import app.sprite.Point2;
import app.sprite.Rect;

import game.GameFlow;
import game.actor.BattleScene;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/// <summary>
/// Path walker. Steps between predefined waypoints at a configurable speed and
/// draws the current and previous cell clipped to its area.
/// States: 1=Reached waypoint, 2=Moving
/// </summary>
public class PathWalker extends PathWalker2
{
	private BattleScene listener;
	private int walkSpeed;
	private game.PathWalker mover;
	private int offsetX;
	private int offsetY;
	private Rect clipRect;
	private int index;
	private int prevIndex;
	private int reachUp;
	private int reachDown;
	private int reachLeft;
	private int reachRight;
	private Point2 tmpPoint = new Point2();

	public PathWalker()
	{
		mode = 53;
		phase = 2;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);

		this.walkSpeed = dis.readShort();
		this.offsetX = dis.readShort();
		this.offsetY = dis.readShort();
		this.reachUp = dis.readShort();
		this.reachDown = dis.readShort();
		this.reachLeft = dis.readShort();
		this.reachRight = dis.readShort();
	}

	public void onReset()
	{
		moveByAnchor(36);
		moveToCursor();

		this.mover = new game.PathWalker();
		// moveToCursor has just run, so the walker starts at the cursor waypoint.
		this.index = this.prevIndex = this.cursor;

		int x = getGridX();
		int y = getGridY();
		// The box reaches reachLeft to the left, reachRight to the right, reachUp above and
		// reachDown below the base. Base (100,50) with reachLeft 8, reachRight 24, reachUp 4,
		// reachDown 12 gives Rect(92,46,32,16). drawCell later moves only x and y.
		this.clipRect = new Rect(x - this.reachLeft, y - this.reachUp, this.reachLeft + this.reachRight, this.reachUp + this.reachDown);
		super.onReset();
		// Set after the base reset, so every walker begins resting in state 1.
		setMoveDir(STATE_ADVANCE);
	}

	protected void afterUpdate()
	{
		switch (getMoveDir())
		{
		case STATE_MOVING:
			// On arrival a sound plays and prevIndex catches up, so both drawCell calls then draw
			// the same cell. The snap still runs on the arrival frame.
			if (this.mover.advance())
			{
				GameFlow.playEffect("10.wav", 1);
				setMoveDir(STATE_ADVANCE);
				this.prevIndex = this.index;
			}
			setGridPos(this.mover.getCurrentX(), this.mover.getCurrentY());
			break;
		}
	}

	/**
	 * Jumps with no animation. prevIndex matches index so only one cell is drawn.
	 */
	public void setIndex(int index)
	{
		this.index = index;
		this.prevIndex = index;
		setGridPos(this.points[this.index][0], this.points[this.index][1]);
	}

	/**
	 * Does nothing at the last waypoint. prevIndex keeps the cell being left so it stays drawn
	 * during the move.
	 */
	public void next()
	{
		if (hasNext())
		{
			this.prevIndex = this.index;
			this.index++;
			short endX = this.points[this.index][0];
			short endY = this.points[this.index][1];
			moveTo(getGridX(), getGridY(), endX, endY);
		}
	}

	public void previous()
	{
		if (hasPrevious())
		{
			this.prevIndex = this.index;
			this.index--;
			short endX = this.points[this.index][0];
			short endY = this.points[this.index][1];
			moveTo(getGridX(), getGridY(), endX, endY);
		}
	}

	private void moveTo(int startX, int startY, int endX, int endY)
	{
		// Speed is set before the path starts from the current base toward the new waypoint.
		this.mover.setSpeed(this.walkSpeed, 0);
		this.mover.startPath(startX, startY, endX, endY);
		setMoveDir(STATE_MOVING);
	}

	public boolean hasNext()
	{
		if (this.index >= this.points.length - 1) return false;
		return true;
	}

	public boolean hasPrevious()
	{
		if (this.index <= 0) return false;
		return true;
	}

	/**
	 * Returns one shared Point2 that is overwritten on every call, so callers must read it before
	 * calling again.
	 */
	public Point2 currentPoint()
	{
		this.tmpPoint.x = getGridX() + this.offsetX;
		this.tmpPoint.y = getGridY() + this.offsetY;
		return this.tmpPoint;
	}

	public void setListener(BattleScene l)
	{
		this.listener = l;
	}

	public void paint(Graphics g)
	{
		if (this.hidden) return;
		if (!this.visible) return;
		drawCell(g, this.index);
		drawCell(g, this.prevIndex);
	}

	/**
	 * The clip follows the given waypoint while the sprite draws at its live position, so only the
	 * part over that cell shows. The listener is drawn only while on a lift, at the offset point.
	 * Push and pop must stay paired.
	 */
	private void drawCell(Graphics g, int index)
	{
		short x = this.points[index][0];
		short y = this.points[index][1];
		this.clipRect.x = Actor.map.getViewport().toScreenX(x - this.reachLeft);
		this.clipRect.y = Actor.map.getViewport().toScreenY(y - this.reachUp);

		GraphicsUtil.saveClip(g);
		GraphicsUtil.clipToRect(g, this.clipRect);

		if (this.sprite != null)
		{
			int paintX = getScreenX();
			int paintY = getScreenY();
			this.sprite.paintAt(g, paintX, paintY);
		}

		if (this.listener != null)
		{
			if (this.listener.isOnLift())
			{
				this.listener.snapTo(currentPoint().x, currentPoint().y);
				this.listener.paintFrame(g);
			}
		}

		GraphicsUtil.restoreClip(g);
	}

	private static final byte STATE_ADVANCE = 1;
	private static final byte STATE_MOVING = 2;
}
