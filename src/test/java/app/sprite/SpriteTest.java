/*
 * Writes a small sprite file to memory, loads it through MediaResource and SpriteLoader over an
 * 8x4 sheet made in setUp, and checks frame order, anchor and box placement, mirroring and
 * drawing. It also cuts the same sheet with TileSet and reads pack files under /r99 through
 * ResourceLoader. Colours are compared as RGB with alpha masked off.
 */
package app.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sprite file read by SpriteLoader and drawn by Sprite, its sheet cut by TileSet, and pack
 * files read by ResourceLoader.
 */
public class SpriteTest {

    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;

    /**
     * Made once in setUp and shared by every test, which only read from it.
     */
    private static Image sheet;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.setUp();
        // 8x4: the left half red, the right half blue.
        sheet = Image.createImage(8, 4);
        Graphics g = sheet.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 4, 4);
        g.setColor(BLUE);
        g.fillRect(4, 0, 4, 4);
    }

    /**
     * Boxes 0 (red) and 1 (blue). Part 0 draws box 0 and has the bound (1,1,2,2) and the anchor
     * (3,1); part 1 draws box 0 at x 0 and box 1 at x 4. Sequence 0 shows parts 0 then 1;
     * sequence 1 is extended, shows part 1 and starts mirrored (orientation 2).
     */
    private static byte[] spriteFile() throws Exception {
        // All fields are written big-endian by DataOutputStream, in the order SpriteLoader reads
        // them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1397772888);
        out.writeByte(33);
        out.writeByte(1);
        ints(out, new int[] { 2, 0, 0, 4, 4, 4, 0, 4, 4 });
        ints(out, new int[] { 2, 1, 1, 1, 0, 4, 0, 4, 0, 0, 0, 0, 1, 1, 2, 2, 3, 1 });
        ints(out, new int[] { 2, 0, 0, 0, 4, 0, 8, 0, 0, 0, 0, 1, 4, 0, 0 });
        ints(out, new int[] { 2, 2 });
        out.writeByte(0);
        ints(out, new int[] { 0, 0, 1, 1 });
        out.writeByte(1);
        ints(out, new int[] { 2, 1, 99 });
        return bytes.toByteArray();
    }

    private static void ints(DataOutputStream out, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static Sprite sprite() throws Exception {
        byte[] data = spriteFile();
        // A new Sprite on each call keeps one test's frame and mirror changes from reaching the
        // next.
        return new Sprite(sheet, new SpriteLoader(new MediaResource(data, (byte) 0, data.length)));
    }

    /**
     * getRGB returns ARGB, so the mask drops alpha before the value is compared with RED or BLUE.
     */
    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void framesAreWalkedInSequenceOrder() throws Exception {
        Sprite s = sprite();
        // There are two frames: nextFrame moves from part 0 to part 1, which is the last, and
        // another nextFrame wraps back to frame 0. Index 1 reports the extended type 1 and the
        // starting orientation 2.
        assertEquals(2, s.getFrameCount());
        assertEquals(2, s.getSlotCount());
        assertEquals(0, s.getFrameType());
        s.nextFrame();
        assertEquals(1, s.getFrameType());
        assertTrue(s.isLastFrame());
        s.nextFrame();
        assertEquals(0, s.getFrame());
        s.setCurrentIndex(1);
        assertEquals(1, s.getFrameType());
        assertEquals(2, s.getFrameValue());
    }

    @Test
    public void anchorAndBoundsFollowPositionAndMirror() throws Exception {
        Sprite s = sprite();
        // At (10, 20) the anchor (3, 1) gives (13, 21) and the bound (1, 1, 2, 2) gives the box
        // (11, 21, 2, 2).
        s.setPosition(10, 20);
        Point2 p = s.getAnchor(0);
        assertEquals(13, p.x);
        assertEquals(21, p.y);
        assertEquals(new Rect(11, 21, 2, 2), s.getBox(0));
        // Mirrored, x offsets go leftward: anchor 10 - 3 = 7, and the box starts at 10 - (1 + 2) =
        // 7.
        s.setFrameValue(2);
        assertEquals(7, s.getAnchor(0).x);
        assertEquals(new Rect(7, 21, 2, 2), s.getBox(0));
    }

    @Test
    public void partsAreDrawnFromTheSheetAndMirrored() throws Exception {
        Sprite s = sprite();
        // Part 1 drawn at (0, 0) puts red at x 1 and blue at x 5.
        s.nextFrame();
        Image target = Image.createImage(8, 4);
        s.paintAt(target.getGraphics(), 0, 0);
        assertEquals(RED, pixel(target, 1, 1));
        assertEquals(BLUE, pixel(target, 5, 1));
        s.setCurrentIndex(1);
        // Mirrored and painted at x 8, the part extends left of that x and its halves swap sides.
        s.paintAt(target.getGraphics(), 8, 0);
        assertEquals(BLUE, pixel(target, 1, 1));
        assertEquals(RED, pixel(target, 5, 1));
    }

    @Test
    public void tileSetCellsAreCutByCountAndDrawnFromTheLastIndex() {
        // Two columns by one row over the 8-wide sheet give cells 4 wide, and cell 1 is the blue
        // half.
        TileSet tiles = TileSet.create(sheet, 2, 1);
        assertEquals(4, tiles.getCellWidth());
        Image target = Image.createImage(8, 4);
        Graphics g = target.getGraphics();
        tiles.drawCell(g, 1, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(BLUE, pixel(target, 1, 1));
        // With the right anchor at x 8, entry 0 (cell 1, blue) ends at the right edge and entry 1
        // (cell 0, red) sits to its left.
        tiles.drawIndexed(g, new int[] { 1, 0 }, 8, 0, 0, Graphics.TOP | Graphics.RIGHT);
        assertEquals(RED, pixel(target, 1, 1));
        assertEquals(BLUE, pixel(target, 5, 1));
    }

    @Test
    public void packFilesLoadInRequestOrder() {
        // Results come back in the order asked for, not in name order, and a name missing from the
        // pack gives null in its slot.
        MediaResource[] files = new ResourceLoader("/r99", false).loadAll(new String[] { "b.txt", "a.txt", "none.txt" });
        assertArrayEquals("BB".getBytes(), files[0].getData());
        assertArrayEquals("A".getBytes(), files[1].getData());
        assertNull(files[2]);
    }
}
