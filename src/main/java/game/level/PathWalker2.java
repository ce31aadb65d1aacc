package game.level;

import app.graphics.Viewport;
import app.sprite.Point2;
import app.sprite.ColorUtil;
import game.widget.Node;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An actor that walks a list of path points read from a stream. Phases 3 and 4 make update advance
 * the sprite and then finish a turn or end a move (its box from the new frame or its hit rect).
 */
public class PathWalker2 extends Actor
{
    public short mode;
    protected byte phase;
    protected short span;
    protected boolean absolute;
    protected short linkIndex;
    public boolean reversed;
    public short speed2;
    protected boolean hidden2;
    protected boolean locked;
    protected short[][] points;
    protected short cursor;
    public boolean pingPong;
    protected boolean finished;
    protected Tracker tracker;
    protected boolean enabled;
    private boolean dirty;

    public PathWalker2()
    {
        this.enabled = true;
        this.actorKind = 6;
    }

    /**
     * Fields are read in a fixed order that must match the writer, because one misplaced read
     * shifts every later value. Each path row carries its own length, so rows can differ in size.
     * A negative count makes the array allocation throw.
     */
    public void load(final DataInputStream dataInputStream) throws Exception {
        this.frame = dataInputStream.readShort();
        this.spriteId = dataInputStream.readShort();
        this.span = dataInputStream.readShort();
        this.absolute = dataInputStream.readBoolean();
        // Stored one-based, so a stored 0 becomes -1, which getTargetIndex treats as "use the
        // current frame".
        this.linkIndex = (short)(dataInputStream.readShort() - 1);
        this.reversed = dataInputStream.readBoolean();
        this.speed2 = (short)ColorUtil.percentToAlpha(dataInputStream.readShort());
        this.hidden2 = dataInputStream.readBoolean();
        this.locked = dataInputStream.readBoolean();
        this.finished = dataInputStream.readBoolean();
        this.visible = dataInputStream.readBoolean();
        final short short1 = dataInputStream.readShort();
        this.points = new short[(int)short1][];
        for (int i = 0; i < short1; ++i) {
            final short short2 = dataInputStream.readShort();
            this.points[i] = new short[(int)short2];
            for (int j = 0; j < short2; ++j) {
                this.points[i][j] = dataInputStream.readShort();
            }
        }
        this.cursor = dataInputStream.readShort();
        this.pingPong = dataInputStream.readBoolean();
    }
    
    public void onReset() {
    }
    
    protected void onStep(final byte b, final byte b2) {
    }
    
    /**
     * Nothing runs unless the walker is not hidden, is visible and is enabled.
     */
    public void update() {
        if (this.isHidden()) {
            return;
        }
        if (!this.isVisible()) {
            return;
        }
        if (!this.isEnabled()) {
            return;
        }
        this.setStateFlag(false);
        if (this.phase == 3) {
            this.sprite.nextFrame();
            this.resetBox();
        }
        else if (this.phase == 4) {
            this.sprite.nextFrame();
            this.resetHitBox();
        }
        this.afterUpdate();
        // The phase is read again after afterUpdate, so if a subclass sets phase 3 or 4 there,
        // dirty stays set for a later frame. Otherwise a pending dirty flag is passed to animate
        // once (except in mode 28) and then cleared.
        if (this.phase != 3 && this.phase != 4) {
            if (this.mode != 28) {
                this.animate(this.dirty);
            }
            if (this.dirty) {
                this.dirty = false;
            }
            return;
        }
    }
    
    protected void afterUpdate() {
    }
    
    public short getMode() {
        return this.mode;
    }
    
    public byte getPhase() {
        return this.phase;
    }
    
    public boolean isDead() {
        return this.finished;
    }
    
    /**
     * Last index of a run of span items that starts at n. For n=4 and span=3 this gives 6. A span
     * of 0 gives n-1.
     */
    protected int spanEnd(final int n) {
        return n + (int)this.span - 1;
    }
    
    public void enable() {
        this.enabled = true;
    }
    
