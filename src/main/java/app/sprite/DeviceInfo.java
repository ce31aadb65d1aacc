package app.sprite;

/**
 * Device capabilities that turn costly drawing down.
 */
public final class DeviceInfo {

    /**
     * Set on slow devices; gradient bars are then built unsmoothed.
     */
    public static boolean lowEnd = false;

    private DeviceInfo() {
    }
}
