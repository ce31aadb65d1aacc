package app.text;

/**
 * Draws the registry's label at index, taking width in the line.
 */
public class LabelTag extends Tag {

    private int index;
    private int width;

    public LabelTag(String key, int index, int width) {
        super(key);
        this.index = index;
        this.width = width;
    }

    public byte getKind() {
        return 5;
    }

    public int getIndex() {
        return index;
    }

    public int getWidth() {
        return width;
    }
}
