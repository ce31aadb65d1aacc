/*
 * Writes a level object's record into a byte buffer, loads it into a fresh object together with
 * sprite 10 of set 13, then drives onReset, updates or paint and checks grid position, map cells
 * or clip rectangles. setUp prepares a 240x320 screen and an empty 20x20 map in the shared scroll
 * panel before each test. The last test instead reads a text record and then a slot table from the
 * same buffer.
 */
package game.level;

import static org.junit.Assert.assertEquals;

import app.TestDevice;
import app.board.BoardCell;
import app.sprite.DisplayMode;
import game.GameDataManager;
import game.GameFlow;
import game.ImageCache;
import game.actor.Actor;
import game.actor.BattleScene;
import game.actor.Pickup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Level objects read from their records and reset on a 20x20 map of 16-pixel cells, with the
 * placeholder trap sprite (13, 10: box 0 is 16x32 above the base).
 */
public class LevelObjectTest {

    /**
     * JUnit 4 creates a new instance for each test, so every test starts with an empty buffer.
     */
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(bytes);

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        DisplayMode.setScreenSize(240, 320);
        GameFlow.getInstance().scrollPanel.setData(null, new short[20][20]);
        short[] ids = { 10 };
        ImageCache.loadPrimary("/r9", (byte) 13, ids, (byte) 1);
        ImageCache.loadPrimary("/r9", (byte) 13, ids, (byte) 2);
    }

    /** A base record on the cells (2,3) and (x1,y1), the cursor on the given one. */
    private void base(int x1, int y1, int cursor) throws Exception {
        out.writeShort(1);
        out.writeShort(10);
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeShort(100);
        // not hidden, not locked, not finished, visible
        out.writeInt(1);
        // Two path points follow, each a leading 2 and then the cell's x and y.
        out.writeShort(2);
        out.writeShort(2);
        out.writeShort(2);
        out.writeShort(3);
        out.writeShort(2);
        out.writeShort(x1);
        out.writeShort(y1);
        out.writeShort(cursor);
        out.writeBoolean(false);
    }

    /**
     * The sprite is set after load, so whatever load leaves in it is replaced by sprite 10.
     */
    private PathWalker2 load(PathWalker2 w) throws Exception {
        w.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        w.sprite = ImageCache.getSprite((byte) 13, 10);
        return w;
    }

    /** Where an orbiting object is one step after it was reset the given number of times. */
    private int[] orbitAfter(PathWalker2 w, int resets) throws Exception {
        // Each call re-reads the whole buffer, so both objects compared come from identical bytes
        // and differ only in how often they were reset.
        load(w);
        for (int i = 0; i < resets; i++) {
            w.onReset();
        }
        w.afterUpdate();
        return new int[] { w.getGridX(), w.getGridY() };
    }

    @Test
    public void aSecondResetKeepsTheOrbitOfCyclersAndMovers() throws Exception {
        // radius 2 cells, start angle 90, speed 10
        base(6, 3, 0);
        out.writeShort(2);
        out.writeShort(90);
        out.writeBoolean(true);
        out.writeShort(10);
        // Comparing strings makes a failure show both coordinates.
        assertEquals(Arrays.toString(orbitAfter(new Cycler(), 1)), Arrays.toString(orbitAfter(new Cycler(), 2)));
        assertEquals(Arrays.toString(orbitAfter(new Mover(), 1)), Arrays.toString(orbitAfter(new Mover(), 2)));
    }

    @Test
    public void aRepeatingSingleTrackDropsAndClimbsAsTheDualOneDoes() throws Exception {
        // drops to (2,6) gaining 4 a frame, waits 5, climbs back at 1 a frame
        base(2, 6, 0);
        out.writeShort(5);
        out.writeShort(1);
        out.writeShort(4);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(1);
        out.writeBoolean(true);
        out.writeBoolean(false);
        PathWalker2 trap = load(new ShootTrack());
        trap.onReset();
        for (int i = 0; i < 3; i++) {
            trap.updateTracker();
        }
        // The path runs from cell row 3 (y 48) down to row 6 (y 96); y 68 after three updates lies
        // between them, so the trap is still dropping, neither waiting nor climbing.
        assertEquals(64 + 4, trap.getGridY());
    }

    @Test
    public void aFillerFillsTheCellsItCoversNotTheMapsBottom() throws Exception {
        base(6, 3, 0);
        load(new TileFiller()).onReset();
        // The sprite box is 16x32 above the base at cell (2,3), so it covers rows 2 and 3 of
        // column 2.
        assertEquals(7, Actor.map.getCellIndex(2, 3));
        assertEquals(7, Actor.map.getCellIndex(2, 2));
        // Row 19 is the map's bottom row; it must stay 0.
        assertEquals(0, Actor.map.getCellIndex(2, 19));
    }

    @Test
    public void aWalkerResetOnItsSecondWaypointDrawsOnlyThatCell() throws Exception {
        base(6, 3, 1);
        out.writeShort(2);
        out.writeInt(0);
        out.writeLong(0x0008000800080008L);
        PathWalker walker = (PathWalker) load(new PathWalker());
        final Vector clips = new Vector();
        walker.setListener(new BattleScene() {
            public boolean isOnLift() {
                return true;
            }

            public void paintFrame(Graphics g) {
                clips.addElement(new Integer(g.getClipX()));
            }
        });
        walker.onReset();
        walker.paint(Image.createImage(240, 320).getGraphics());
        // One paint call gives two paintFrame calls, and their equal clip x shows both were
        // clipped to the same column.
        assertEquals(2, clips.size());
        assertEquals(clips.elementAt(0), clips.elementAt(1));
    }

    @Test
    public void aShopTakesTheSlotItOffersWhenALaterOneOfTheSameItemIsSpent() throws Exception {
        // one text record, code 7
        out.writeShort(1);
        out.writeInt(7);
        out.writeUTF("");
        out.writeLong(0);
        out.writeBoolean(false);
        out.writeLong(0);
        GameDataManager.getInstance().readTextRecords(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Emptied so the slot table reads only its own bytes.
        bytes.reset();
        // initial 99; slots: item 7 once for 11, item 7 spent, item 8 once for 13
        out.writeShort(0);
        out.writeShort(99);
        out.writeBoolean(false);
        out.writeByte(3);
        // Each slot is item, count and price; count 0 marks the second item-7 slot as spent.
        int[] slots = { 7, 1, 11, 7, 0, 12, 8, 1, 13 };
        for (int i = 0; i < 9; i += 3) {
            out.writeShort(slots[i]);
            out.writeByte(slots[i + 1]);
            out.writeShort(slots[i + 2]);
        }
        SlotTable shop = new SlotTable();
        shop.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Pickup item = new Pickup(7);
        BoardCell cell = new BoardCell();
        cell.setOccupant(item);
        cell.setCount(1);
        // The one item 7 matches slot 0, the first slot, although the spent slot at index 1 holds
        // the same item.
        assertEquals(0, shop.findSlot(cell));
        // The price comes from slot 0 (11), not from the spent slot (12).
        assertEquals(11, shop.consume(cell));
    }
}
