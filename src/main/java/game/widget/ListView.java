package game.widget;

import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.TileSet;
import javax.microedition.lcdui.Graphics;

/**
 * Row of digit cells that animates a change of value one digit at a time.
 * Each cell independently advances through {@link Cell}'s state machine; the
 * view moves on to the next changed cell until all cells settle.
 */
public class ListView implements Observer {
    /**
     * The state field starts at 0, which matches none of these codes, so draw() and step() do
     * nothing until the first onValueChanged.
     */
    private static final byte STATE_IDLE = 1;
    private static final byte STATE_MOVING_FORWARD = 2;
    private static final byte STATE_MOVING_BACKWARD = 3;

    /**
     * These values are passed to Cell.setDirection and select its vertical cases. With 3 the
     * incoming digit starts below its slot; with 4 it starts above.
     */
    private static final byte DIR_FORWARD = 3;
    private static final byte DIR_BACKWARD = 4;

    /** Current animation state. */
    private byte state;

    /** Number of digit cells. */
    private short count;

    /** Digits of the previous value, one per cell. */
    private int[] lastDigits;
    /** Digits of the current value, one per cell. */
    private int[] digits;
    /** Per-cell flag: true if the digit changed in the most recent update. */
    private boolean[] moved;

    /** Index of the cell currently animating. */
    private short selected;
    /** Individual cells, each rendering one digit. */
    private Cell[] cells;

    private short cellHeight;
    private short cellWidth;
    private short gap;
    private short stepSize;

    private short margin;
    private short startX;
    private short startY;
    private short totalLength;

    /** Horizontal offset of each cell, computed once in layoutCells. */
    private short[] offsets;
    /** Positions of the group separators (one after every three cells). */
    private short[] separators;
    private short separatorCount;

    private boolean animated;
    private boolean hasSeparators;

    /**
     * Creates the view with the given cell count and geometry and lays out the
     * cells.
     */
    public ListView(int count, int cellWidth, int gap, int cellHeight, int margin, int startX, int startY, int stepSize, boolean animated, boolean hasSeparators) {
        this.count = (short) count;
        this.cellWidth = (short) cellWidth;
        this.gap = (short) gap;
        this.cellHeight = (short) cellHeight;
        this.margin = (short) margin;
        this.startX = (short) startX;
        this.startY = (short) startY;
        this.stepSize = (short) stepSize;
        this.animated = animated;
        this.hasSeparators = hasSeparators;
        layoutCells();
    }

