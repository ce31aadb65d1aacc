/*
 * Builds a MicroEmulator device once per JVM and installs it through DeviceFactory, so lcdui calls
 * made by tests have a device behind them. The device has a display component with no window, the
 * J2SE display, font manager and input method, and a 240x320 display rectangle. Every test class
 * calls setUp before it touches lcdui, and every later call returns at once.
 */
package app;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import java.io.InputStream;

/**
 * Sets up MicroEmulator's default device without a window, so lcdui images, fonts and canvases
 * work in the test JVM.
 */
public final class TestDevice {

    /**
     * Set only after the device is installed, so a setUp that throws leaves it false and the next
     * call tries again.
     */
    private static boolean ready;

    private TestDevice() {
    }

    /**
     * Synchronized, so two test threads cannot both see ready as false and each install a device.
     */
    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        // Each service is made once, together with the context, and handed back on every call;
        // resources resolve against the test classpath through TestDevice's class.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            // Reports false, so no URL request leaves a test.
            public boolean platformRequest(String url) { return false; }
        };
        // The display rectangle is set only after this, because it is reached through the device
        // that DeviceFactory now holds.
        DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        ready = true;
    }
}
