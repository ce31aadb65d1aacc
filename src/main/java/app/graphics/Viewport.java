/*
 * Holds a world position and a screen offset, and converts coordinates between world and screen
 * space. Each real change of x or y records the previous value and passes the move to registered
 * followers. A follower shifts by the leader's move scaled by the two ratios. Because followers
 * move through the same setters, the move carries on to their own followers. An eight-sample
 * history averages vertical targets for smooth scrolling, and reset and the snap methods refill it
 * so averaging restarts at the new position.
 */
package app.graphics;

import app.sprite.GraphicsUtil;
import app.sprite.Point2;
import app.sprite.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A viewport maps world coordinates onto screen co-ordinates.
 * Other viewports can follow the movement of a leader viewport.
 *
 */
public class Viewport
{
	/**
	 * The world point shown at the viewport's top-left corner, which sits at screen point
	 * (offsetX, offsetY).
	 */
	protected int x;
	protected int y;
	
	/**
	 * The value before the last real change; followers use the difference to learn how far the
	 * leader moved.
	 */
	protected int oldX;
	protected int oldY;
	
	protected int width;
	protected int height;

	protected int offsetX;
    protected int offsetY;
    
    /**
     * Recent targets for the moving average: pushSmoothY averages yHistory, and reset and the snap
     * methods overwrite these samples.
     */
    private int[] xHistory = new int[8];
    private int[] yHistory = new int[8];
	
	/**
	 * Scale factors for following: a follower moves by the leader's delta times the leader's
	 * ratio, divided by its own ratio.
	 */
	protected int ratioX = 1;
	protected int ratioY = 1;
	
	private boolean followX = true;
	private boolean followY = true;
	
	private Rect rect = new Rect();
	private Rect bounds = new Rect();
	
	private Vector followers = new Vector();
	
	public Viewport() {
		;
	}
	
	public Viewport(int offsetX, int offsetY, int width, int height) {
		setOffset(offsetX, offsetY);
		setSize(width, height);
		
		// x and y are still 0 here, so rect starts at the world origin.
		rect.set(x, y, this.width, this.height);
	}
	
	public Rect getRect() {
	    // Returns the same Rect object on every call, refreshed with the current position, so a
	    // later call changes what earlier callers hold.
	    rect.x = x;
	    rect.y = y;
	    
	    return rect;
	}
	
	public Rect getBounds() {
	    bounds.set(offsetX, offsetY, width, height);
	    
	    return bounds;
	}
	
	public void setX(int newX) {
		// Equal values are ignored, so oldX keeps the last real move and followers are not moved
		// by zero.
		if (x != newX) {
			oldX = x;
			x = newX;
			
			propagateX();
		}
	}
	
	public void setY(int newY) {
		if (y != newY) {
			oldY = y;
			y = newY;
			
			propagateY();
		}
	}

	public void setPosition(int newX, int newY) {
	    setX(newX);
	    setY(newY);
	}
	
	public void moveX(int offset) {
		setX(x + offset);
	}
	