    /**
     * Pre-computes cell offsets, separator positions, per-cell geometry, and
     * total length. Called once from the constructor.
     */
    private void layoutCells() {
        lastDigits = new int[count];
        digits = new int[count];
        moved = new boolean[count];

        if (hasSeparators) {
            // There is one separator between each group of three. For example, count 6 gives 1,
            // count 7 gives 2, and count 3 gives 0. Count 0 gives -1, and the allocation below
            // throws.
            separatorCount = (short) (count / 3);
            if (count % 3 == 0)
                separatorCount -= 1;
        } else {
            separatorCount = 0;
        }
        separators = new short[separatorCount];
        offsets = new short[count];

        int cellStep = cellWidth + margin;
        int sepStep = gap + margin;
        short offset = 0;

        // Walk cells from last to first, so lower indices get larger offsets.
        for (int index = count - 1; index >= 0; index--) {
            offsets[index] = offset;
            offset += cellStep;

            if (hasSeparators) {
                int position = index + 1; // 1-based
                // A separator follows positions 4, 7, 10 and so on. For example, position 4 gives
                // index 0 and position 7 gives index 1.
                if (position > 1 && position % 3 == 1) {
                    int sepIndex = position / 3 - 1;
                    separators[sepIndex] = offset;
                    offset += sepStep;
                }
            }
        }

        // The trailing margin is dropped. For example, 2 cells with cellWidth 10, margin 2 and no
        // separators give 22.
        totalLength = (short) (offset - margin);

        cells = new Cell[count];
        // Every cell gets the same rest position; the horizontal spread comes only from offsets at
        // draw time.
        for (int index = cells.length - 1; index >= 0; index--) {
            cells[index] = new Cell();
            cells[index].setSize(cellWidth, cellHeight);
            cells[index].setPosition(startX, startY);
            // setSize above stores cellHeight as the cell's height, so a vertical slide moves the
            // digit exactly one cell height.
            cells[index].setDistance(cellHeight);
            cells[index].setStepSize(stepSize);
        }
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public int getTotalLength() {
        return totalLength;
    }

    /**
     * Stores the digits of both values and, when animated and the values
     * differ, starts the cell animation in the matching direction. Otherwise
     * the view goes straight to {@link #STATE_IDLE}.
     */
    @Override
    public void onValueChanged(int value, int lastValue) {
        // lastDigits receives the old value's digits and digits the new value's digits.
        copyDigits(value, lastValue);
        if (animated) {
            if (value > lastValue) {
                startAnimation(true);
                // The state is set after startAnimation, which has already started the first
                // changed cell.
                state = STATE_MOVING_FORWARD;
            } else if (value < lastValue) {
                startAnimation(false);
                state = STATE_MOVING_BACKWARD;
            } else {
                state = STATE_IDLE;
            }
        } else {
            // Non-animated mode snaps directly to the new value.
            state = STATE_IDLE;
        }
    }

    /**
     * Advances the active cell one animation step. When the cell reports
     * completion, {@link #selected} moves to the next changed cell; when no
     * changed cells remain, the view returns to {@link #STATE_IDLE}.
     */
    public void step() {
        if (state == STATE_MOVING_FORWARD || state == STATE_MOVING_BACKWARD) {
            Cell cell = cells[selected];
            cell.advance();
            if (cell.isFinished()) {
                // When no changed cell remains, selected becomes -1, and step and draw stop using
                // it once the state turns idle.
                selected = (short) findNextMoved(selected + 1);
                if (selected != -1) {
                    cells[selected].start();
                } else {
                    state = STATE_IDLE;
                }
            }
        }
    }

    private void copyDigits(int value, int lastValue) {
        GameUtils.fillDigits(lastValue, lastDigits);
        GameUtils.fillDigits(value, digits);
        // Clearing moved keeps cells from a previous update from being animated again.
        GameUtils.fillBooleans(moved, false);
    }

    /**
     * Marks changed cells, arms all cells in the animation direction, and starts
     * at the first changed cell.
     */
    private void startAnimation(boolean forward) {
        markMoved();
        setCellState(directionCode(forward));
        // This relies on at least one digit differing. A -1 here makes the index on the next line
        // throw.
        selected = (short) findNextMoved(0);
        cells[selected].start();
    }

    private void markMoved() {
        for (int i = 0; i < count; i++) {
            if (digits[i] != lastDigits[i]) {
                moved[i] = true;
            }
        }
    }

    private byte directionCode(boolean forward) {
        return forward ? DIR_FORWARD : DIR_BACKWARD;
    }

    /** Arms every cell with the same animation direction for the current update. */
    private void setCellState(byte direction) {
        for (int i = 0; i < cells.length; i++) {
            cells[i].setDirection(direction);
        }
    }

    private int findNextMoved(int from) {
        for (int i = from; i < count; i++) {
            if (moved[i]) {
                return i;
            }
        }
        return -1;
    }

    // =========================================================================
    //  RENDERING
    // =========================================================================

    /**
     * Draws a contiguous range of cells from {@code from} down to {@code to}
     * (inclusive), showing their last or current digits depending on
     * {@code useLast}.
     */
    private void drawRange(Graphics graphics, int from, int to, boolean useLast, TileSet skin, int originX, int originY) {
        // The loop runs downward. When from < to it draws nothing, for example selected - 1 when
        // selected is 0.
        for (int index = from; index >= to; index--) {
            Cell cell = cells[index];
            int cellX = originX + offsets[index] + cell.getX();
            int cellY = originY + cell.getY();
            drawItem(graphics, skin, useLast ? lastDigits[index] : digits[index], cellX, cellY);
        }
    }

    /**
     * Draws a single animating cell clipped to its bounds, showing the last
     * digit at the sliding-away position and the current digit at the
     * sliding-in position.
     */
    private void drawCell(Graphics graphics, int index, TileSet skin, int originX, int originY) {
        Cell cell = cells[index];
        int baseX = originX + offsets[index];
        int lastDigit = lastDigits[index];
        int outX = baseX + cell.getOutX();
        int outY = originY + cell.getOutY();
        int digit = digits[index];
        int inX = baseX + cell.getInX();
        int inY = originY + cell.getInY();

        int clipX = baseX + cell.getX();
        int clipY = originY + cell.getY();
        int clipWidth = cell.getWidth();
        int clipHeight = cell.getHeight();

        // Clipping to the slot hides the parts of both digits that have slid outside it. The saved
        // clip is restored afterwards.
        GraphicsUtil.saveClip(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawItem(graphics, skin, lastDigit, outX, outY);
        drawItem(graphics, skin, digit, inX, inY);
        GraphicsUtil.restoreClip(graphics);
    }

    /**
     * Draws the view. When idle, every cell shows its current digit. While
     * animating, the active cell is drawn clipped to its slot, cells before it
     * show their current digits and cells after it their last digits.
     */
    public void draw(Graphics graphics, TileSet skin, int originX, int originY) {
        if (state == STATE_IDLE) {
            drawRange(graphics, count - 1, 0, false, skin, originX, originY);
        } else if (state == STATE_MOVING_FORWARD || state == STATE_MOVING_BACKWARD) {
            // Cells advance from index 0 upward. Lower indices have already finished and show the
            // new digit, while higher ones still show the old one.
            drawCell(graphics, selected, skin, originX, originY);
            drawRange(graphics, selected - 1, 0, false, skin, originX, originY);
            drawRange(graphics, count - 1, selected + 1, true, skin, originX, originY);
        }
    }

    /**
     * Draws a single digit via the tile set if available, or as plain text
     * otherwise.
     */
    private void drawItem(Graphics graphics, TileSet skin, int value, int positionX, int positionY) {
        if (skin != null) {
            skin.drawCell(graphics, value, 0, positionX, positionY, Graphics.TOP | Graphics.LEFT);
        } else {
            GraphicsUtil.drawText(graphics, value + "", positionX, positionY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
