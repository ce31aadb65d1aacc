package game.widget;

import app.sprite.DisplayMode;

/**
 * Tracks a position that moves along one axis at a time through an ActionQueue. Direction codes 2
 * to 9 choose the axis.
 */
public class PathTracker
{
    private int startX;
    private int startY;
    private int posX;
    private int posY;
    private byte direction;
    private ActionQueue track;
    
    public PathTracker() {
        this.track = new ActionQueue();
    }
    
    public void setStartX(final int startX) {
        this.startX = startX;
    }
    
    public void setStartY(final int startY) {
        this.startY = startY;
    }
    
    public void setTarget(final int n, final int n2) {
        this.setStartX(n);
        this.setStartY(n2);
    }
    
    public int getStartY() {
        return this.startY;
    }
    
    public int getPosX() {
        return this.posX;
    }
    
    public int getPosY() {
        return this.posY;
    }
    
    public byte getDirection() {
        return this.direction;
    }
    
    public void setDirection(final byte direction) {
        this.direction = direction;
    }
    
    public void moveX(final int posX) {
        this.posX = posX;
        this.track.getEngine().setValue(posX);
    }
    
    public void advance(final boolean b, final byte b2) {
        this.track.update();
        final int progress = this.track.getEngine().getValue();
        if (b) {
            // The flag chooses which axis receives the engine's progress. The direction changes
            // only once the queue has stopped running.
            this.posX = progress;
        }
        else {
            this.posY = progress;
        }
        if (!this.track.isRunning()) {
            this.setDirection(b2);
        }
    }
    
    // Stores the moving coordinate and resets the other axis to its start value.
    private void commit(final int n, final boolean b) {
        if (b) {
            this.posX = n;
            this.posY = this.startY;
        }
        else {
            this.posY = n;
            this.posX = this.startX;
        }
    }
    
    public boolean isHorizontal(final byte b) {
        boolean b2 = true;
        // Codes 2 to 5 are horizontal and 6 to 9 vertical. Any other code, including 1 from
        // setDelay, counts as horizontal.
        switch (b) {
            case 6:
            case 7:
            case 8:
            case 9: {
                b2 = false;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                b2 = true;
                break;
            }
        }
        return b2;
    }
    
    public void setDelay(final int n) {
        this.track.start(1);
        this.track.enqueueWait(n);
        this.track.begin();
        this.setDirection((byte)1);
    }
    
    public void animateCurve(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final byte b) {
        // Intermediate point of the two-part movement, 16 units off one end.
        int mid = n;
        // For n=0 and n2=100, even codes put mid at 116, past the end, and odd codes put it at
        // -16, behind the start. Codes outside 2 to 9 leave mid at n, so the first move has zero
        // length.
        switch (b) {
            case 2:
            case 4:
            case 6:
            case 8: {
                mid = n2 + ((n2 >= n) ? 16 : -16);
                break;
            }
            case 3:
            case 5:
            case 7:
            case 9: {
                mid = n + ((n2 >= n) ? -16 : 16);
                break;
            }
        }
        final boolean horizontal = this.isHorizontal(b);
        this.track.start(2);
        this.track.enqueueMove(n, mid, n3, n4);
        this.track.enqueueMove(mid, n2, n5, n6);
        this.track.begin();
        // The start value is committed right away, while the queue then animates towards n2.
        this.commit(n, horizontal);
        this.setDirection(b);
    }
    
    public void animateLine(final int n, final int n2, final int n3, final byte b) {
        final boolean horizontal = this.isHorizontal(b);
        // The move ends at the start value of the chosen axis.
        final int n4 = horizontal ? this.startX : this.startY;
        this.track.start(1);
        this.track.enqueueMove(n, n4, n2, n3);
        this.track.begin();
        this.commit(n, horizontal);
        this.setDirection(b);
    }
    
    public void animateLineReverse(final int n, final int n2, final int n3, final byte b) {
        final boolean horizontal = this.isHorizontal(b);
        final int n4 = horizontal ? this.startX : this.startY;
        this.track.start(1);
        // Runs from the axis start to n, with both rates negated.
        this.track.enqueueMove(n4, n, -n2, -n3);
        this.track.begin();
        this.commit(n, horizontal);
        this.setDirection(b);
    }
    
    public void jumpUp(final int n) {
        this.animateCurve(n, this.startX, -32, -48, 8, -2, (byte)4);
    }
    
    public void jumpDown(final int n) {
        this.animateCurve(this.startX, n, 8, -2, -32, -48, (byte)5);
    }
    
    public void stepUp(final int n) {
        this.animateLine(n, 10, 5, (byte)6);
    }
    
    public void stepDown(final int n) {
        this.animateLineReverse(n, 10, 5, (byte)9);
    }
    
    public void open() {
        // Starts one screen width past startX and moves back to startX. With a width of 240 and
        // startX 10, mid is -6.
        this.jumpUp(DisplayMode.screenWidth + this.startX);
    }
    
    public void finish() {
        this.jumpDown(-this.startX - DisplayMode.screenWidth);
    }
}
