/*
 * Runs a fixed-rate game loop on its own thread over a full-screen canvas. Each pass calls update,
 * repaints synchronously when the canvas is shown, then waits out what is left of the frame
 * budget. Key and pointer events arrive on the UI thread and go into two static input holders.
 * paint snapshots both holders just before draw, so a subclass draws from a stable input state.
 * Subclasses supply draw, onPause and onDestroy, and may override update and the input factories;
 * start must be called to begin the loop.
 */
package app.sprite;

import com.nokia.mid.ui.FullCanvas;

import app.input.CanvasKeyMap;
import app.input.KeyMap;
import app.input.KeyState;
import app.input.PhoneKeyMap;
import app.input.TouchKeyState;

import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends FullCanvas implements Runnable {
    
    public static int targetFrameMillis = 100;
    /**
     * Computed once at class load as 1000 / 100 + 1 = 11; later changes to targetFrameMillis do
     * not update it.
     */
    public static final byte fpsLimit = (byte) (1000 / targetFrameMillis + 1);
    
    /**
     * The loop in run keeps going only while its own thread is this one, so replacing or clearing
     * the field ends the old loop after its current pass.
     */
    protected volatile Thread gameThread;
    protected long frameTime;
    
    public static KeyState keys;
    public static TouchKeyState input;

    public GameCanvas() {
        super();
        DisplayMode.setScreenSize(240, 320);
        DisplayMode.resetLayout();
        // createKeys reads DisplayMode.swapSoftKeys, so these calls come after the layout setup.
        keys = createKeys();
        input = createInput();
    }

    protected KeyState createKeys() {
        int rightSoft = -6;
        int leftSoft = -7;

        // The soft key codes swap sides when DisplayMode.swapSoftKeys is set.
        if (DisplayMode.swapSoftKeys) {
            int temp = rightSoft;
            rightSoft = leftSoft;
            leftSoft = temp;
        }

        KeyMap keymap = new PhoneKeyMap(rightSoft, leftSoft, 0);
        keymap.initKeys();

        return new KeyState(this, keymap);
    }

    protected TouchKeyState createInput() {
        CanvasKeyMap touchMap = new CanvasKeyMap(this);
        return new TouchKeyState(this, touchMap);
    }

    public void start() {
        gameThread = null;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run() {
        Thread currentThread = Thread.currentThread();

        while (currentThread == gameThread) {
            try {
                long startTime = System.currentTimeMillis();
                
                update();
                
                if (isShown()) {
                    repaint();
                    // serviceRepaints blocks until paint has run, so the frame time measured below
                    // includes drawing.
                    serviceRepaints();
                }
                
                frameTime = System.currentTimeMillis() - startTime;

                // E.g. 30 ms of work against the 100 ms target waits 70 ms; a notify on this
                // canvas would end the wait early.
                if (frameTime < targetFrameMillis) {
                    synchronized (this) {
                        wait(targetFrameMillis - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
                // A failing pass is logged and the loop goes on with the next one.
                handleError(e);
            }
        }
    }

    protected void handleError(Exception e) {
        GameUtils.logException(e);
    }

    protected void paint(Graphics g) {
        keys.snapshot();
        input.snapshot();
        draw(g);
    }

    protected void keyPressed(int keyCode) {
        if (keys != null) keys.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (keys != null) keys.onKeyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        if (input != null) input.onPress(x, y);
    }

    protected void pointerReleased(int x, int y) {
        if (input != null) input.onRelease(x, y);
    }

    protected void update() {
    }

    public abstract void onPause();

    public abstract void onDestroy();

    protected abstract void draw(Graphics g);

    protected void pointerDragged(int x, int y) {
        if (input != null) input.onDrag(x, y);
    }
}
