package effect;

/**
 * Origin position and on/off switch shared by subclasses. EffectPlayer calls apply on idle items
 * it hands out, and returns no items while the motion is disabled.
 */
public abstract class Motion {

    protected int x;
    protected int y;
    protected boolean enabled = true;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void apply(EffectItem item);
}
