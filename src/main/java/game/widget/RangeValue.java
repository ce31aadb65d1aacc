package game.widget;

import java.util.Vector;

/**
 * Bounded numeric value with observer support.
 * <p>
 * Keeps the value within {@code 0..maxValue} and notifies registered
 * {@link Observer}s whenever it is set. The maximum itself is kept within
 * {@code 1..limit}.
 */
public class RangeValue {
    private int lastValue;
    private int value;
    private int maxValue;

    /** Upper bound for {@link #setMax(int)}; also the initial maximum. */
    private int limit = Integer.MAX_VALUE;

    /** Registered {@link Observer} listeners, lazily allocated. */
    private Vector listeners;

    public RangeValue() {
        // maxValue copies the default limit. A later setLimit does not change maxValue until
        // setMax is called.
        maxValue = limit;
    }

    /**
     * Registers a listener, lazily allocating the backing vector.
     * Returns {@code size() - 1} of the listener vector.
     */
    public int addListener(Observer listener) {
        if (listeners == null) {
            listeners = new Vector<>(3);
        }
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
        // If the listener was already registered, the returned index is the last slot's index, not
        // necessarily the index of that listener.
        return listeners.size() - 1;
    }

    /** Clamps to {@code [0, maxValue]}, records the old value, and fires observers. */
    public void setValue(int newValue) {
        if (newValue > maxValue) {
            newValue = maxValue;
        } else if (newValue < 0) {
            newValue = 0;
        }
        // lastValue is updated and observers fire even when the clamped value is unchanged.
        lastValue = value;
        value = newValue;
        notifyListeners();
    }

    /** Fires every registered observer with (current value, last value). */
    public void notifyListeners() {
        if (listeners != null) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                ((Observer) listeners.elementAt(i)).onValueChanged(value, lastValue);
            }
        }
    }

    public int getValue() {
        return value;
    }

    /** Convenience wrapper: {@code setValue(value + amount)}. */
    public void increment(int amount) {
        // value + amount can overflow and wrap negative, which then clamps to 0 rather than to
        // max.
        setValue(value + amount);
    }

    /** Convenience wrapper: {@code setValue(value - amount)}. */
    public void decrement(int amount) {
        setValue(value - amount);
    }

    public int getLastValue() {
        return lastValue;
    }

    public void reset() {
        setValue(maxValue);
    }

    /** Returns {@code true} when the value is at or above its current maximum. */
    public boolean isAtMax() {
        // setMax does not re-clamp the current value, so value can sit above a lowered maximum
        // until the next setValue. The >= comparison covers that case.
        if (value >= maxValue) {
            return true;
        }
        return false;
    }

    /** Sets the maximum, clamped to {@code [1, limit]}. */
    public void setMax(int max) {
        if (max < 1) {
            max = 1;
        } else if (max > limit) {
            max = limit;
        }
        this.maxValue = max;
    }

    public int getMax() {
        return maxValue;
    }

    public void setLimit(int limit) {
        // The current maximum is not re-clamped against the new limit.
        this.limit = limit;
    }
}
