package game.widget;

import app.sprite.Rect;
import game.ScrollPanel;

/**
 * Collision probe built from a base {@link Rect}, an orientation code and a
 * world offset. The resolved rectangle is cached and recomputed only after a
 * setter marks it dirty. Edge regions derived from it are used to clamp
 * movement against map tiles and against other cursors.
 */
public final class Cursor {
    /** Base local rectangle, transformed by {@link #orientation} and offset by {@link #offsetX}/{@link #offsetY}. */
    private Rect bounds = new Rect();

    /** Resolved world-space rectangle derived from the configuration; valid only when not dirty. */
    private Rect resolved = new Rect();

    /** True when {@link #resolved} no longer reflects the current configuration. */
    private boolean dirty;

    /** World-space horizontal offset applied when resolving {@link #resolved}. */
    private int offsetX;

    /** World-space vertical offset applied when resolving {@link #resolved}. */
    private int offsetY;

    /** Orientation code passed to {@link Rect#transformOrientation(int)}. */
    private int orientation;

    /** Reusable rectangles returned by the edge accessors. */
    private Rect leftRect = new Rect();
    private Rect rightRect = new Rect();
    private Rect topRect = new Rect();
    private Rect bottomRect = new Rect();
    private Rect leftOfRect = new Rect();
    private Rect rightOfRect = new Rect();
    private Rect aboveRect = new Rect();
    private Rect belowRect = new Rect();

    /**
     * Only this rectangle's position is ever written in this class, from the raw offsets. Its size
     * is not derived from resolve(), so the base rect and orientation do not affect it.
     */
    private Rect scratchRect = new Rect();

    /** Work buffers shared across helpers to avoid per-call allocation. */
    private static Rect workRect = new Rect();
    private static Rect workRect2 = new Rect();

    /**
     * Sets the horizontal world offset and marks the resolved bounds dirty only
     * when the value actually changes.
     */
    public void setX(int offsetX) {
        // The equality guard keeps an unchanged offset from forcing a recompute on the next
        // resolve().
        if (this.offsetX != offsetX) {
            this.offsetX = offsetX;
            markDirty();
        }
    }

    /**
     * Sets the vertical world offset and marks the resolved bounds dirty only
     * when the value actually changes.
     */
    public void setY(int offsetY) {
        if (this.offsetY != offsetY) {
            this.offsetY = offsetY;
            markDirty();
        }
    }

    /** Sets both world offsets at once (marks dirty only if either value changed). */
    public void setOffset(int x, int y) {
        // Each axis is compared separately, so changing only one of them still marks the bounds
        // dirty.
        setX(x);
        setY(y);
    }

    /** @return the current vertical world offset. */
    public int getY() {
        return offsetY;
    }

    /** Sets the orientation code and marks the resolved bounds dirty. */
    public void setFlip(int orientation) {
        // Unlike the offset setters, this marks dirty even when the code is unchanged.
        this.orientation = orientation;
        markDirty();
    }

    /** Sets the base rectangle in local space and marks the resolved bounds dirty. */
    public void setRect(int x, int y, int width, int height) {
        bounds.set(x, y, width, height);
        markDirty();
    }

    /** @return the base local rectangle (not the resolved world-space rectangle). */
    public Rect getRect() {
        // This returns the live base rectangle. Mutating it directly does not mark dirty, so
        // resolve() keeps returning the previously resolved rectangle until a setter is called.
        return bounds;
    }

