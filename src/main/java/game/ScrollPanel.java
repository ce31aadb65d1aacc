package game;

import app.graphics.ScrollBuffer;
import app.graphics.TileGrid;
import app.sprite.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class ScrollPanel extends TileGrid
{

	private ScrollBuffer listener;

	private int rowStart; //top area

	private int rowEnd; //bottom area

	public boolean showHeader; //paint top region

	public boolean showBody; //paint middle region

	public boolean showFooter; //paint bottom region

	public ScrollPanel(int maxSize, int widthPx)
	{
		super(maxSize, widthPx);
		resetFlags();
	}

	public void setListener(ScrollBuffer l)
	{
		this.listener = l;
	}

	/** Set the scroll "mid" area to rows [start, end]. **/
	public void setRange(int start, int end)
	{
		rowStart = start * tileHeight;
		rowEnd = (end + 1) * tileHeight;
	}

	/** Enable painting of all three regions **/
	private void resetFlags()
	{
		showHeader = true;
		showBody = true;
		showFooter = true;
	}

	public void notifyChanged()
	{
		if (listener != null) {
			listener.invalidate();
		}
	}

	/**
	 * Example: with viewY 0, rows 32..80 and viewHeight 128, the header is 32px, the listener body
	 * 48px, and the footer 48px taken from source y 80.
	 */
	public void paintAll(Graphics g)
	{

		int viewX = viewport.getX(); //x
		int viewY = viewport.getY(); //y
		int viewWidth = viewport.getWidth(); //width
		int viewHeight = viewport.getHeight(); //height
		int destX = viewport.getOffsetX(); //dest x
		int destY = viewport.getOffsetY(); //dest y

		//Top region ---------------------------------------------
		if (listener != null) {
			//scroll window start --------------------------
			int height = rowStart - viewY;
			if (showHeader && height > 0) {
				paintArea(g, viewX, viewY, viewWidth, height, destX, destY);
			}
			// destY advances even when the header is skipped, so the body and footer keep their
			// row offsets.
			destY += height;

			//mid region -----------------------------------
			int bodyY = Math.max(viewY, rowStart);
			//clip the current drawing area
			height = rowEnd - rowStart;
			if (showBody) {
				// The saved clip keeps the listener from drawing outside the body band and is
				// restored afterwards.
				GraphicsUtil.saveClip(g);
				g.clipRect(destX, destY, viewWidth, height);
				//paint the mid region of the scroll window
				listener.paint(g, this, viewX, bodyY);

				GraphicsUtil.restoreClip(g);
			}
			destY += height;
			//end region -----------------------------------
			height = rowEnd - viewY;
			// The footer source starts at rowEnd and fills whatever view height remains.
			int footerY = viewY + height;
			int footerHeight = viewHeight - height;
			if (showFooter && footerHeight > 0) {
				paintArea(g, viewX, footerY, viewWidth, footerHeight, destX, destY);
			}
		}
		else {
			//Single region -------------------------------------------
			//no scroll
			paintArea(g, viewX, viewY, viewWidth, viewHeight, destX, destY);

		}
	}

	public void release()
	{
		super.release();
		listener = null;
	}

	/** Return the flag bit of the cell at (x, y) if that bit is set in flags, else 0 **/
	public int mapFlags(int x, int y, int flags)
	{
		int index = getCellIndex(x, y);
		if (index < 16) {
			if ((flags & 1) != 0 && index == 0) {
				return 1;
			}
			else if ((flags & 4) != 0 && index == 2) {
				return 4;
			}
			else if ((flags & 2) != 0 && index == 1) {
				return 2;
			}
			else if ((flags & 0x20) != 0 && index == 5) {
				return 32;
			}
			else if ((flags & 0x10) != 0 && index == 4) {
				return 16;
			}
			else if ((flags & 8) != 0 && index == 3) {
				return 8;
			}
			else if ((flags & 0x40) != 0 && index == 7) {
				return 64;
			}
			else if ((flags & 0x80) != 0 && index == 6) {
				return 128;
			}
			else if ((flags & 0x100000) != 0 && index == 8) {
				return 1048576;
			}
		}
		else if (index < 22) {
			if ((flags & 0x100) != 0 && index == 16) {
				return 256;
			}
			else if ((flags & 0x200) != 0 && index == 17) {
				return 512;
			}
			else if ((flags & 0x400) != 0 && index == 18) {
				return 1024;
			}
			else if ((flags & 0x800) != 0 && index == 19) {
				return 2048;
			}
			else if ((flags & 0x1000) != 0 && index == 20) {
				return 4096;
			}
			else if ((flags & 0x2000) != 0 && index == 21) {
				return 8192;
			}
		}
		else if (index < 26) {
			if ((flags & 0x4000) != 0 && index == 22) {
				return 16384;
			}
			else if ((flags & 0x8000) != 0 && index == 23) {
				return 32768;
			}
			else if ((flags & 0x10000) != 0 && index == 24) {
				return 65536;
			}
			else if ((flags & 0x20000) != 0 && index == 25) {
				return 131072;
			}
		}
		else {
			if ((flags & 0x40000) != 0 && index == 26) {
				return 262144;
			}
			else if ((flags & 0x80000) != 0 && index == 27) {
				return 524288;
			}
		}
		return 0;

	}
}
