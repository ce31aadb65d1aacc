package app.sprite;

/**
 * Integer helpers that CLDC's Math lacks.
 */
public final class MathUtil {

    private MathUtil() {
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Rounds toward negative infinity, so -1 / 16 gives -1, not 0.
     */
    public static int floorDiv(int a, int b) {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q--;
        }
        return q;
    }

    /**
     * Takes the sign of b, so -1 mod 16 gives 15.
     */
    public static int floorMod(int a, int b) {
        return a - floorDiv(a, b) * b;
    }

    /**
     * Index of the lowest set bit, e.g. 8 gives 3. A mask of 0 gives 64.
     */
    public static int bitIndex(long mask) {
        int i = 0;
        while (i < 64 && (mask & (1L << i)) == 0) {
            i++;
        }
        return i;
    }

    public static int min(int[] values) {
        int m = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] < m) m = values[i];
        }
        return m;
    }

    public static int max(int[] values) {
        int m = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] > m) m = values[i];
        }
        return m;
    }
}
