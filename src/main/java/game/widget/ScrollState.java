package game.widget;

/**
 * Timeline of a banner that slides in, rests and slides out again. It is hidden until show and
 * after its last frame.
 */
public class ScrollState {
    /** Frames spent sliding in, and again sliding out. */
    private static final int SLIDE_FRAMES = 8;
    /** Frames from show until the banner is hidden. */
    private static final int TOTAL_FRAMES = 60;

    /** Frames since show; -1 while hidden. */
    private int frame = -1;

    public void show() {
        frame = 0;
    }

    public void update() {
        if (frame < 0) {
            return;
        }
        frame++;
        if (frame >= TOTAL_FRAMES) {
            frame = -1;
        }
    }

    public boolean isVisible() {
        return frame >= 0;
    }

    /**
     * Horizontal offset for a banner that must travel distance to get off screen: from +distance
     * down to 0 while sliding in, 0 at rest, then down to -distance while sliding out. Example:
     * distance 160 gives 80 four frames after show.
     */
    public int getOffset(int distance) {
        if (frame < 0) {
            return distance;
        }
        if (frame < SLIDE_FRAMES) {
            return distance * (SLIDE_FRAMES - frame) / SLIDE_FRAMES;
        }
        int out = frame - (TOTAL_FRAMES - SLIDE_FRAMES);
        if (out > 0) {
            return -distance * out / SLIDE_FRAMES;
        }
        return 0;
    }
}