    /** Copies the supplied rectangle into the base local rectangle and marks dirty. */
    public void setRect(Rect rect) {
        setRect(rect.x, rect.y, rect.width, rect.height);
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Resolves the local {@link #bounds} into {@link #resolved} by copying,
     * applying the orientation transform, and finally applying the world
     * offsets.
     */
    private void updateBounds() {
        // The offset is added after the orientation transform, so the offset itself is never
        // transformed. Swapping these steps would feed the world position into
        // transformOrientation.
        resolved.copyFrom(bounds);
        resolved.transformOrientation(orientation);
        resolved.translate(offsetX, offsetY);
    }

    /** @return the x-coordinate of the resolved rectangle's center. */
    public int getCenterX() {
        Rect rect = resolve();
        // The shift halves the width, rounding down for non-negative widths. For example, x = 10
        // and width = 7 give a center of 13.
        return rect.x + (rect.width >> 1);
    }

    /** @return the y-coordinate of the resolved rectangle's center. */
    public int getCenterY() {
        Rect rect = resolve();
        return rect.y + (rect.height >> 1);
    }

    /**
     * @return the resolved world-space rectangle, recomputing it only if dirty.
     *         The returned rectangle must not be mutated by callers.
     */
    public Rect resolve() {
        // dirty starts false, so before any setter runs this returns the freshly constructed
        // resolved rectangle rather than anything derived from the configuration.
        if (dirty) {
            updateBounds();
            dirty = false;
        }
        return resolved;
    }

    /** @return the resolved rectangle's left edge strip ({@link Rect#leftEdgeInto}). */
    public Rect leftRect() {
        // All edge accessors fill and return the same instance each time. A second call overwrites
        // the earlier result, so copy it if both are needed.
        resolve().leftEdgeInto(leftRect);
        return leftRect;
    }

    /** @return the resolved rectangle's right edge strip ({@link Rect#rightEdgeInto}). */
    public Rect rightRect() {
        resolve().rightEdgeInto(rightRect);
        return rightRect;
    }

    /** @return the resolved rectangle's top edge strip ({@link Rect#topEdgeInto}). */
    public Rect topRect() {
        resolve().topEdgeInto(topRect);
        return topRect;
    }

    /** @return the resolved rectangle's bottom edge strip ({@link Rect#bottomEdgeInto}). */
    public Rect bottomRect() {
        resolve().bottomEdgeInto(bottomRect);
        return bottomRect;
    }

    /** @return the resolved rectangle's {@link Rect#leftOfInto} region. */
    public Rect leftOfRect() {
        resolve().leftOfInto(leftOfRect);
        return leftOfRect;
    }

    /** @return the resolved rectangle's {@link Rect#rightOfInto} region. */
    public Rect rightOfRect() {
        resolve().rightOfInto(rightOfRect);
        return rightOfRect;
    }

    /**
     * @return a new rectangle covering the upper half of the resolved
     *         rectangle, one pixel short of half its height.
     */
    public Rect upperHalfRect() {
        Rect rect = resolve();
        // With height 20, i is 10 and the result covers rows y..y+8 with height 9. A height of 0
        // or 1 gives height -1.
        int i = rect.height >> 1;
        return new Rect(rect.x, rect.y, rect.width, i - 1);
    }

    /**
     * @return a new rectangle covering the lower half of the resolved
     *         rectangle, starting one pixel below its middle.
     */
    public Rect lowerHalfRect() {
        Rect rect = resolve();
        int i = rect.height >> 1;
        // With height 20, this starts at y + 11 with height 10, so row y + 10 belongs to neither
        // half.
        return new Rect(rect.x, rect.y + i + 1, rect.width, i);
    }

    /** @return the resolved rectangle's {@link Rect#aboveInto} region. */
    public Rect aboveRect() {
        resolve().aboveInto(aboveRect);
        return aboveRect;
    }

    /** @return the resolved rectangle's {@link Rect#belowInto} region. */
    public Rect belowRect() {
        resolve().belowInto(belowRect);
        return belowRect;
    }

    /** Finds the first collision tile along the left side of the resolved rectangle. */
    public int queryLeft(ScrollPanel scrollPanel, int flags) {
        return findFirst(leftRect(), scrollPanel, flags);
    }

    /** Finds the first collision tile along the right side of the resolved rectangle. */
    public int queryRight(ScrollPanel scrollPanel, int flags) {
        return findFirst(rightRect(), scrollPanel, flags);
    }

    /**
     * Static helper: finds the first collision tile inside the
     * {@link Rect#belowInto} region of the given rectangle.
     */
    public static int queryRect(Rect rect, ScrollPanel scrollPanel, int flags) {
        // Unlike the instance accessors, this allocates a new Rect on every call.
        Rect result = new Rect();
        rect.belowInto(result);
        return findFirst(result, scrollPanel, flags);
    }

    /**
     * Clamps a horizontal delta for the {@link #leftOfRect()} region against
     * blocking tiles.
     */
    public int advanceLeft(int delta, ScrollPanel scrollPanel, int flags) {
        return scanX(leftOfRect(), delta, scrollPanel, flags, false);
    }

    /** Same as {@link #advanceLeft} but using the {@link #rightOfRect()} region. */
    public int advanceRight(int delta, ScrollPanel scrollPanel, int flags) {
        return scanX(rightOfRect(), delta, scrollPanel, flags, true);
    }

    /**
     * Clamps a vertical delta for the {@link #aboveRect()} region against
     * blocking tiles.
     */
    public int advanceUp(int delta, ScrollPanel scrollPanel, int flags) {
        return scanY(aboveRect(), delta, scrollPanel, flags, false);
    }

    /** Same as {@link #advanceUp} but using the {@link #belowRect()} region. */
    public int advanceDown(int delta, ScrollPanel scrollPanel, int flags) {
        return scanY(belowRect(), delta, scrollPanel, flags, true);
    }

    /**
     * Moves the scratch rectangle to the current offsets and tests the tiles
     * it overlaps against the flag mask.
     */
    public boolean hitsTiles(ScrollPanel scrollPanel, int flags) {
        scratchRect.x = offsetX;
        scratchRect.y = offsetY;
        // Any non-zero mapFlags result counts as a hit; the actual flag bits are discarded.
        return findFirst(scratchRect, scrollPanel, flags) != 0;
    }

    /**
     * Moves the scratch rectangle to the current offsets and clamps a vertical
     * delta for it against blocking tiles.
     */
    public int advanceToFloor(int delta, ScrollPanel scrollPanel, int flags) {
        scratchRect.x = offsetX;
        scratchRect.y = offsetY;
        // Like hitsTiles, this sweeps scratchRect at the raw offsets, not the resolved rectangle.
        return scanY(scratchRect, delta, scrollPanel, flags, true);
    }

    /** Finds the first collision tile in the {@link Rect#belowInto} region of the resolved rectangle. */
    public int queryInside(ScrollPanel scrollPanel, int flags) {
        return queryRect(resolve(), scrollPanel, flags);
    }

    /** Finds the first collision tile in the full resolved rectangle. */
    public int queryTiles(ScrollPanel scrollPanel, int flags) {
        return findFirst(resolve(), scrollPanel, flags);
    }

    /** Clamps a horizontal delta so this cursor's left-of region avoids the other cursor's right edge strip. */
    public int clipLeft(Cursor other, int delta) {
        return clipX(leftOfRect(), delta, other.rightRect());
    }

    /** Clamps a horizontal delta so this cursor's right-of region avoids the other cursor's left edge strip. */
    public int clipRight(Cursor other, int delta) {
        return clipX(rightOfRect(), delta, other.leftRect());
    }

    /** Clamps a vertical delta so this cursor's above region avoids the other cursor's bottom edge strip. */
    public int clipUp(Cursor other, int delta) {
        return clipY(aboveRect(), delta, other.bottomRect());
    }

    /** Clamps a vertical delta so this cursor's below region avoids the other cursor's top edge strip. */
    public int clipDown(Cursor other, int delta) {
        return clipY(belowRect(), delta, other.topRect());
    }

    /** @return true if this cursor's below region overlaps the other cursor's top edge strip. */
    public boolean overlaps(Cursor other) {
        return belowRect().intersects(other.topRect());
    }

    /** @return true if this cursor's resolved rectangle intersects the other's resolved rectangle. */
    public boolean isTouching(Cursor other) {
        return resolve().intersects(other.resolve());
    }

    // =========================================================================
    //  CORE CLAMPING PRIMITIVES
    // =========================================================================

    /**
     * Clamps a horizontal delta against {@code rect} by testing each tile the
     * swept rectangle overlaps, left-to-right for rightward motion and
     * right-to-left for leftward. Clamps against the first blocking tile found.
     *
     * @param rect     the base rectangle being moved
     * @param delta    candidate horizontal offset in pixels
     * @param useLeftEdge {@code true} to clamp against the tile's left edge,
     *                 {@code false} to clamp against its right edge
     */
    private static int scanX(Rect rect, int delta, ScrollPanel scrollPanel, int flags, boolean useLeftEdge) {
        // A delta of 0 skips scanning and comes back unchanged.
        if (delta > 0) {
            // The swept area runs from the current left edge to the right edge plus delta. For
            // example, x = 10, width = 8 and delta = 5 give width 13.
            workRect.set(rect.x, rect.y, rect.width + delta, rect.height);
            int minCol = scrollPanel.toTileX(workRect.x);
            int minRow = scrollPanel.toTileY(workRect.y);
            int maxCol = scrollPanel.toTileX(workRect.x + workRect.width);
            int maxRow = scrollPanel.toTileY(workRect.y + workRect.height);
            // Columns are the outer loop, so the column nearest the start of the motion is checked
            // first and the first hit is the nearest blocking column.
            for (int col = minCol; col <= maxCol; col++) {
                for (int row = minRow; row <= maxRow; row++) {
                    if (scrollPanel.mapFlags(col, row, flags) != 0) {
                        // clipX overwrites workRect. This works only because the tile bounds were
                        // already read and the loop returns immediately.
                        return clipX(rect, delta, useLeftEdge ? scrollPanel.tileLeftEdge(col, row)
                                : scrollPanel.tileRightEdge(col, row));
                    }
                }
            }
        } else if (delta < 0) {
            // For leftward motion the left edge moves by delta and the width grows by -delta. For
            // example, x = 50, width = 10 and delta = -8 give x = 42 and width 18.
            workRect.set(rect.x + delta, rect.y, rect.width - delta, rect.height);
            int minCol = scrollPanel.toTileX(workRect.x);
            int minRow = scrollPanel.toTileY(workRect.y);
            int maxCol = scrollPanel.toTileX(workRect.x + workRect.width);
            int maxRow = scrollPanel.toTileY(workRect.y + workRect.height);
            // Right-to-left column order makes the first blocking column found the one closest to
            // the rectangle's starting position.
            for (int col = maxCol; col >= minCol; col--) {
                for (int row = minRow; row <= maxRow; row++) {
                    if (scrollPanel.mapFlags(col, row, flags) != 0) {
                        return clipX(rect, delta, useLeftEdge ? scrollPanel.tileLeftEdge(col, row)
                                : scrollPanel.tileRightEdge(col, row));
                    }
                }
            }
        }
        return delta;
    }

    /**
     * Clamps a vertical delta against {@code rect} by testing each tile the
     * swept rectangle overlaps, top-to-bottom for downward motion and
     * bottom-to-top for upward. Clamps against the first blocking tile found.
     *
     * @param rect    the base rectangle being moved
     * @param delta   candidate vertical offset in pixels
     * @param useTopEdge {@code true} to clamp against the tile's top edge,
     *                {@code false} to clamp against its bottom edge
     */
    private static int scanY(Rect rect, int delta, ScrollPanel scrollPanel, int flags, boolean useTopEdge) {
        if (delta > 0) {
            workRect.set(rect.x, rect.y, rect.width, rect.height + delta);
            int minCol = scrollPanel.toTileX(workRect.x);
            int minRow = scrollPanel.toTileY(workRect.y);
            int maxCol = scrollPanel.toTileX(workRect.x + workRect.width);
            int maxRow = scrollPanel.toTileY(workRect.y + workRect.height);
            // Rows are the outer loop, so the row nearest the start of the vertical motion is
            // found first.
            for (int row = minRow; row <= maxRow; row++) {
                for (int col = minCol; col <= maxCol; col++) {
                    if (scrollPanel.mapFlags(col, row, flags) != 0) {
                        return clipY(rect, delta, useTopEdge ? scrollPanel.tileTopEdge(col, row)
                                : scrollPanel.tileBottomEdge(col, row));
                    }
                }
            }
        } else if (delta < 0) {
            workRect.set(rect.x, rect.y + delta, rect.width, rect.height - delta);
            int minCol = scrollPanel.toTileX(workRect.x);
            int minRow = scrollPanel.toTileY(workRect.y);
            int maxCol = scrollPanel.toTileX(workRect.x + workRect.width);
            int maxRow = scrollPanel.toTileY(workRect.y + workRect.height);
            // Bottom-to-top row order makes the first hit the closest row above the rectangle.
            for (int row = maxRow; row >= minRow; row--) {
                for (int col = minCol; col <= maxCol; col++) {
                    if (scrollPanel.mapFlags(col, row, flags) != 0) {
                        return clipY(rect, delta, useTopEdge ? scrollPanel.tileTopEdge(col, row)
                                : scrollPanel.tileBottomEdge(col, row));
                    }
                }
            }
        }
        return delta;
    }

    /**
     * Returns the first non-zero tile flags among the tiles that
     * {@code rect} overlaps. Used as the universal gate for collision queries.
     */
    public static int findFirst(Rect rect, ScrollPanel scrollPanel, int flags) {
        // This returns the raw mapFlags value of the first matching tile, not a union over all
        // overlapped tiles. A result of 0 means no tile in range matched.
        int minCol = scrollPanel.toTileX(rect.x);
        int minRow = scrollPanel.toTileY(rect.y);
        int maxCol = scrollPanel.toTileX(rect.x + rect.width);
        int maxRow = scrollPanel.toTileY(rect.y + rect.height);
        // Scanning is column-major and starts at the top-left tile, so the first match depends on
        // that order.
        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                int mapped = scrollPanel.mapFlags(col, row, flags);
                if (mapped != 0) {
                    return mapped;
                }
            }
        }
        return 0;
    }

