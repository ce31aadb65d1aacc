package app.text;

/**
 * Sets a colour: target 0 is the text colour, 1 the effect colour.
 */
public class ColorTag extends Tag {

    private int value;
    private byte target;

    public ColorTag(String key, int value, byte target) {
        super(key);
        this.value = value;
        this.target = target;
    }

    public byte getKind() {
        return 1;
    }

    public int getValue() {
        return value;
    }

    public int getTarget() {
        return target;
    }
}
