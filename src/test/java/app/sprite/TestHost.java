package app.sprite;

import app.TestDevice;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in the test JVM on TestDevice, with an in-memory RMS and no game thread: a test
 * feeds keys to the shown GameCanvas and steps its frames as GameCanvas.run does.
 */
public final class TestHost {

    public static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    /** Set when the MIDlet calls notifyDestroyed. */
    public static boolean destroyed;

    private static Image buffer;
    private static GameCanvas canvas;

    private TestHost() {
    }

    /** Call before each test: the device, an empty RMS, and no MIDlet destroyed yet. */
    public static void setUp() throws Exception {
        TestDevice.setUp();
        rms.deleteStores();
        destroyed = false;
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return TestHost.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    /**
     * Runs the MIDlet's startApp, then ends the game loop that startApp starts
     * and returns the shown canvas. The loop may have run some frames before it ended.
     */
    public static GameCanvas start(MIDlet midlet) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        settle(midlet);
        canvas = (GameCanvas) access.getDisplayAccess().getCurrent();
        Thread loop = canvas.gameThread;
        canvas.gameThread = null;
        if (loop != null) {
            synchronized (canvas) {
                canvas.notifyAll();
            }
            loop.join();
        }
        settle(midlet);
        return canvas;
    }

    /** Shows a canvas the test made itself (no game thread was started), as startApp would. */
    public static void show(MIDlet midlet, GameCanvas c) throws Exception {
        MIDletBridge.setCurrentMIDlet(midlet);
        canvas = c;
        Display.getDisplay(midlet).setCurrent(c);
        settle(midlet);
    }

    /**
     * Waits until the display has handled its queued events: showNotify, then the paint that
     * showNotify queues (hence two rounds).
     */
    private static void settle(MIDlet midlet) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            synchronized (done) {
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notifyAll();
                        }
                    }
                });
                done.wait(5000);
            }
        }
    }

    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    public static void touch(int x, int y) {
        canvas.pointerPressed(x, y);
    }

    public static void lift(int x, int y) {
        canvas.pointerReleased(x, y);
    }

    /**
     * One pass of GameCanvas.run: update, then paint into a 240x320 image while the canvas is
     * shown. Returns that image.
     */
    public static Image frame() {
        if (buffer == null) {
            buffer = Image.createImage(240, 320);
        }
        canvas.update();
        if (canvas.isShown()) {
            canvas.paint(buffer.getGraphics());
        }
        return buffer;
    }
}
