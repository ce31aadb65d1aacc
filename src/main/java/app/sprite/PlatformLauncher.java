/*
 * Singleton that asks the MIDlet platform to open a URL and then exits the game, either on the
 * caller's thread or on a new thread. openUrlAsync stores the midlet and URL in instance fields
 * that launch reads later.
 */
package app.sprite;

import game.MainScreen;

import javax.microedition.midlet.MIDlet;

public class PlatformLauncher implements Runnable {

    private static PlatformLauncher instance;

    private MIDlet midlet;
    private String url;

    private PlatformLauncher() {
    }

    public static PlatformLauncher getInstance() {
        if(instance == null) {
            instance = new PlatformLauncher();
        }

        return instance;
    }

    public void openUrl(MIDlet midlet, String url) {
        openUrlAsync(midlet, url, false);
    }

    public void openUrlAsync(MIDlet midlet, String url, boolean async) {
        // These fields carry the request to launch, which may run later on another thread.
        this.midlet = midlet;
        this.url = url;

        if(async) {
            new Thread(this).start();
        }
        else {
            launch();
        }
    }

    public void run() {
        launch();
    }

    private void launch() {
        try {
            // Failures are printed and swallowed, so the exit below always runs, on
            // the new thread when async.
            midlet.platformRequest(url);
        } catch(Exception e) {
            e.printStackTrace();
        }

        MainScreen.getInstance().exitGame();
    }
}
