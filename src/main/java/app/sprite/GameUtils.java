/*
 * Static helpers for a game: decimal digit splitting, random numbers, rectangle overlap, array
 * filling and sorting, one-record persistence in the MIDP record store, Graphics anchor arithmetic
 * and multi-line text drawing. The only shared state is one Random used by every random helper.
 * The Vector helpers store and read Integer elements, and randomDistinct builds on them; drawLines
 * uses spanOf to raise bottom-anchored blocks.
 */
package app.sprite;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class GameUtils {

    private static Random random = new Random();

    private GameUtils() { 
    }

    /**
     * Returns digits least significant first, sign dropped: 305 gives [5, 0, 3] and 0 gives [0].
     * The first digit is taken before the loop so that zero still yields one digit.
     */
    public static int[] digitsOf(int v) {
        if (v < 0) v = -v;
        int[] digits = new int[countDigits(v)];
        int idx = 0;
        digits[idx] = v % 10;
        idx++;
        v /= 10;
        while (v > 0) {
            digits[idx] = v % 10;
            idx++;
            v /= 10;
        }
        return digits;
    }

    /**
     * New array of length len filled by fillDigits.
     */
    public static int[] digitsPadded(int v, int len) {
        int[] digits = new int[len];
        fillDigits(v, digits);
        return digits;
    }

    /**
     * Copies the low digits into buf and zero-fills the rest: 42 into length 5 gives [2, 4, 0, 0,
     * 0]; 12345 into length 3 keeps only [5, 4, 3].
     */
    public static void fillDigits(int v, int[] buf) {
        int[] d = digitsOf(v);
        for (int i = 0; i < buf.length; i++) {
            if (i < d.length) buf[i] = d[i]; else buf[i] = 0;
        }
    }

    /**
     * Starts at 1 so 0 to 9 count as one digit and 10 as two.
     */
    public static int countDigits(int v) {
        if (v < 0) v = -v;
        int cnt = 1;
        v /= 10;
        while (v > 0) {
            cnt++;
            v /= 10;
        }
        return cnt;
    }

    public static int nextNonNegativeInt() {
        // The left shift drops the sign bit and the unsigned right shift brings in a zero, giving
        // 0 to Integer.MAX_VALUE.
        return (random.nextInt() << 1) >>> 1;
    }

    public static int randomBelow(int bound) {
        // Range 0 to bound - 1; a bound of 0 throws ArithmeticException.
        return nextNonNegativeInt() % bound;
    }

    public static int randomInRange(int min, int max) {
        // min is inclusive and max exclusive: min 3, max 7 gives 3 to 6.
        return nextNonNegativeInt() % (max - min) + min;
    }

    /**
     * Draws values from 1 to max until count distinct ones are found, kept in draw order; count
     * must not exceed max or the loop cannot end.
     */
    public static int[] randomDistinct(int max, int count) {
        Vector found = new Vector(count);
        
        do {
            int val = randomBelow(max) + 1;          
            addUnique(found, val);
        } while (found.size() < count);

        return toIntArray(found);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        // Edges are inclusive: a box at x 0 with width 10 and one at x 10 count as overlapping,
        // since 10 > 0 + 10 is false.
        return !(y2 + h2 < y1
                || y2 > y1 + h1
                || x2 + w2 < x1
                || x2 > x1 + w1);
    }

    public static void fillInts(int[] array, int value) {
        int idx = array.length - 1;
        while (idx >= 0) array[idx--] = value;
    }

    public static void fillBooleans(boolean[] array, boolean value) {
        int idx = array.length - 1;
        while (idx >= 0) array[idx--] = value;
    }

    public static void fillObjects(Object[] array, Object value) {
        int idx = array.length - 1;
        while (idx >= 0) array[idx--] = value;
    }

    /**
     * Opens the store, creating it if absent, and returns record 1; the result is null when the
     * store is empty or any step throws. The store is closed in finally either way.
     */
    public static byte[] loadRecord(String name) {
        byte[] result = null;
        RecordStore rms = null;

        try {
            try {
                rms = RecordStore.openRecordStore(name, true);
                if (rms.getNumRecords() > 0) result = rms.getRecord(1);
            } finally {
                if (rms != null) {
                    rms.closeRecordStore();
                    rms = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void saveRecord(String name, byte[] buffer) {
        try {
            RecordStore rms = null;
            
            try {
                rms = RecordStore.openRecordStore(name, true);
                
                // Overwrites record 1 once the store holds any record, otherwise adds one;
                // loadRecord reads record 1.
                if (rms.getNumRecords() > 0) {
                    rms.setRecord(1, buffer, 0, buffer.length);
                } else {
                    rms.addRecord(buffer, 0, buffer.length);
                }
            } finally {
                if (rms != null) {
                    rms.closeRecordStore();
                    rms = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logException(Exception e) {
        e.printStackTrace();
    }

    public static void drawCoordinates(Graphics g, Point2 s, int x, int y, int anchor) {
        g.drawString(new StringBuffer().append("(").append(s.x).append(",").append(s.y).append(")").toString(), x, y, anchor);
    }

    /**
     * Length of itemCount items with spacing only between them: width 10, spacing 2 and 3 items
     * give 36 - 2 = 34.
     */
    public static int spanOf(int width, int spacing, int itemCount) {
        return (width + spacing) * itemCount - spacing;
    }

    /**
     * Turns an anchored x into the left edge: with x 100 and w 40, HCENTER gives 80 and RIGHT
     * gives 60; LEFT or no horizontal bit leaves x.
     */
    public static int alignStartX(int x, int w, int anchor) {
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
            else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        }
        return x;
    }

    /**
     * Tests vertical anchor bits. BASELINE moves back by h less the font's height below the
     * baseline.
     */
    public static int alignStartYWithFont(int y, int h, int anchor, Font f) {
        if ((anchor & Graphics.TOP) == 0) {
            // E.g. VCENTER with y 50 and h 20 gives 40.
            if ((anchor & Graphics.VCENTER) != 0) y -= h >> 1;
            else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
            else if ((anchor & Graphics.BASELINE) != 0) y -= h - (f.getHeight() - f.getBaselinePosition());
        }
        
        return y;
    }

    /**
     * Mirror of alignStartYWithFont. It adds the same offsets in the other direction, and BOTTOM
     * adds nothing.
     */
    public static int alignEndY(int y, int h, int anchor, Font f) {
        // TOP with y 10 and h 20 gives 30, the bottom edge.
        if ((anchor & Graphics.TOP) != 0) y += h;
        else if ((anchor & Graphics.VCENTER) != 0) y += h >> 1;
        else if ((anchor & Graphics.BOTTOM) == 0 && (anchor & Graphics.BASELINE) != 0) y += f.getHeight() - f.getBaselinePosition();
        
        return y;
    }

    /**
     * Selection sort in place: each pass moves the smallest remaining value, or the largest when
     * descending, to position i. Returns false only for null; an empty or one-element array is
     * left as is.
     */
    public static boolean sortInts(int[] a, boolean asc) {
        if (a == null) return false;
        
        int bestIdx, swap;
        
        for (int i = 0; i < a.length - 1; i++) {
            bestIdx = i;
            for (int j = i + 1; j < a.length; j++) {
                if (asc ? a[bestIdx] > a[j] : a[bestIdx] < a[j]) {
                    bestIdx = j;
                }
            }
            swap = a[i];
            a[i] = a[bestIdx];
            a[bestIdx] = swap;
        }

        return true;
    }

    /**
     * Selection sort of rows by one column, swapping row contents through buffer rather than
     * swapping row references. Row length comes from m[0], so every row needs at least that many
     * columns; returns false for null or a column outside it. E.g. column 1 ascending turns {{1,
     * 9}, {2, 3}} into {{2, 3}, {1, 9}}.
     */
    public static boolean sortRowsByColumn(int[][] m, int col, boolean asc) {
        if (m == null) return false;
        
        int rowCount = m.length;
        int colCount = m[0].length;
        
        if (col < 0 || col > colCount - 1) return false;
        
        int bestRow;
        int[] buffer = new int[colCount];

        for (int i = 0; i < rowCount - 1; i++) {
            bestRow = i;
            for (int j = i + 1; j < rowCount; j++) {
                if (asc ? m[bestRow][col] > m[j][col] : m[bestRow][col] < m[j][col]) {
                    bestRow = j;
                }
            }
            for (int k = 0; k < colCount; k++) {
                buffer[k] = m[i][k];
                m[i][k] = m[bestRow][k];
                m[bestRow][k] = buffer[k];
            }
        }
        
        return true;
    }

    /**
     * Needs an ascending array; returns an index that holds target, or -1 when target is absent or
     * the array is empty.
     */
    public static int binarySearch(int[] sorted, int target) {
        int lo = 0, hi = sorted.length - 1, result = -1;

        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (sorted[mid] == target) {
                result = mid;
                break;
            } else if (sorted[mid] < target) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }

        return result;
    }

    /**
     * Linear scan, so each call costs the vector's size; a value already present is not added
     * again and the call returns false.
     */
    public static boolean addUnique(Vector v, int value) {
        int size = v.size();
        int idx = 0;
        
        while (idx < size) {
            if (value == getInt(v, idx)) return false;
            idx++;
        }
        
        v.addElement(new Integer(value));
        return true;
    }

    public static int[] toIntArray(Vector v) {
        int size = v.size();
        int[] arr = new int[size];
        for (int i = 0; i < size; i++) arr[i] = getInt(v, i);
        return arr;
    }

    public static int getInt(Vector v, int idx) {
        return ((Integer) v.elementAt(idx)).intValue();
    }

    /**
     * Only TOP and BOTTOM change vertical placement; other vertical bits draw down from y. E.g. 3
     * lines of height 12 with gap 2, bottom-anchored at y 100, start at 100 - 40 = 60, then 74 and
     * 88. Null lines are skipped without advancing y.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int lineHeight, int gap) {
        int lineCount = lines.length;
        int align = Graphics.LEFT;
        int vAlign = Graphics.TOP;
        
        if ((anchor & Graphics.LEFT) != 0) align = Graphics.LEFT;
        else if ((anchor & Graphics.HCENTER) != 0) align = Graphics.HCENTER;
        else if ((anchor & Graphics.RIGHT) != 0) align = Graphics.RIGHT;
        
        // Bottom-anchored text is drawn top-anchored from the top of the block
        if ((anchor & Graphics.TOP) != 0) vAlign = Graphics.TOP;
        else if ((anchor & Graphics.BOTTOM) != 0) {
            vAlign = Graphics.TOP;
            y -= spanOf(lineHeight, gap, lineCount);
        }
        
        int textAnchor = align | vAlign;
        int step = lineHeight + gap;

        for (int i = 0; i < lineCount; i++) {
            if (lines[i] != null) {
                g.drawString(lines[i], x, y, textAnchor);
                y += step;
            }
        }
    }

    /**
     * Uses the current font's height as line height with a 2-pixel gap.
     */
    public static void drawLinesDefault(Graphics g, String[] lines, int x, int y, int anchor) {
        Font f = g.getFont();
        drawLines(g, lines, x, y, anchor, f.getHeight(), 2);
    }
}
