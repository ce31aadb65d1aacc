/*
 * Reads an actor's flags, point table and cursor from a stream in load, then places it along those
 * points and runs it each frame through update. Grid-relative points become world values through
 * setPosition, which converts only rows 0 and 1, or through translate, which converts every row
 * and then sets absolute so it converts no more. Motion along the path is queued into a Tracker by
 * playPingPong or startOrbit, and each updateTracker call steps it and copies its position. Events
 * of types 310 to 312 are started by handleEvent and stepped by tryHandleEvent, whose success sets
 * dirty for the next update to pass to animate.
 */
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
    /**
     * Mode 28 makes update skip its animate call.
     */
    public short mode;
    /**
     * Read by update: in phases 3 and 4 the sprite advances and a box is reset instead of
     * animating.
     */
    protected byte phase;
    protected short span;
    /**
     * When true the points already hold world values, so setPosition uses its arguments as given
     * and translate does nothing.
     */
    protected boolean absolute;
    protected short linkIndex;
    public boolean reversed;
    /**
     * Alpha value converted from the percentage stored in the stream.
     */
    public short alpha;
    protected boolean hidden2;
    protected boolean locked;
    /**
     * Path rows whose first two entries are x and y; each row's length comes from the stream, so
     * rows can hold more values.
     */
    protected short[][] points;
    /**
     * Index of the current row, used by moveToCursor and as the starting point of playPingPong.
     */
    protected short cursor;
    /**
     * Starting direction for playPingPong: true walks toward the last point first, false toward
     * point 0.
     */
    public boolean pingPong;
    protected boolean finished;
    /**
     * Built anew by playPingPong or startOrbit, replacing any earlier tracker.
     */
    protected Tracker tracker;
    /**
     * While false, update returns before doing anything.
     */
    protected boolean enabled;
    /**
     * Set when tryHandleEvent handles an event; update passes it to animate and then clears it.
     */
    private boolean dirty;

    /**
     * Starts enabled, so update runs as soon as the actor is visible and not hidden.
     */
    public PathWalker2()
    {
        this.enabled = true;
        this.actorKind = 6;
    }

    /**
     * Fields are read in a fixed order that must match the stream layout, with the point table
     * sent as a row count and then, for each row, a length followed by that many shorts. Methods
     * that read points[0] and points[1] need at least two rows.
     */
    public void load(final DataInputStream dataInputStream) throws Exception {
        this.id = dataInputStream.readShort();
        this.spriteId = dataInputStream.readShort();
        this.span = dataInputStream.readShort();
        this.absolute = dataInputStream.readBoolean();
        // Stored one-based, so a stored 0 becomes -1, which getTargetIndex treats as "use the
        // current frame".
        this.linkIndex = (short)(dataInputStream.readShort() - 1);
        this.reversed = dataInputStream.readBoolean();
        this.alpha = (short)ColorUtil.percentToAlpha(dataInputStream.readShort());
        this.hidden2 = dataInputStream.readBoolean();
        this.locked = dataInputStream.readBoolean();
        this.finished = dataInputStream.readBoolean();
        this.visible = dataInputStream.readBoolean();
        final short rowCount = dataInputStream.readShort();
        this.points = new short[rowCount][];
        for (int i = 0; i < rowCount; ++i) {
            final short rowLength = dataInputStream.readShort();
            this.points[i] = new short[rowLength];
            for (int j = 0; j < rowLength; ++j) {
                this.points[i][j] = dataInputStream.readShort();
            }
        }
        this.cursor = dataInputStream.readShort();
        this.pingPong = dataInputStream.readBoolean();
    }
    
    public void onReset() {
    }
    
    protected void onStep(final byte state, final byte face) {
    }
    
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
        // Cleared on every active frame, before the phase step and afterUpdate run.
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
    
    /**
     * Hook run by update after the phase step and before the animate check, so a phase set here is
     * seen in the same frame.
     */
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
     * Inclusive end of a run of span items starting at n: with span 3, spanEnd(5) is 7, and with
     * span 0 the end falls one before the start.
     */
    protected int spanEnd(final int n) {
        return n + this.span - 1;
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
     * Exact match of the actor's grid position against row n, in whatever units the points hold at
     * that moment.
     */
    protected boolean isAt(final int n) {
        return this.getGridX() == this.points[n][0] && this.getGridY() == this.points[n][1];
    }
    
    /**
     * Shifts every point through translate, so it has no effect once absolute is set.
     */
    protected void moveByAnchor(final int flags) {
        final Point2 anchorOffset = this.anchorOffset(flags);
        this.translate(anchorOffset.x, anchorOffset.y);
    }
    
    // Maps anchor flag bits to an offset within one cell of the context.
    protected Point2 anchorOffset(final int flags) {
        // Horizontally 0x4 is tested before 0x1 (half a tile) and 0x8 (a full tile); vertically
        // 0x10 comes before 0x2 or 0x40 (half) and 0x20 (full), and no matching bit gives 0. With
        // 16-pixel tiles, flags 0x9 give x 8 because 0x1 is tested before 0x8, and y 0.
        int x = 0;
        int y = 0;
        if ((flags & 0x4) != 0x0) {
            x = 0;
        }
        else if ((flags & 0x1) != 0x0) {
            x = Actor.map.getTileWidth() / 2;
        }
        else if ((flags & 0x8) != 0x0) {
            x = Actor.map.getTileWidth();
        }
        if ((flags & 0x10) != 0x0) {
            y = 0;
        }
        else if ((flags & 0x2) != 0x0 || (flags & 0x40) != 0x0) {
            y = Actor.map.getTileHeight() / 2;
        }
        else if ((flags & 0x20) != 0x0) {
            y = Actor.map.getTileHeight();
        }
        return new Point2(x, y);
    }
    
    /**
     * In the relative case the actor is placed one tile height below the converted point, and row
     * 1 gets one extra tile on each axis, so rows 0 and 1 become opposite corners of a box. Rows
     * past 1 stay in grid units, and absolute is left unchanged, so each call converts again.
     */
    protected void setPosition(final int x, final int y) {
        if (this.absolute) {
            this.setGridPos(x, y);
        }
        else {
            final short cellWidth = (short)Actor.map.getTileWidth();
            final short cellHeight = (short)Actor.map.getTileHeight();
            this.setGridPos(Actor.map.toPixelX(x), Actor.map.toPixelY(y) + cellHeight);
            // Converts the first two path points from grid to world coordinates.
            this.points[0][0] = (short)Actor.map.toPixelX(this.points[0][0]);
            this.points[0][1] = (short)Actor.map.toPixelY(this.points[0][1]);
            this.points[1][0] = (short)(Actor.map.toPixelX(this.points[1][0]) + cellWidth);
            this.points[1][1] = (short)(Actor.map.toPixelY(this.points[1][1]) + cellHeight);
        }
    }
    
    /**
     * Row 0 is the box origin minus the margins, and the size runs to row 1 plus one tile, with
     * each margin added on both sides. With 16-pixel tiles, points (32,48) and (64,48) and margins
     * 4 and 2 give offset (28,46) and size 56 by 20.
     */
    protected void setBoxFromPoints(final int marginX, final int marginY) {
        final int width = Actor.map.getTileWidth();
        final int height = Actor.map.getTileHeight();
        final short x = this.points[0][0];
        final short y = this.points[0][1];
        final int spanX = this.points[1][0] - x + width;
        final int spanY = this.points[1][1] - y + height;
        this.motion.setOffset(x - marginX, y - marginY);
        this.motion.setRect(0, 0, spanX + marginX * 2, spanY + marginY * 2);
    }
    
    /**
     * Action 1 enables, 2 disables and 3 toggles; the result is true only when the flag changed,
     * so enabling an enabled walker returns false, as does any other action.
     */
    protected boolean applyState(final int action) {
        boolean changed = false;
        switch (action) {
            case 1: {
                if (!this.isEnabled()) {
                    this.enable();
                    changed = true;
                    break;
                }
                break;
            }
            case 2: {
                if (this.isEnabled()) {
                    this.disable();
                    changed = true;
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
                changed = true;
                break;
            }
        }
        return changed;
    }
    
    public boolean applyAction(final int action) {
        return false;
    }
    
    /**
     * Unlike setPosition, this converts every row and adds the same offset to each.
     */
    protected void translate(final int dx, final int dy) {
        if (this.absolute) {
            return;
        }
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = (short)(Actor.map.toPixelX(this.points[i][0]) + dx);
            this.points[i][1] = (short)(Actor.map.toPixelY(this.points[i][1]) + dy);
        }
        // The points now hold world values, so a second anchoring (a subclass's onReset anchors
        // before its base's) leaves them alone.
        this.absolute = true;
    }
    
    /**
     * Uses the tile width for either axis: 3 cells with 16-pixel tiles give 48, cast to a short.
     */
    protected short scale(final short cells) {
        return (short)(cells * Actor.map.getTileWidth());
    }
    
    /**
     * The cursor must be a valid row index.
     */
    protected void moveToCursor() {
        this.setGridPos(this.points[this.cursor][0], this.points[this.cursor][1]);
    }
    
    protected void moveTo(final short radius, final short angle) {
        final Point2 point = Motion.polarOffset(this.points[0][0], this.points[0][1], radius, angle);
        this.setGridPos(point.x, point.y);
    }
    
    protected int getTargetIndex() {
        // -1 means no link was stored, and the current frame is used instead.
        return (this.linkIndex == -1) ? this.sprite.getFrameType() : this.linkIndex;
    }
    
    /**
     * Draws one line between each pair of consecutive points, each mapped to the screen through
     * the viewport; fewer than two points draw nothing.
     */
    public void paintPath(final Graphics graphics) {
        final Viewport viewport = Actor.map.getViewport();
        final int segmentCount = this.points.length - 1;
        graphics.setColor(16776960);
        for (int i = 0; i < segmentCount; ++i) {
            graphics.drawLine(viewport.toScreenX(this.points[i][0]), viewport.toScreenY(this.points[i][1]), viewport.toScreenX(this.points[i + 1][0]), viewport.toScreenY(this.points[i + 1][1]));
        }
    }
    
    protected void updateTracker() {
        // Does nothing until playPingPong or startOrbit has created a tracker.
        if (this.tracker != null) {
            this.tracker.step();
            this.setGridPos(this.tracker.getX(), this.tracker.getY());
        }
    }
    
    // Builds a back-and-forth run over all path points starting at the cursor.
    protected void playPingPong(final short delay, final short moveSpeed, final short accel) {
        this.tracker = new Tracker();
        this.trackPoint(this.cursor);
        // The start position is set before the loop is opened, so only the legs that follow are
        // repeated.
        this.trackStart();
        final int length = this.points.length;
        // A round trip has 2 * length - 2 legs. With 3 points, cursor 1 and pingPong true, the
        // cursor visits 2, 1, 0, 1 and ends where it began; a single point gives no legs. Each leg
        // adds a move and then a delay.
        final int legCount = 2 * length - 2;
        // Local copies, so the fields keep their values.
        boolean pingPong = this.pingPong;
        int cursor = this.cursor;
        for (int i = 0; i < legCount; ++i) {
            if (pingPong) {
                ++cursor;
                if (cursor == length - 1) {
                    pingPong = false;
                }
            }
            else if (--cursor == 0) {
                pingPong = true;
            }
            this.trackPointTo(cursor, moveSpeed, accel);
            this.trackDelay(delay);
        }
        this.trackEnd();
    }
    
    /**
     * Replaces any tracker with one holding a single orbit around point 0.
     */
    protected void startOrbit(final short startAngle, final boolean positiveStep, final short angleStep, final short radius) {
        this.tracker = new Tracker();
        this.trackOrbit(startAngle, positiveStep, angleStep, radius);
    }
    
    protected void trackPoint(final int index) {
        this.tracker.setPosition(this.points[index][0], this.points[index][1]);
    }
    
    protected void trackPointTo(final int index, final short moveSpeed, final short accel) {
        this.tracker.addAxisMotion(this.points[index][0], this.points[index][1], moveSpeed, accel);
    }
    
    protected void trackAcceleratingTo(final int index, final short accel) {
        this.tracker.addAxisMotion(this.points[index][0], this.points[index][1], (short)0, accel);
    }
    
    protected void trackSteadyTo(final int index, final short moveSpeed) {
        this.tracker.addAxisMotion(this.points[index][0], this.points[index][1], moveSpeed, (short)0);
    }
    
    protected void trackOrbit(final short startAngle, final boolean positiveStep, final short angleStep, final short radius) {
        // The flag chooses the sign of angleStep.
        this.tracker.addOrbit(startAngle, this.points[0][0], this.points[0][1], radius, positiveStep ? angleStep : ((short)(-angleStep)));
    }
    
    protected void trackDelay(final short delay) {
        this.tracker.addDelay(delay);
    }
    
    /**
     * Opens a loop with count -1, which trackEnd closes; steps added between the two form the loop
     * body.
     */
    protected void trackStart() {
        this.tracker.beginLoop((short)-1);
    }
    
    protected void trackEnd() {
        this.tracker.endLoop();
    }
    
    public short getSpan() {
        return this.span;
    }
    
    /**
     * Types 310, 311 and 312 start a direction action, an x move and a y move; other types are
     * ignored.
     */
    public void handleEvent(final Node node) {
        switch (node.type) {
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
    
    /**
     * Same dispatch as handleEvent, but it calls the stepping method and returns its result; a
     * true result marks dirty, so the next update passes true to animate.
     */
    public boolean tryHandleEvent(final Node node) {
        boolean handled = false;
        switch (node.type) {
            case 310: {
                handled = this.updateDirAction(node);
                break;
            }
            case 311: {
                handled = this.updateMoveX(node);
                break;
            }
            case 312: {
                handled = this.updateMoveY(node);
                break;
            }
        }
        if (handled) {
            this.dirty = true;
        }
        return handled;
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
    protected boolean advanceTo(final byte state) {
        if (this.sprite.isLastFrame()) {
            this.setMoveDir(state);
            return true;
        }
        return false;
    }
}
