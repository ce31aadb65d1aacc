package app.text;

/**
 * Sets the effect mode of the text that follows: 0 plain, 1 outline, 2 shadow.
 */
public class EffectTag extends Tag {

    private int mode;

    public EffectTag(String key, int mode) {
        super(key);
        this.mode = mode;
    }

    public byte getKind() {
        return 2;
    }

    public int getMode() {
        return mode;
    }
}
