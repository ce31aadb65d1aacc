package app.sprite;

/**
 * Scales lengths designed for a 240-pixel-wide screen to the current screen width.
 */
public final class ScreenScale {

    private ScreenScale() {
    }

    public static int scale(int length) {
        return length * DisplayMode.screenWidth / 240;
    }
}
