package app.text;

/**
 * A key that, after a backslash in the text, stands for a colour change, an effect, an image, an
 * animation or a label. The kind tells which: 1 colour, 2 effect, 3 image, 4 animation, 5 label.
 */
public abstract class Tag {

    private String key;

    protected Tag(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Characters of the key, skipped after the backslash.
     */
    public int getLength() {
        return key.length();
    }

    public abstract byte getKind();
}
