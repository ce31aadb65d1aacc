package app.graphics;

/**
 * Shakes a viewport: for getDuration() frames its screen offset jumps back and forth by a
 * strength that dies away, then returns to where it was.
 */
public class MapRenderer {

    private static final int DURATION = 10;

    private Viewport viewport;
    private int strength;
    private int framesLeft;
    /**
     * Offset added to the viewport by the last step, taken back by the next.
     */
    private int shiftX;
    private int shiftY;

    public void setViewport(Viewport viewport) {
        stop();
        this.viewport = viewport;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public void start() {
        framesLeft = DURATION;
    }

    public static int getDuration() {
        return DURATION;
    }

    public boolean isShaking() {
        return framesLeft > 0;
    }

    /**
     * One frame of the shake; the last frame puts the viewport back.
     */
    public void step() {
        if (framesLeft <= 0) {
            return;
        }
        framesLeft--;
        // Rounded up, so even strength 1 moves the view until the last frame.
        int amount = (strength * framesLeft + DURATION - 1) / DURATION;
        shift((framesLeft & 1) == 0 ? amount : -amount, (framesLeft & 2) == 0 ? amount : -amount);
    }

    public void stop() {
        framesLeft = 0;
        shift(0, 0);
    }

    private void shift(int x, int y) {
        if (viewport == null) {
            return;
        }
        viewport.setOffset(viewport.getOffsetX() - shiftX + x, viewport.getOffsetY() - shiftY + y);
        shiftX = x;
        shiftY = y;
    }
}
