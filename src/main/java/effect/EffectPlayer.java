/*
 * Runs a fixed pool of EffectItems once started. Each update ticks lifetimes, applies enabled
 * modifiers, then steps tweens and bounces positions, and render draws only active items before
 * calling renderer.reset. Inactive items are recycled through takeIdleItems, which hands them to
 * the Motion for reinitialization.
 */
package effect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EffectPlayer {

    private Motion motion;
    private Vector modifiers;
    private Renderer renderer;
    private EffectItem[] items;
    private boolean running;
    private boolean loop;
    private int minBound;
    private int maxBound;

    public Motion getMotion() {
       return motion;
    }

    public Modifier getModifier(int idx) {
        return (Modifier)modifiers.elementAt(idx);
    }

    public int getModifierCount() {
        return modifiers.size();
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void update() {
        if(!running)
            return;

        // Order matters: lifetimes are updated first, so modifiers and motions skip items that
        // just expired.
        advance();
        applyModifiers();
        applyMotions();
    }

    public void render(Graphics g) {
        if(!running)
            return;

        int count = getItemCount();
        for(int i=0; i<count; i++) {
            EffectItem item = items[i];
            if(item.active)
                renderer.draw(g, item);
        }

        renderer.reset();
    }

    public void start() {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    private void advance() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            EffectItem item = items[i];
            if (item.active)
                item.tick();

            // In loop mode each inactive item triggers a takeIdleItems(1), which reinitializes the
            // first inactive item found, not necessarily this one.
            if (!item.active && loop)
                takeIdleItems(1);
        }
    }

    private void applyModifiers() {
        int count = getItemCount();
        int modifierCount = getModifierCount();
        // Each modifier runs over all active items before the next modifier starts.
        for(int i=0; i<modifierCount; i++) {
            Modifier mod = getModifier(i);
            if(mod.isEnabled()) {
                for(int j=0; j<count; j++) {
                    EffectItem item = items[j];
                    if(item.active)
                        mod.apply(item);
                }
            }
        }
    }

    private void applyMotions() {
        int count = getItemCount();
        for(int i=0; i<count; i++) {
            EffectItem item = items[i];
            if(item.active) {
                item.source.step(item.destination);
                item.bounceBetween(minBound, maxBound);
            }
        }
    }

    public int getItemCount() {
        return items.length;
    }

    /**
     * Collects up to maxCount inactive items, passing each to motion.apply, and returns exactly
     * those found. With 2 idle items and maxCount 3, it returns 2. It returns an empty array when
     * maxCount is not positive or the motion is disabled.
     */
    public EffectItem[] takeIdleItems(int maxCount) {
        if(maxCount <= 0)
            return new EffectItem[0];

        if(!motion.isEnabled())
            return new EffectItem[0];

        EffectItem[] resultItems = new EffectItem[maxCount];
        int nextIndex = 0;
        int count = getItemCount();
        for(int i=0; i<count; i++) {
            if(!items[i].active) {
                motion.apply(items[i]);
                resultItems[nextIndex] = items[i];
                nextIndex++;

                if(nextIndex >= maxCount)
                    break;
            }
        }

        EffectItem[] trimmedItems = new EffectItem[nextIndex];
        for(int i=0; i<nextIndex; i++)
            trimmedItems[i] = resultItems[i];

        return trimmedItems;
    }
}
