package app.text;

import app.sprite.Rect;

/**
 * Holds the vertical draw position of a TextLayout relative to a bounds rectangle. Every alignment
 * except alignTop, alignCenter and placeBelow needs a line to be set.
 */
public class Cursor
{
	private Rect bounds = new Rect();
	private TextLayout line;
	private int position;
	
	public void setBounds(Rect newBounds) {
		bounds.copyFrom(newBounds);
	}
	
	public Rect getBounds() {
		return bounds;
	}

	public void setLine(TextLayout aLine) {
		line = aLine;
	}

	public TextLayout getLine() {
		return line;
	}

	public int getPosition() {
		return position;
	}
	
	public void placeBelow() {
		position = bounds.y + bounds.height;
	}
	
	public void alignTop() {
        position = bounds.y;
	}
	
	public void alignCenter() {
        position = bounds.y + bounds.height / 2;
	}
	
	public void alignBottom() {
		int lineHeight = line.getTotalHeight();
		
		position = bounds.y + bounds.height - lineHeight;
	}
	
	/**
	 * Puts the line's vertical middle at bounds.getCenterY(). With a center of 100 and a total
	 * height of 40, the position becomes 80.
	 */
	public void alignMiddle() {
		position = bounds.getCenterY() - line.getTotalHeight() / 2;
	}
	
	public void shift(int offset) {
	    shiftWithin(offset, false);
	}
	
	/**
	 * With clamp set, the position is kept between bounds.y + bounds.height - totalHeight and
	 * bounds.y. For bounds y 10, height 50 and a line 120 tall, that range is -60 to 10.
	 */
	public void shiftWithin(int offset, boolean clamp) {
		position += offset;
		
		if (!clamp) {
		    return;
		}
		
		if (offset > 0) {
		    if (!startsAbove()) {
		        alignTop();
		    }
		} else if (offset < 0) {
		    if (!endsBelow()) {
		        alignBottom();
		    }
		}
	}
	
	/**
	 * 
	 * @return True, if the whole line lies above the top of the text area.
	 */
	public boolean endsAbove() {
		int lineHeight = line.getTotalHeight();
		
		if (position + lineHeight < bounds.y) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @return True, if the line is cut off at the top of the text area.
	 */
	public boolean startsAbove() {
		if (position < bounds.y) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @return True, if the line extends past the bottom of the text area.
	 */
	public boolean endsBelow() {
	    int lineHeight = line.getTotalHeight();
	    
	    if (position + lineHeight > bounds.y + bounds.height) {            
	        return true;
	    } else {
	        return false;
	    }
	}
}