    public void disable() {
        this.enabled = false;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    /**
     * Compares only the first two entries of row n, so each row needs at least two.
     */
    protected boolean isAt(final int n) {
        return this.getGridX() == this.points[n][0] && this.getGridY() == this.points[n][1];
    }
    
    protected void moveByAnchor(final int n) {
        final Point2 anchorOffset = this.anchorOffset(n);
        this.translate(anchorOffset.x, anchorOffset.y);
    }
    
    // Maps anchor flag bits to an offset within one cell of the context.
    protected Point2 anchorOffset(final int n) {
        int n2 = 0;
        int n3 = 0;
        // Only one horizontal bit takes effect, in the order 0x4, 0x1, 0x8. With a cell width of
        // 16, flag 0x1 gives 8. No horizontal bit gives 0.
        if ((n & 0x4) != 0x0) {
            n2 = 0;
        }
        else if ((n & 0x1) != 0x0) {
            n2 = Actor.map.getTileCountX() / 2;
        }
        else if ((n & 0x8) != 0x0) {
            n2 = Actor.map.getTileCountX();
        }
        // Vertical bits are checked in the order 0x10, then 0x2 or 0x40, then 0x20.
        if ((n & 0x10) != 0x0) {
            n3 = 0;
        }
        else if ((n & 0x2) != 0x0 || (n & 0x40) != 0x0) {
            n3 = Actor.map.getTileCountY() / 2;
        }
        else if ((n & 0x20) != 0x0) {
            n3 = Actor.map.getTileCountY();
        }
        return new Point2(n2, n3);
    }
    
    protected void setPosition(final int n, final int n2) {
        // Absolute positions are used as given. Otherwise grid values are turned into world
        // values, and y is moved down one cell height.
        if (this.absolute) {
            this.setGridPos(n, n2);
        }
        else {
            final short n3 = (short)Actor.map.getTileCountX();
            final short n4 = (short)Actor.map.getTileCountY();
            this.setGridPos(Actor.map.toPixelX(n), Actor.map.toPixelY(n2) + n4);
            // Converts the first two path points from grid to world coordinates.
            this.points[0][0] = (short)Actor.map.toPixelX(this.points[0][0]);
            this.points[0][1] = (short)Actor.map.toPixelY(this.points[0][1]);
            // Point 1 is also shifted by one whole cell in each direction.
            this.points[1][0] = (short)(Actor.map.toPixelX(this.points[1][0]) + n3);
            this.points[1][1] = (short)(Actor.map.toPixelY(this.points[1][1]) + n4);
        }
    }
    
    /**
     * The clip spans from point 0 to point 1 plus one cell, widened by the margin on every side.
     * For points (10,20) and (40,20), a 16x16 cell and margins 2 and 3, this gives origin (8,17)
     * and size 50x22.
     */
    protected void drawOutline(final int origin, final int origin2) {
        final int width = Actor.map.getTileCountX();
        final int height = Actor.map.getTileCountY();
        final short n = this.points[0][0];
        final short n2 = this.points[0][1];
        final int n3 = this.points[1][0] - n + width;
        final int n4 = this.points[1][1] - n2 + height;
        final int n5 = n - origin;
        final int n6 = n2 - origin2;
        final int n7 = n3 + origin * 2;
        final int n8 = n4 + origin2 * 2;
        this.motion.setOffset(n5, n6);
        this.motion.setRect(0, 0, n7, n8);
    }
    
    /**
     * Code 1 enables and code 2 disables, each returning true only if the state changed. Code 3
     * always toggles and returns true. Any other code does nothing and returns false.
     */
    protected boolean applyState(final int n) {
        boolean b = false;
        switch (n) {
            case 1: {
                if (!this.isEnabled()) {
                    this.enable();
                    b = true;
                    break;
                }
                break;
            }
            case 2: {
                if (this.isEnabled()) {
                    this.disable();
                    b = true;
                    break;
                }
                break;
            }
            case 3: {
                if (this.isEnabled()) {
                    this.disable();
                }
                else {
                    this.enable();
                }
                b = true;
                break;
            }
        }
        return b;
    }
    
    public boolean isBlocked(final int n) {
        return false;
    }
    
    protected void translate(final int n, final int n2) {
        if (this.absolute) {
            return;
        }
        // Every row is converted and offset in place, and results are truncated to short.
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = (short)(Actor.map.toPixelX(this.points[i][0]) + n);
            this.points[i][1] = (short)(Actor.map.toPixelY(this.points[i][1]) + n2);
        }
        // The points now hold world values, so a second anchoring (a subclass's onReset anchors
        // before its base's) leaves them alone.
        this.absolute = true;
    }
    
    /**
     * Result is truncated to short. For example, 3 cells of width 16 give 48.
     */
    protected short scale(final short n) {
        return (short)(n * Actor.map.getTileCountX());
    }
    
    protected void moveToCursor() {
        // The cursor must be a valid row index.
        this.setGridPos(this.points[this.cursor][0], this.points[this.cursor][1]);
    }
    
    protected void moveTo(final short n, final short n2) {
        final Point2 interpolate = Motion.polarOffset(this.points[0][0], this.points[0][1], n, n2);
        this.setGridPos(interpolate.x, interpolate.y);
    }
    
