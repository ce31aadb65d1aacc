/*
 * Copies an image's ARGB pixels into an array so the image can be drawn at a uniform alpha level.
 * fromImage reads the pixels and sets full opacity. setAlpha rewrites the alpha byte of every
 * pixel that is not fully transparent, so transparent pixels stay transparent. draw paints a
 * sub-rectangle with drawRGB, shifting the position by the anchor flags.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlphaImage {
	
	private int width;
	private int height;
	private int[] pixels;
	private int alpha;
	
	private AlphaImage() {
	}

	public static AlphaImage fromImage(Image image) {		
		AlphaImage alphaImage = new AlphaImage();
		alphaImage.loadImage(image);
		return alphaImage;
	}	
	
	private void loadImage(Image image) {
		this.width = image.getWidth();
	    this.height = image.getHeight();
	    pixels = new int[width * height];
	    image.getRGB(pixels, 0, width, 0, 0, width, height);
	    setAlpha(255);
	}	

	public void setAlpha(int alpha) {
	    // Clamped to at least 1, since alpha 0 would make pixels count as transparent, and later
	    // calls would then leave them unchanged.
	    if (alpha < 1) {
	    	alpha = 1;
	    }
	    else if (alpha > 255) {
	    	alpha = 255;
	    }
	    if (this.alpha==alpha) {
	    	return;
	    }
	    for (int i=0; i<pixels.length; i++)
	    {
	        if (!isTransparent(pixels[i])) {
	            // if NOT transparent, set the color with the desired ALPHA level
	            pixels[i] = (alpha << 24) | (0x00FFFFFF & pixels[i]);
	        }
	    }
	    this.alpha = alpha;
	}
	
	private boolean isTransparent(int argb) {
		if (((argb >>> 24)&0xFF)==0) {
			return true;
		}		
		return false;
	}
	
	public void draw(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int anchor) {
		// Start offset into the row-major pixel array, for example sx=2, sy=3 and width=10 give
		// 32.
		int sp = sx + width*sy;
		int px = x;
		int py = y;

		if ((anchor & Graphics.TOP) == 0) {
			if ((anchor & Graphics.VCENTER) != 0) {
				py-=(sh>>1);
			}
			else if ((anchor & Graphics.BOTTOM) != 0) {
				py-=sh;				
			}
		}
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				px-=(sw>>1);
			}
			else if ((anchor & Graphics.RIGHT) != 0) {
				px-=sw;
			}
		}
		g.drawRGB(pixels, sp, width, px, py, sw, sh, true);
	} 	
	
}
