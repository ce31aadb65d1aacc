package app.sprite;

/**
 * A ratio num/den that scales lengths, e.g. world pixels to mini map pixels.
 */
public class Rect2 {

    private int num = 1;
    private int den = 1;

    public void setRatio(int num, int den) {
        this.num = num;
        this.den = den;
    }

    /**
     * Multiplies before dividing, so 100 at 4/16 gives 25.
     */
    public int apply(int v) {
        return v * num / den;
    }
}
