/*
 * Lays a row of arrow sprites along the object's waypoints and lights one at a time. onReset
 * resamples the waypoints into evenly spaced samples and gives each sample its own sprite, sharing
 * this object's image and frame set. afterUpdate animates every arrow, and when the lit arrow
 * reaches its last frame it advances the sampler and lights the arrow at the new index. paint
 * draws each arrow through the map viewport.
 */
package game.level;

import app.graphics.Viewport;
import app.motion.PathBuilder;
import app.motion.PathSampler;
import app.sprite.Point2;
import app.sprite.Sprite;

import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Arrow set along a path. Highlights one arrow at a time in sequence.
public class ArrowGroup extends PathWalker2
{
	private boolean reverseOrder;
	private Sprite[] arrows;
	private PathBuilder builder;
	private PathSampler sampler;

	public ArrowGroup()
	{
		mode = 28;
		phase = 0;
	}

	public void load(DataInputStream dis) throws Exception
	{
		super.load(dis);

		this.reverseOrder = dis.readBoolean();
	}

	public void onReset()
	{
		moveByAnchor(3);

		this.builder = new PathBuilder();
		this.builder.setSpacing(16);

		for (int i = 0; i < this.points.length; i++)
		{
			this.builder.addPoint(this.points[i][0], this.points[i][1]);
		}

		this.builder.resample();
		this.sampler = this.builder.newSampler();
		this.sampler.setDirection((this.reverseOrder) ? (byte) 1 : (byte) 2);

		int n = this.builder.getSampleCount();
		this.arrows = new Sprite[n];

		for (int i = 0; i < n; i++)
		{
			this.arrows[i] = new Sprite(this.sprite.image, this.sprite.frameSet);
			Point2 p = this.builder.getSample(i);
			this.arrows[i].setX(p.x);
			this.arrows[i].setY(p.y);
		}

		selectArrow(0);
	}

	protected void afterUpdate()
	{
		for (int i = 0; i < this.arrows.length; i++)
		{
			this.arrows[i].nextFrame();
		}

		// The sampler's index is used directly as an index into arrows, so the sample count and
		// the sprite array must stay the same length.
		int idx = this.sampler.getIndex();

		if (this.arrows[idx].isLastFrame())
		{
			this.sampler.advance();
			selectArrow(this.sampler.getIndex());
		}
	}

	private void selectArrow(int index)
	{
		for (int i = 0; i < this.arrows.length; i++)
		{
			if (i == index)
			{
				// Frame 1 marks the lit arrow and frame 0 all the others.
				this.arrows[i].setCurrentIndex(frameOf(1));
			}
			else
			{
				this.arrows[i].setCurrentIndex(frameOf(0));
			}
		}
	}

	public void paint(Graphics g)
	{
		Viewport vp = Actor.map.getViewport();

		for (int i = 0; i < this.arrows.length; i++)
		{
			Sprite arrow = this.arrows[i];
			arrow.paintAt(g, vp.toScreenX(arrow.getX()), vp.toScreenY(arrow.getY()));
		}
	}
}
