package game;

import static org.junit.Assert.assertEquals;

import app.sprite.GameCanvas;
import app.sprite.TestHost;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The debug menu over a loaded stage, keys handled as its update reads them, and the pool of
 * floating texts.
 */
public class DataTest extends PlayHost {

    private void debugKey(int code) {
        TestHost.press(code);
        GameCanvas.keys.snapshot();
        DebugMenu.getInstance().handleAction();
        TestHost.release(code);
    }

    /** A corner of the debug overlay painted over white: black while it shows the loaded ids. */
    private static int overlay() {
        Image img = Image.createImage(240, 320);
        DebugMenu.getInstance().paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 230, 310, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** Item 5 shows the stage's tile and enemy ids; its exit item only returns to the list. */
    @Test
    public void debugMenuShowsLoadedIdsAndExitKeepsThem() throws Exception {
        play(1, 1);
        DebugMenu.getInstance().init();
        for (int i = 0; i < 5; i++) {
            debugKey(Canvas.KEY_NUM8);
        }
        debugKey(Canvas.KEY_NUM5);
        debugKey(Canvas.KEY_NUM5);
        assertEquals(0, overlay());
        debugKey(Canvas.KEY_NUM5);
        debugKey(Canvas.KEY_NUM8);
        debugKey(Canvas.KEY_NUM8);
        debugKey(Canvas.KEY_NUM5);
        assertEquals(0, overlay());
    }

    @Test
    public void spawnedTextsStayInTheirPool() throws Exception {
        FloatingText.initPool();
        for (int i = 0; i < 8; i++) {
            FloatingText.spawn("+1", 0, 0, 0xFFFF00);
        }
        Field pool = FloatingText.class.getDeclaredField("pool");
        pool.setAccessible(true);
        assertEquals(5, ((Vector) pool.get(null)).size());
    }
}
