package game.widget;

/** Receives the {@link Tooltip}s that finish. */
public abstract class Handler {
    /**
     * This does not filter or queue; each event is passed directly to the subclass.
     */
    public abstract void onEvent(Tooltip event);
}
