package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds MainScreen, whose constructor loads the buttons, the
 * settings and the first screen; every startApp shows it and starts its loop again.
 */
public class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    private MainScreen mainScreen;

    public GameMidlet() {
        instance = this;
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (mainScreen == null) {
            mainScreen = new MainScreen();
        }
        Display.getDisplay(this).setCurrent(mainScreen);
        mainScreen.start();
    }

    /**
     * onPause pauses the game when hideNotify does not, and stops the loop; startApp starts a new one.
     */
    protected void pauseApp() {
        if (mainScreen != null) {
            mainScreen.onPause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (mainScreen != null) {
            mainScreen.onDestroy();
        }
    }

    public void vibrate(int duration) {
        Display.getDisplay(this).vibrate(duration);
    }

    /**
     * Stops the loop and tells the device the MIDlet has ended.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