    /**
     * Adjusts {@code delta} horizontally so that {@code rect}, swept by
     * {@code delta} pixels, stops at the edge of {@code other}. Returns the
     * adjusted (clamped) delta.
     */
    private static int clipX(Rect rect, int delta, Rect other) {
        int result = delta;
        if (delta > 0) {
            workRect.set(rect.x, rect.y, rect.width + delta, rect.height);
            workRect.intersectionInto(other, workRect2);
            if (!workRect2.isEmpty()) {
                // The right edge stops flush with the obstacle. For example, x = 10, width = 8,
                // delta = 20 and an obstacle at x = 30 give 30 - 18 = 12. An obstacle already
                // overlapping the start can yield 0 or a negative delta.
                result = workRect2.x - (workRect.x + rect.width);
            }
        } else if (delta < 0) {
            workRect.set(rect.x + delta, rect.y, rect.width - delta, rect.height);
            workRect.intersectionInto(other, workRect2);
            if (!workRect2.isEmpty()) {
                // The left edge stops flush with the obstacle's right edge. For example, x = 50
                // and an obstacle spanning 30..40 give 40 - 50 = -10.
                result = workRect2.x + workRect2.width - rect.x;
            }
        }
        return result;
    }

    /**
     * Adjusts {@code delta} vertically so that {@code rect}, swept by
     * {@code delta} pixels, stops at the edge of {@code other}. Returns the
     * adjusted (clamped) delta.
     */
    private static int clipY(Rect rect, int delta, Rect other) {
        int result = delta;
        if (delta > 0) {
            workRect.set(rect.x, rect.y, rect.width, rect.height + delta);
            workRect.intersectionInto(other, workRect2);
            if (!workRect2.isEmpty()) {
                // This is the vertical counterpart of clipX. For example, y = 10, height = 8 and
                // an obstacle at y = 30 give 30 - 18 = 12.
                result = workRect2.y - (workRect.y + rect.height);
            }
        } else if (delta < 0) {
            workRect.set(rect.x, rect.y + delta, rect.width, rect.height - delta);
            workRect.intersectionInto(other, workRect2);
            if (!workRect2.isEmpty()) {
                // For upward motion the top edge stops at the obstacle's bottom. For example, y =
                // 50 and an obstacle spanning 30..40 give -10.
                result = workRect2.y + workRect2.height - rect.y;
            }
        }
        return result;
    }

