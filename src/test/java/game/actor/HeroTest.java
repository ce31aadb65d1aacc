/*
 * Builds a lone hero with no level around it and checks its movement, damage and drop rules. setUp
 * rebuilds the shared static state on every test: the key state, key codes, floating text pool,
 * tile map, gravity, fall cap and player and weapon types. It then reads a world record from
 * hand-written bytes, loads images and restores the start state. Tests step the hero one update at
 * a time with tick, and shapeTiles swaps in a map with the same floor plus chosen tile values.
 */
package game.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.TestDevice;
import app.sprite.GameCanvas;
import game.FloatingText;
import game.GameData;
import game.GameFlow;
import game.data.ItemData;
import game.data.MapData;
import game.data.SpriteFrameData;
import game.level.PathWalker2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero on a 16 px tile map: a floor on row 8 and a wall two tiles high in column 12. It starts
 * on tile (2, 7), so its foot is at y 128. Its sprite (/r6/player1) has one 8x16 collision box
 * above the foot and a one-frame sequence per action number.
 */
public class HeroTest {

    /**
     * Created on the first setUp only and kept across tests; its pause, destroy and draw hooks do
     * nothing.
     */
    private static GameCanvas canvas;
    private BattleScene hero;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        if (canvas == null) {
            canvas = new GameCanvas() {
                public void onPause() {
                }

                public void onDestroy() {
                }

                protected void draw(Graphics g) {
                }
            };
        }
        // Clears any key left held by the previous test, because the key state is static.
        GameCanvas.keys.reset();
        BattleScene.loadKeyCodes();
        FloatingText.initPool();
        // Tiles are indexed [x][y]: 20 columns by 10 rows. Row 8 is the floor, whose top is at y
        // 128. Column 12, rows 6 and 7, is the wall, spanning x 192 to 207 and y 96 to 127.
        short[][] tiles = new short[20][10];
        for (int x = 0; x < 20; x++) {
            tiles[x][8] = 1;
        }
        tiles[12][6] = 1;
        tiles[12][7] = 1;
        GameFlow.getInstance().scrollPanel.setData(null, tiles);
        // These are statics shared by every Actor, so they are set here for each test instead of
        // coming from a level.
        Actor.gravity = 1;
        Actor.maxFallStep = 8;
        SpriteFrameData type = new SpriteFrameData();
        type.maxHealth = 3;
        type.walkStep = 4;
        type.jumpRise = 10;
        type.sideJumpStep = 3;
        type.maxLives = 3;
        type.slot1Index = type.slot2Index = type.slot3Index = type.slot4Index = -1;
        type.slot5Index = type.slot6Index = type.slot7Index = type.slot8Index = -1;
        GameData.getInstance().playerTypes = new SpriteFrameData[] { type };
        GameData.getInstance().weaponTypes = new ItemData[0];

        // The bytes are fed to readWorld: a boolean, four shorts and a byte. The shorts 2 and 7
        // agree with the start tile (2, 7) named above.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(7);
        out.writeByte(4);
        GameData.getInstance().readWorld(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        hero = GameData.getInstance().world;
        GameData.getInstance().loadPlayerImages(1);
        GameData.getInstance().attachWorldSprites();
        LevelRecord start = BattleScene.createStartState();
        hero.restore(start, true);
        hero.init();
    }

    /** Holds or taps a key for one tick: the KeyState shows key events after its snapshot. */
    private void tick(int key, boolean hold) {
        // With hold false the key is pressed before the snapshot and released after it, so the
        // snapshot sees a one-tick tap. Key 0 presses nothing, and update runs with no input.
        if (key != 0) {
            GameCanvas.keys.onKeyPressed(key);
        }
        GameCanvas.keys.snapshot();
        if (key != 0 && !hold) {
            GameCanvas.keys.onKeyReleased(key);
        }
        hero.update();
    }

    /** The map of setUp with tiles[x][y] = shape set at the given cells. */
    private static void shapeTiles(int[][] cells) {
        // The map is rebuilt from scratch, so setUp's wall in column 12 is gone and only the floor
        // plus the given cells remain.
        short[][] tiles = new short[20][10];
        for (int x = 0; x < 20; x++) {
            tiles[x][8] = 1;
        }
        for (int i = 0; i < cells.length; i++) {
            tiles[cells[i][0]][cells[i][1]] = (short) cells[i][2];
        }
        GameFlow.getInstance().scrollPanel.setData(null, tiles);
    }

