/*
 * Drives a GameCanvas subclass, whose pause, destroy and draw hooks are empty, through its key and
 * pointer entry points, then reads the static key and touch state. Each check follows a snapshot,
 * since snapshot is what turns the pending events into pressed, held, released and repeated
 * answers.
 */
package app.sprite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.TestDevice;
import app.input.CanvasKeyMap;
import app.input.KeyMap;
import app.input.KeyState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * Key codes reach the KeyMap masks through the KeyState and TouchKeyState that GameCanvas builds.
 */
public class KeyTest {

    /**
     * The device must exist before the canvas is built.
     */
    private static GameCanvas canvas() throws Exception {
        TestDevice.setUp();
        return new GameCanvas() {
            public void onPause() {
            }

            public void onDestroy() {
            }

            protected void draw(Graphics g) {
            }
        };
    }

    @Test
    public void keysArePressedHeldReleasedAndRepeated() throws Exception {
        GameCanvas c = canvas();
        KeyState keys = GameCanvas.keys;
        c.keyPressed(Canvas.KEY_NUM5);
        keys.snapshot();
        assertTrue(keys.isPressed(KeyMap.fireKeys));
        assertFalse(keys.isPressed(KeyMap.upKeys));
        assertFalse(keys.wasRepeated(KeyMap.fireKeys));
        // A second snapshot with no new event turns the press into a hold: isPressed is now false
        // and wasHeld is true, here seen through the digit5 mask.
        keys.snapshot();
        assertFalse(keys.isPressed(KeyMap.fireKeys));
        assertTrue(keys.wasHeld(KeyMap.digit5));
        // The release shows as wasReleased on the next snapshot and ends the hold.
        c.keyReleased(Canvas.KEY_NUM5);
        keys.snapshot();
        assertTrue(keys.wasReleased(KeyMap.fireKeys));
        assertFalse(keys.wasHeld(KeyMap.fireKeys));
        // A new press of the same key after its release is reported by wasRepeated.
        c.keyPressed(Canvas.KEY_NUM5);
        keys.snapshot();
        assertTrue(keys.wasRepeated(KeyMap.fireKeys));
    }

    @Test
    public void gameActionsAndSoftKeysMapToTheirMasks() throws Exception {
        GameCanvas c = canvas();
        KeyState keys = GameCanvas.keys;
        // getKeyCode turns the LEFT game action into this device's key code, so the test holds
        // whichever code the device uses.
        c.keyPressed(c.getKeyCode(Canvas.LEFT));
        keys.snapshot();
        assertTrue(keys.isPressed(KeyMap.leftKeys));
        // Raw code -6 must set gameA alone and still count as fire; -7 must count among the gameBC
        // keys.
        c.keyPressed(-6);
        keys.snapshot();
        assertTrue(keys.isOnlyPressed(KeyMap.gameA));
        assertTrue(keys.isPressed(KeyMap.fireKeys));
        c.keyPressed(-7);
        keys.snapshot();
        assertTrue(keys.isPressed(KeyMap.gameBCKeys));
    }

    @Test
    public void aTouchPressesTheFirstCanvasKeyAtItsPoint() throws Exception {
        GameCanvas c = canvas();
        // The point (10, 20) is the far corner of the first rect, so isInside counts edges as
        // inside, while a rect starting at x 11 misses it.
        c.pointerPressed(10, 20);
        GameCanvas.input.snapshot();
        assertTrue(GameCanvas.input.isPressed(CanvasKeyMap.firstKey));
        assertTrue(GameCanvas.input.isInside(new Rect(0, 0, 10, 20)));
        assertFalse(GameCanvas.input.isInside(new Rect(11, 0, 10, 20)));
    }
}
