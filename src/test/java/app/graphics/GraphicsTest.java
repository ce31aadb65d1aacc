/*
 * Checks that rewriting only a TileGrid cell's index keeps its tile and rotation bits, and that
 * painting the cell still draws the sheet cell those bits pick.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;

import app.TestDevice;
import app.sprite.TileSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cells of a TileGrid.
 */
public class GraphicsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.setUp();
    }

    /** A grid of 16x16 tiles, 10 by 10, over a set of 130 1x1 cells of which cell 128 is red. */
    private static TileGrid grid(short[][] tiles) {
        Image sheet = Image.createImage(130, 1);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(128, 0, 1, 1);
        TileGrid grid = new TileGrid(16, 16);
        grid.setData(TileSet.create(sheet, 130, 1), tiles);
        return grid;
    }

    @Test
    public void cellsKeepTheirTileRotationAndIndex() {
        // Tile 128 (stored as 129 << 8), rotation 2, index 18.
        short[][] tiles = new short[10][10];
        // 129 << 8 is 33024 and 2 << 5 is 64, so the value is 33106; the short cast wraps it to
        // -32430, which is why the expected value is cast the same way.
        tiles[0][0] = (short) (129 << 8 | 2 << 5 | 18);
        TileGrid grid = grid(tiles);
        grid.setCellIndex(0, 0, 7);
        assertEquals(7, grid.getCellIndex(0, 0));
        // Only the low bits change, from 18 to 7.
        assertEquals((short) (129 << 8 | 2 << 5 | 7), tiles[0][0]);
        Image target = Image.createImage(1, 1);
        // A red pixel shows the tile bits still select sheet cell 128; alpha is masked off before
        // comparing.
        grid.paintTile(target.getGraphics(), 0, 0, 0, 0);
        int[] rgb = new int[1];
        target.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }
}
