/*
 * Builds effects whose setup is a Gauge renderer made from the given type with two fixed colour
 * values; the static image array is shared by all effects and releaseImages drops it.
 */
package game;

import app.sprite.Gauge;

import javax.microedition.lcdui.Image;

public class ImageEffect
{
	private byte mode;

	private Gauge renderer;

	private static Image[] images;

	private ImageEffect(byte mode)
	{
		this.mode = mode;
	}

	public static ImageEffect create(int type)
	{
		ImageEffect effect = new ImageEffect((byte) 1);
		effect.initRenderer(8965320, 11978415, type);
		return effect;
	}

	private void initRenderer(int argb1, int argb2, int type)
	{
		renderer = new Gauge(type, true);
		renderer.setColors(argb1, argb2);
	}

	public static void releaseImages()
	{
		images = null;
	}
}