	public void moveY(int offset) {
		setY(y + offset);
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getOldX() {
		return oldX;
	}
	
	public int getOldY() {
		return oldY;
	}
	
	public void setOffsetX(int value) {
	    offsetX = value;
    }

    public void setOffsetY(int value) {
        offsetY = value;
    }
    
    public void setOffset(int newOffsetX, int newOffsetY) {
        setOffsetX(newOffsetX);
        setOffsetY(newOffsetY);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
    
    public void setSize(int w, int h) {
        width = w;
        height = h;
        
        rect.setSize(width, height);
    }
    
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
	
	public final int toScreenX(int worldX) {
		// Example: with x 100 and offsetX 10, world x 150 appears at screen x 60, and toWorldX
		// reverses this.
		return worldX - x + offsetX;
	}

	public final int toScreenY(int worldY) {
		return worldY - y + offsetY;
	}
	
	public final int toWorldX(int screenX) {
        return screenX - offsetX + x;
    }

    public final int toWorldY(int screenY) {
        return screenY - offsetY + y;
    }
    
    public void centerOn(int sx, int sy) {              
        // Example: with width 240, centering on 500 gives x 380; reset also clears the smoothing
        // history.
        reset(sx - width / 2, sy - height / 2);
    }
    
    public void pushSmoothY(int targetY) {
        setY(smooth(yHistory, targetY));
    }
    
    /**
     * Shifts out the oldest sample, appends the new one and returns the integer mean of all eight.
     * Starting from eight zeros, pushing 80 gives 10, so the view eases toward its target.
     */
    private int smooth(int[] samples, int value) {
        int count = samples.length;
        
        for (int i = 1; i < count; ++i) {                        
            samples[i - 1] = samples[i];
        }
        
        samples[count - 1] = value;
        
        int sum = 0;
        
        for (int i = 0; i < count; ++i) {
            sum += samples[i];
        }
        
        return sum / count;
    }
    
    private void fillX(int value) {
        for (int i = 0; i < xHistory.length; ++i) {
            xHistory[i] = value;
        }
    }
    
    private void fillY(int value) {
        for (int i = 0; i < yHistory.length; ++i) {
            yHistory[i] = value;
        }
    }
	
    public void reset(int xx, int yy) {
        setPosition(xx, yy);
        
        fillX(xx);
        fillY(yy);
    }
    
	public void snapX(int xx) {
		setX(xx);
		fillX(xx);
	}
	
	public void snapY(int yy) {
		setY(yy);
		fillY(yy);
	}
	
	public void addFollower(Viewport o) {
		followers.addElement(o);
	}
	
	public void clearFollowers() {
		followers.removeAllElements();
	}
	
	protected void propagateX() {
        int count = followerCount();
        
        for (int i = 0; i < count; ++i) {
            ((Viewport)followers.elementAt(i)).followX(this);
        }
    }
	
	protected void propagateY() {
		int count = followerCount();
		
		for (int i = 0; i < count; ++i) {
			((Viewport)followers.elementAt(i)).followY(this);
		}
	}
	
	public int followerCount() {
		return followers.size();
	}
	
    public void setFollowX(boolean aFollowX)
    {
        followX = aFollowX;
    }
    
    public void setFollowY(boolean aFollowY)
    {
        followY = aFollowY;
    }
	
	/**
	 * 
	 * @param leader Leader view.
	 */
	protected void followX(Viewport leader) {
	    if (followX) {
	        int deltaX = leader.getX() - leader.getOldX();
	        
	        deltaX *= leader.getRatioX();
	        // Integer division truncates: a leader move of 6 at ratio 1 moves a ratio-2 follower
	        // by 3, while a move of 1 moves it by 0.
	        deltaX /= ratioX;
	        
	        // moveX goes through setX, which also passes the move on to this viewport's own
	        // followers.
	        moveX(deltaX);
	    }
	}
	
	/**
     * 
     * @param leader Leader view.
     */
    protected void followY(Viewport leader) {
        if (followY) {
            int deltaY = leader.getY() - leader.getOldY();
            
            deltaY *= leader.getRatioY();
            deltaY /= ratioY;
            
            moveY(deltaY);
        }
    }
	
    public void setRatioX(int value) {
        ratioX = value;
    }
    
    public void setRatioY(int value) {
        ratioY = value;
    }
    
    public int getRatioX() {
        return ratioX;
    }
    
    public int getRatioY() {
        return ratioY;
    }
    
    public void drawDot(Graphics g, int xx, int yy) {
        int sx = toScreenX(xx);
        int sy = toScreenY(yy);
        
        GraphicsUtil.drawMarker(g, sx, sy, 3, 3, g.getColor());
    }
    
	public void drawPoint(Graphics g, Point2 point) {
		drawDot(g, point.x, point.y);
	}
	

    public void drawRect(Graphics g, int xx, int yy, int w, int h)
    {
        // Only the corner is converted to screen space; width and height are passed through
        // unscaled.
        g.drawRect(toScreenX(xx), toScreenY(yy), w, h);
    }
    
	public void drawArea(Graphics g, Rect area)
	{
	    if (area != null) {
	        drawRect(g, area.x, area.y, area.width, area.height);
	    }
	}
}