    protected int getTargetIndex() {
        // -1 means no link was stored, and the current frame is used instead.
        return (this.linkIndex == -1) ? this.sprite.getFrameType() : ((int)this.linkIndex);
    }
    
    public void paintPath(final Graphics graphics) {
        final Viewport viewport = Actor.map.getViewport();
        final int n = this.points.length - 1;
        // 0xFFFF00, yellow. With fewer than two points no line is drawn.
        graphics.setColor(16776960);
        for (int i = 0; i < n; ++i) {
            graphics.drawLine(viewport.toScreenX(this.points[i][0]), viewport.toScreenY(this.points[i][1]), viewport.toScreenX(this.points[i + 1][0]), viewport.toScreenY(this.points[i + 1][1]));
        }
    }
    
    protected void updateTracker() {
        // Does nothing until playPingPong or startMove has created a tracker.
        if (this.tracker != null) {
            this.tracker.step();
            this.setGridPos(this.tracker.getX(), this.tracker.getY());
        }
    }
    
    // Builds a back-and-forth run over all path points starting at the cursor.
    protected void playPingPong(final short n, final short n2, final short n3) {
        this.tracker = new Tracker();
        this.trackPoint(this.cursor);
        this.trackStart();
        final int length = this.points.length;
        // One full cycle returns to the cursor. For length 4, cursor 1 and pingPong set, the
        // visits are 2,3,2,1,0,1. Locals are used so that cursor and pingPong keep their values.
        final int n4 = 2 * length - 2;
        boolean pingPong = this.pingPong;
        int cursor = this.cursor;
        for (int i = 0; i < n4; ++i) {
            if (pingPong) {
                ++cursor;
                if (cursor == length - 1) {
                    pingPong = false;
                }
            }
            else if (--cursor == 0) {
                pingPong = true;
            }
            this.trackPointTo(cursor, n2, n3);
            this.trackStep(n);
        }
        this.trackEnd();
    }
    
    protected void startMove(final short n, final boolean b, final short n2, final short n3) {
        this.tracker = new Tracker();
        this.trackSegment(n, b, n2, n3);
    }
    
    protected void trackPoint(final int n) {
        this.tracker.setPosition(this.points[n][0], this.points[n][1]);
    }
    
    protected void trackPointTo(final int n, final short n2, final short n3) {
        this.tracker.addAxisMotion(this.points[n][0], this.points[n][1], n2, n3);
    }
    
    protected void trackPointHoriz(final int n, final short n2) {
        this.tracker.addAxisMotion(this.points[n][0], this.points[n][1], (short)0, n2);
    }
    
    protected void trackPointVert(final int n, final short n2) {
        this.tracker.addAxisMotion(this.points[n][0], this.points[n][1], n2, (short)0);
    }
    
    protected void trackSegment(final short n, final boolean b, final short n2, final short n3) {
        // The flag chooses the sign of n2.
        this.tracker.addOrbit(n, this.points[0][0], this.points[0][1], n3, b ? n2 : ((short)(-n2)));
    }
    
    protected void trackStep(final short n) {
        this.tracker.addDelay(n);
    }
    
    protected void trackStart() {
        this.tracker.beginLoop((short)-1);
    }
    
    protected void trackEnd() {
        this.tracker.endLoop();
    }
    
    public short getSpan() {
        return this.span;
    }
    
    public void handleEvent(final Node node) {
        switch (node.x) {
            case 310: {
                this.startDirAction(node);
                break;
            }
            case 311: {
                this.startMoveX(node);
                break;
            }
            case 312: {
                this.startMoveY(node);
                break;
            }
        }
    }
    
    public boolean tryHandleEvent(final Node node) {
        boolean b = false;
        switch (node.x) {
            case 310: {
                b = this.updateDirAction(node);
                break;
            }
            case 311: {
                b = this.updateMoveX(node);
                break;
            }
            case 312: {
                b = this.updateMoveY(node);
                break;
            }
        }
        // A handled event marks the walker dirty, and update forwards that once.
        if (b) {
            this.dirty = true;
        }
        return b;
    }

    /**
     * The sprite sequence for animation slot n: a level object's sprite holds its animations from
     * sequence 0 on, in slot order.
     */
    protected int frameOf(final int n) {
        return n;
    }

    /**
     * Like setMoveDirIfLast, but reports whether the state moved on.
     */
    protected boolean advanceTo(final byte b) {
        if (this.sprite.isLastFrame()) {
            this.setMoveDir(b);
            return true;
        }
        return false;
    }
}
