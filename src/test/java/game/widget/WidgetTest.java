package game.widget;

import static org.junit.Assert.assertEquals;

import app.TestDevice;
import app.sprite.TileSet;
import game.ScrollPanel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Cursor's vertical sweeps, ListView's sliding digit and CircularIndex's wrap. */
public class WidgetTest {

    /** Tiles 8 wide and 16 tall, one solid tile (index 1) at column 2, row 3 (y 48 to 63). */
    @Test
    public void verticalSweepsFindTilesOnNonSquareMaps() {
        ScrollPanel map = new ScrollPanel(8, 16);
        short[][] tiles = new short[6][8];
        tiles[2][3] = 1;
        map.setData(null, tiles);
        Cursor cursor = new Cursor();
        cursor.setRect(20, 0, 4, 10);
        assertEquals(48 - 11, cursor.advanceDown(40, map, 2));
        cursor.setRect(20, 90, 4, 10);
        assertEquals(63 - 89, cursor.advanceUp(-60, map, 2));
    }

    /** A view at start (4, 4): at the start of a change the old digit still shows in its slot. */
    @Test
    public void slidingDigitIsDrawnInItsSlot() throws Exception {
        TestDevice.setUp();
        Image red = Image.createImage(8, 4);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 8, 4);
        Image screen = Image.createImage(12, 12);
        ListView view = new ListView(1, 4, 0, 4, 0, 4, 4, 1, true, false);
        view.onValueChanged(1, 0);
        view.draw(screen.getGraphics(), TileSet.create(red, 2, 1), 0, 0);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void backByAWholeTurnStaysInRange() {
        CircularIndex index = new CircularIndex(5);
        index.moveBackward(5);
        assertEquals(0, index.getCurrent());
    }
}
