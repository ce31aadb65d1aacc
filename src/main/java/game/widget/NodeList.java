package game.widget;

/**
 * Fixed-size container of {@link Node}s with a "current" pointer and a mode
 * flag. {@link #setCurrent} resets the mode to {@code 0}; the mode setters
 * switch it to {@code 1} or {@code 2}.
 */
public class NodeList {
    private Node[] nodes;
    private int current;
    private byte mode;

    /** Creates the backing array with the given slot count. */
    public NodeList(int size) {
        // All slots start null until setNode fills them.
        nodes = new Node[size];
    }

    /** Replaces the node at the given slot. */
    public void setNode(int index, Node node) {
        nodes[index] = node;
    }

    /** Returns the node at the given slot. */
    public Node getNode(int index) {
        return nodes[index];
    }

    /** Returns the node currently pointed to. */
    public Node getCurrent() {
        // This throws if current lies outside the array. It returns null for a slot setNode never
        // filled.
        return nodes[current];
    }

    /** Sets the current pointer and resets the mode to {@code 0}. */
    public void setCurrent(int current) {
        // No range check is made here; a bad index only fails later in getCurrent.
        this.current = current;
        mode = 0;
    }

    /** Sets the mode to {@code 1}. */
    public void setModeOne() {
        mode = 1;
    }

    /** Sets the mode to {@code 2}. */
    public void setModeTwo() {
        mode = 2;
    }

    /** Returns the stored mode value. */
    public byte getMode() {
        return mode;
    }

    public int size() {
        return nodes.length;
    }
}
