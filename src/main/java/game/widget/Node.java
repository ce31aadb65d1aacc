/*
 * Mutable record of public fields, plus static helpers mapping a boolean to 1 or 0 and any
 * non-zero int to true.
 */
package game.widget;

/**
 * Plain data record with public fields, plus int/boolean conversion helpers.
 */
public final class Node {
    public short type;

    public short next;

    public int[] values;

    public int weight;

    public int flags;

    public int index;

    public boolean visible;

    public Node() {
    }

    public Node(int type) {
        // The cast keeps only the low 16 bits, so 65537 is stored as 1.
        this.type = (short) type;
    }

    public static int toInt(boolean flag) {
        return flag ? 1 : 0;
    }

    public static boolean toBoolean(int value) {
        return value != 0;
    }
}