    @Test
    public void aJumpPassesUpThroughAFlatTopAndLandsOnIt() {
        // Shape 5 on row 6 covers columns 1 to 3, which includes the start column 2. Landing on it
        // puts the foot at row 6's top: 6 * 16 = 96.
        shapeTiles(new int[][] {{1, 6, 5}, {2, 6, 5}, {3, 6, 5}});
        tick(Canvas.KEY_NUM2, false);
        // The loop is capped at 60 ticks, so a hero that never lands fails the assert instead of
        // hanging the test.
        for (int i = 0; i < 60 && hero.getAction() != BattleScene.STAND; i++) {
            tick(0, false);
        }
        assertEquals(BattleScene.STAND, hero.getAction());
        assertEquals(96, hero.getGridY());
    }

    @Test
    public void hitsBlinkTheHeroAndTheReviveItemSavesItOnce() throws Exception {
        // The first hit takes health from 3 to 2 and sets HURT. An identical hit straight after is
        // refused (attack returns false) and health stays at 2.
        Actor enemy = new BattleScreen();
        int[] hit = Actor.makeHitInfo(1, 0, (byte) 1);
        assertTrue(enemy.attack(hero, hero.getCell(), hit, false));
        assertEquals(2, hero.health.getValue());
        assertEquals(BattleScene.HURT, hero.getAction());
        assertFalse(enemy.attack(hero, hero.getCell(), hit, false));
        assertEquals(2, hero.health.getValue());

        // With item 7 set, a 5-point blow that would kill leaves health at 3 instead. stopBlink
        // lets the next blow land, and that one drops health to 0, sets DIE, and makes canBeHit
        // refuse from then on.
        hero.setReviveItem(7);
        hero.damage(5);
        assertEquals(3, hero.health.getValue());
        hero.stopBlink();
        hero.damage(5);
        assertEquals(0, hero.health.getValue());
        assertEquals(BattleScene.DIE, hero.getAction());
        assertFalse(hero.canBeHit(hit));
    }

    @Test
    public void grabsTheTopOfTheWallAndClimbsOntoIt() {
        // At x 187 the hero stands just left of the wall's x 192. The jump ends in HANG with the
        // cell top at 96, the wall's top row. Pressing 2 while hanging starts CLIMB, and the hero
        // finishes standing on top, right of x 192.
        hero.setGridPos(187, 128);
        tick(Canvas.KEY_NUM2, false);
        for (int i = 0; i < 20 && hero.getAction() != BattleScene.HANG; i++) {
            tick(0, false);
        }
        assertEquals(BattleScene.HANG, hero.getAction());
        assertEquals(96, hero.getCell().y);
        tick(Canvas.KEY_NUM2, false);
        assertEquals(BattleScene.CLIMB, hero.getAction());
        for (int i = 0; i < 20 && (hero.getAction() != BattleScene.STAND || hero.getState() != 1); i++) {
            tick(0, false);
        }
        assertEquals(BattleScene.STAND, hero.getAction());
        assertEquals(96, hero.getGridY());
        assertTrue(hero.getGridX() > 192);
    }

    @Test
    public void aLiftGoingLeftStopsTheHeroAtTheWall() {
        // The hero starts right of the wall, whose last column of pixels is 207. The target (phase
        // 2) is 10 px to the left at 206. Following it, the hero is stopped with its cell x at
        // 208, the first free pixel.
        hero.setGridPos(216, 128);
        hero.target = new PathWalker2() {
            {
                phase = 2;
            }
        };
        hero.target.setGridPos(206, 128);
        hero.updateTarget();
        assertEquals(208, hero.getCell().x);
    }

    @Test
    public void aShotWithNoFreeScreenKeepsTheQueuedDrop() throws Exception {
        // With no shot types and the screens pool swapped for an empty vector, emit finds no free
        // screen. The finally block puts the real pool back even if emit throws, so later tests
        // still see it.
        GameData.getInstance().shotTypes = new MapData[0];
        hero.dropItems.addElement(new MapData());
        Field screens = GameFlow.class.getDeclaredField("screens");
        screens.setAccessible(true);
        Object pool = screens.get(GameFlow.getInstance());
        screens.set(GameFlow.getInstance(), new Vector());
        try {
            new Attack(hero, new ItemData()).emit(0, 0, 0);
        } finally {
            screens.set(GameFlow.getInstance(), pool);
        }
        assertEquals(1, hero.dropItems.size());
    }
}