    /**
     * Clamps a vertical delta so this cursor's resolved rectangle stops one
     * pixel short of {@code other}'s resolved rectangle.
     *
     * @return the adjusted delta, or {@code delta} unchanged if nothing is in the way
     */
    public int clipOnto(Cursor other, int delta) {
        // Only vertical movement is handled. Horizontal overlap is still required for the swept
        // rectangles to meet.
        return gapClip(resolve(), delta, other.resolve());
    }

    /**
     * Shared gap-clipping helper for {@link #clipOnto}. Sweeps {@code rect} by
     * {@code delta} and, if the swept rectangle meets {@code other}, returns
     * the delta that leaves a one-pixel gap.
     */
    private static int gapClip(Rect rect, int delta, Rect other) {
        int result = delta;
        if (delta > 0) {
            workRect.set(rect.x, rect.y, rect.width, rect.height + delta);
            workRect.intersectionInto(other, workRect2);
            // Only a negative width or height counts as no contact; any other intersection clips
            // the delta.
            if (workRect2.getWidth() < 0 || workRect2.getHeight() < 0) {
                return result;
            }
            // The extra -1 leaves one pixel free. For example, y = 10, height = 8 and an obstacle
            // at y = 30 give 11, so the bottom ends at 29.
            result = workRect2.y - (workRect.y + rect.height) - 1;
        } else if (delta < 0) {
            workRect.set(rect.x, rect.y + delta, rect.width, rect.height - delta);
            workRect.intersectionInto(other, workRect2);
            if (workRect2.getWidth() < 0 || workRect2.getHeight() < 0) {
                return result;
            }
            // The +1 keeps one pixel free above the rectangle. For example, an obstacle spanning
            // 0..5 and y = 20 give -14, so the new top is 6.
            result = workRect2.y + workRect2.height - rect.y + 1;
        }
        return result;
    }

    /** @return the current horizontal world offset. */
    public int getX() {
        return offsetX;
    }

    /** @return the bottom edge (y + height) of the resolved rectangle. */
    public int getBottom() {
        Rect rect = resolve();
        return rect.y + rect.height;
    }
}
