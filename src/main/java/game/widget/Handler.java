package game.widget;

/** Receives {@link Event}s. */
public abstract class Handler {
    /**
     * This does not filter or queue; each event is passed directly to the subclass.
     */
    public abstract void onEvent(Event event);
}
