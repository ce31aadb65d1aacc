/*
 * Decides whether a Mover sets off a rectangular zone. A plain zone fires on any overlap. An
 * inverted zone also needs the mover's grid position to have crossed an enabled edge between its
 * previous and current position. While suspended the zone never fires, and isLeaving reports the
 * mover's exit only in that state.
 */
package game.level;

import app.sprite.Rect;
import game.actor.Actor;
import game.actor.Mover;

import java.io.DataInputStream;

public class TriggerZone {

    public short groupId;
    public boolean inverted;
    public boolean checkLeft;
    public boolean checkRight;
    public boolean checkTop;
    public boolean checkBottom;
    public boolean useOffset;
    private boolean suspended;
    private Rect region;

    public TriggerZone() {
        groupId = 0;
        region = new Rect();
        inverted = false;
        checkLeft = true;
        checkRight = true;
        checkTop = true;
        checkBottom = true;
        useOffset = false;
    }

    /**
     * Reads the fields in this fixed order; the region is not in the stream and has to be set with
     * setRegion.
     */
    public void read(DataInputStream in) throws Exception {
        groupId = in.readShort();
        inverted = in.readBoolean();
        checkLeft = in.readBoolean();
        checkRight = in.readBoolean();
        checkTop = in.readBoolean();
        checkBottom = in.readBoolean();
        useOffset = in.readBoolean();
    }

    public void setRegion(Rect rect) {
        region.copyFrom(rect);
    }

    /**
     * Works on a copy, so region is left unchanged; with useOffset, the viewport rectangle
     * replaces the region entirely.
     */
    private Rect currentRegion(Mover mover) {
        Rect rect = new Rect(region);
        if (useOffset) {
            rect.copyFrom(Actor.map.getViewport().getRect());
        }
        return rect;
    }

    public boolean isTouching(Mover mover) {
        if (!suspended) {
            Rect rect = currentRegion(mover);
            if (mover.intersectsRect(rect)) {
                if (!inverted) {
                    return true;
                } else {
                    // An enabled edge fires when the previous grid coordinate lies outside it and
                    // the current one lies on or inside it; with a left edge of 10, a move from
                    // grid x 9 to 10 fires.
                    int gridX = mover.getGridX();
                    int gridY = mover.getGridY();
                    short prevGridX = mover.getPrevGridX();
                    short prevGridY = mover.getPrevGridY();
                    int left = rect.x;
                    int right = rect.x + rect.width;
                    int top = rect.y;
                    int bottom = rect.y + rect.height;
                    if (checkLeft && prevGridX < left && gridX >= left) {
                        return true;
                    }
                    if (checkRight && prevGridX > right && gridX <= right) {
                        return true;
                    }
                    if (checkTop && prevGridY < top && gridY >= top) {
                        return true;
                    }
                    if (checkBottom && prevGridY > bottom && gridY <= bottom) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isLeaving(Mover mover) {
        // Fires only while suspended, and only once the mover no longer overlaps the current
        // region.
        if (suspended && !mover.intersectsRect(currentRegion(mover))) {
            return true;
        }
        return false;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public Rect getRegion() {
        return region;
    }
}
