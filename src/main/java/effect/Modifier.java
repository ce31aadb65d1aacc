package effect;

/**
 * Per-item hook that EffectPlayer applies each update to active items while enabled, which by
 * default is true.
 */
public abstract class Modifier {

    protected boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void apply(EffectItem item);
}
