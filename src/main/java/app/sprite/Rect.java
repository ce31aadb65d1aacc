/*
 * Mutable integer rectangle stored as an origin plus width and height, with helpers for building,
 * testing, intersecting, mirroring and drawing. Methods that produce a rectangle write into a
 * caller-supplied outRect or outEdge instead of allocating one, so the caller can reuse a single
 * instance.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
        this( 0, 0, 0, 0 );
    }

    public Rect(int inX, int inY, int inWidth, int inHeight) {
        set( inX, inY, inWidth, inHeight );
    }
    
    /**
     * Orders each pair of corners so width and height are never negative. Corners (5,1) and (2,4)
     * give x 2, y 1, width 3, height 3.
     */
    public static Rect fromCorners(int x0, int y0, int x1, int y1) {
        int resultX;
        int resultWidth;
        if ( x1 >= x0 ) {
            resultX = x0;
            resultWidth = x1 - x0;
        }
        else {
            resultX = x1;
            resultWidth = x0 - x1;
        }

        int resultY;
        int resultHeight;
        if ( y1 >= y0 ) {
            resultY = y0;
            resultHeight = y1 - y0;
        }
        else {
            resultY = y1;
            resultHeight = y0 - y1;
        }

        return new Rect(resultX, resultY, resultWidth, resultHeight);
    }

    public Rect(Rect inRect) {
        this( inRect.x, inRect.y, inRect.width, inRect.height );
    }

    public void setPosition(int inX, int inY) {
        x = inX;
        y = inY;
    }

    public void setSize(int inWidth, int inHeight) {
        width = inWidth;
        height = inHeight;
    }

    public void set(int inX, int inY, int inWidth, int inHeight) {
        x = inX;
        y = inY;
        width = inWidth;
        height = inHeight;
    }

    public void copyFrom(Rect inRect) {
        set( inRect.x, inRect.y, inRect.width, inRect.height );
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void translate(int inDx, int inDy) {
        x += inDx;
        y += inDy;
    }

    public boolean contains(int inX, int inY) {
        // Inclusive on every side, so a point exactly on x + width or y + height counts as inside.
        return (inX >= x) && (inX <= (x + width)) && (inY >= y) && (inY <= (y + height));
    }

    public boolean intersects(Rect inRect) {
        return GameUtils.rectsOverlap( x, y, width, height, inRect.x, inRect.y, inRect.width, inRect.height);
    }
    
    /**
     * Disjoint rectangles yield a negative width or height, which isEmpty reports. Touching
     * rectangles yield zero, which isEmpty does not report.
     */
    public void intersectionInto(Rect inRect, Rect outRect) {
        final int intersectionMinX = x > inRect.x ? x : inRect.x;
        final int intersectionMinY = y > inRect.y ? y : inRect.y;
        final int intersectionMaxX = x+width < inRect.x+inRect.width ? x+width : inRect.x+inRect.width;
        final int intersectionMaxY = y+height < inRect.y+inRect.height ? y+height : inRect.y+inRect.height;

        outRect.set( intersectionMinX, intersectionMinY, intersectionMaxX - intersectionMinX, intersectionMaxY - intersectionMinY );
    }

    /**
     * Cases 1 to 3 mirror vertically, horizontally or both around the origin. Cases 4 to 7 swap
     * the axes and then apply the same three mirrors. Case 2 turns (2,3,4,5) into x = -6, so the
     * span 2..6 becomes -6..-2. Any other value leaves the rectangle unchanged.
     */
    public void transformOrientation(int inOrientation) {
        int outputX;
        int outputY;
        int outputWidth;
        int outputHeight;

        switch ( inOrientation ) {
            case 0: 
            	return;
            case 1:
                outputX = x;
                outputY = -(height+y);
                outputWidth = width;
                outputHeight = height;
                break;
            case 2:
                outputX = -(width+x);
                outputY = y;
                outputWidth = width;
                outputHeight = height;
                break;
            case 3:
                outputX = -(width+x);
                outputY = -(height+y);
                outputWidth = width;
                outputHeight = height;
                break;
            case 4:
                outputX = y;
                outputY = x;
                outputWidth = height;
                outputHeight = width;
                break;
            case 5:
                outputX = -(height+y);
                outputY = x;
                outputWidth = height;
                outputHeight = width;
                break;
            case 6:
                outputX = y;
                outputY = -(width+x);
                outputWidth = height;
                outputHeight = width;
                break;
            case 7:
                outputX = -(height+y);
                outputY = -(width+x);
                outputWidth = height;
                outputHeight = width;
                break;
            default: 
            	return;
        }

        x = outputX;
        y = outputY;
        width = outputWidth;
        height = outputHeight;
    }

    public boolean isEmpty() {
        // Only a negative size counts as empty, so a zero-width edge from the edge helpers is not
        // empty.
        return (width < 0) || (height < 0);
    }

    public boolean equals(Object obj) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;

        final Rect other = (Rect) obj;

        return (x == other.x) && (y == other.y) && (width == other.width) && (height == other.height);
    }

    public void fill(Graphics g) {
        g.fillRect(x, y, width, height );
    }

    public void fillOffset(Graphics g, int inOffsetX, int inOffsetY) {
        g.fillRect(x + inOffsetX, y + inOffsetY, width, height );
    }

    public int getCenterX() {
        // The >> 1 rounds toward negative infinity, so for odd sizes the center sits on the lower
        // half.
        return ( x + ( width >> 1 ) );
    }

    public int getCenterY() {
        return ( y + ( height >> 1 ) );
    }

    /**
     * The edge helpers produce zero-thickness rectangles lying on this rectangle's own borders.
     */
    public void topEdgeInto(Rect outEdge) {
        outEdge.set( x, y, width, 0 );
    }

    public void bottomEdgeInto(Rect outEdge) {
        outEdge.set( x, y+height, width, 0 );
    }

    public void leftEdgeInto(Rect outEdge) {
        outEdge.set( x, y, 0, height );
    }

    public void rightEdgeInto(Rect outEdge) {
        outEdge.set( x+width, y, 0, height );
    }

    /**
     * The above, below, leftOf and rightOf helpers sit one unit outside the matching edge.
     * belowInto uses y + height + 1, while bottomEdgeInto uses y + height.
     */
    public void aboveInto(Rect outEdge) {
        outEdge.set( x, y-1, width, 0 );
    }

    public void belowInto(Rect outEdge) {
        outEdge.set( x, y+height+1, width, 0 );
    }

    public void leftOfInto(Rect outEdge) {
        outEdge.set( x-1, y, 0, height );
    }

    public void rightOfInto(Rect outEdge) {
        outEdge.set( x+width+1, y, 0, height );
    }
    
    public String toString() {
    	return "(" + x + "," + y + "," + width + "," + height + ")";
    }
}
