package game.widget;

/**
 * Listener of a {@link RangeValue}, told the new and the previous value on every set.
 */
public interface Observer {
    public void onValueChanged(int value, int lastValue);
}
