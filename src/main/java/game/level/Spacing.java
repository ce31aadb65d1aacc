/*
 * Strip drawn between two waypoints from three consecutive frames: a start piece, a middle tile
 * repeated as often as needed, and an end piece. onReset treats the strip as horizontal when both
 * points share a y. It sets the motion box to the span along that axis and to the target frame's
 * size across it, and paint lays out the pieces along the same axis.
 */
package game.level;

import app.sprite.MathUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Spacing tile strip. Middle tiles repeat to fill the span.
public class Spacing extends PathWalker2
{
	private boolean horizontal;

	public Spacing()
	{
		mode = 19;
		phase = 0;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);
	}

	public void onReset()
	{
		moveByAnchor(36);
		moveToCursor();

		// Only points 0 and 1 are used, and the span is point 1 minus point 0.
		this.horizontal = (this.points[0][1] == this.points[1][1]);

		int sx = 0;
		int sy = 0;

		int targetIndex = getTargetIndex();
		int left = this.sprite.frameSet.getSpriteLeft(targetIndex);
		int top = this.sprite.frameSet.getSpriteTop(targetIndex);

		if (this.horizontal)
		{
			sx = this.points[1][0] - this.points[0][0];
			sy = this.sprite.frameSet.getSpriteHeightDiff(targetIndex);
		}
		else
		{
			sx = this.sprite.frameSet.getSpriteWidthDiff(targetIndex);
			sy = this.points[1][1] - this.points[0][1];
		}

		this.motion.setRect(left, top, sx, sy);
	}

	public void paint(Graphics g)
	{
		int startFrame = getTargetIndex();
		int middleFrame = startFrame + 1;
		int endFrame = middleFrame + 1;

		if (this.horizontal)
		{
			int startSpace = MathUtil.abs(this.sprite.frameSet.getSpriteRight(startFrame));
			int tileStep = this.sprite.frameSet.getSpriteWidthDiff(middleFrame);
			int endSpace = MathUtil.abs(this.sprite.frameSet.getSpriteLeft(endFrame));
			int totalDist = this.points[1][0] - this.points[0][0];
			int middleDist = totalDist - startSpace - endSpace;

			// Rounds up so the tiles cover the whole middle. totalDist 100, startSpace 10,
			// endSpace 10 and tileStep 24 give middleDist 80; 80 / 24 is 3 with remainder 8, so 4
			// tiles are drawn and the last runs past into the end piece.
			int middleCount = middleDist / tileStep;
			if (middleDist % tileStep != 0) middleCount++;

			int paintX = getScreenX();
			int paintY = getScreenY();

			int cursorX = paintX;
			int cursorY = paintY;

			this.sprite.paintTiles(g, startFrame, 0, cursorX, cursorY);
			cursorX += startSpace;

			for (int i = 0; i < middleCount; i++)
			{
				this.sprite.paintTiles(g, middleFrame, 0, cursorX, cursorY);
				cursorX += tileStep;
			}

			// The end piece is placed from the strip's full length, not from where the tiles
			// stopped.
			this.sprite.paintTiles(g, endFrame, 0, paintX + totalDist, cursorY);
		}
		else
		{
			// Vertically, the start gap comes from the start frame's bottom and the end gap from
			// the end frame's top.
			int startSpace = Math.abs(this.sprite.frameSet.getSpriteBottom(startFrame));
			int tileStep = this.sprite.frameSet.getSpriteHeightDiff(middleFrame);
			int endSpace = Math.abs(this.sprite.frameSet.getSpriteTop(endFrame));
			int totalDist = this.points[1][1] - this.points[0][1];
			int middleDist = totalDist - startSpace - endSpace;

			int middleCount = middleDist / tileStep;
			if (middleDist % tileStep != 0) middleCount++;

			int paintX = getScreenX();
			int paintY = getScreenY();

			int cursorX = paintX;
			int cursorY = paintY;

			this.sprite.paintTiles(g, startFrame, 0, cursorX, cursorY);
			cursorY += startSpace;

			for (int i = 0; i < middleCount; i++)
			{
				this.sprite.paintTiles(g, middleFrame, 0, cursorX, cursorY);
				cursorY += tileStep;
			}

			this.sprite.paintTiles(g, endFrame, 0, cursorX, paintY + totalDist);
		}
	}
}
