package game.widget;

import app.sprite.GameUtils;

/**
 * A number shown as slot-machine digits. Step 0 sets every digit spinning, and each later step
 * stops one more digit on its value, leftmost first. Digits are kept least significant first, the
 * order TileSet.drawIndexed draws from the right.
 */
public class SlotCard {
    private int[] digits;
    private int[] target;
    /** Digits from this index down still spin; -1 when none does. */
    private int spinning = -1;
    private int value;

    public SlotCard(int digitCount) {
        digits = new int[digitCount];
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Splits the value into its digits and shows zeros until the first step. Only the low digits
     * fit: 123 on two digits shows 23.
     */
    public void prepare() {
        target = GameUtils.digitsPadded(value, digits.length);
        GameUtils.fillInts(digits, 0);
        spinning = -1;
    }

    /**
     * Step 0 starts all digits. Step n stops the n leftmost ones on their value, so the last step,
     * getStepCount() - 1, shows the whole number.
     */
    public void setStep(int step) {
        spinning = digits.length - 1 - step;
        for (int i = digits.length - 1; i > spinning; i--) {
            digits[i] = target[i];
        }
    }

    public int getStepCount() {
        return digits.length + 1;
    }

    /**
     * Advances every spinning digit by one, wrapping 9 to 0.
     */
    public void update() {
        for (int i = spinning; i >= 0; i--) {
            digits[i] = (digits[i] + 1) % 10;
        }
    }

    public int[] getDigits() {
        return digits;
    }
}
