package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.board.InventoryScreen;
import app.sprite.TestHost;
import game.actor.BattleScene;
import game.level.PathWalker2;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Play on the shipped data, from the main menu's New game to stage 1-1 and on, run through
 * GameMidlet.startApp with keys fed to the canvas and frames stepped as the game loop does.
 */
public class PlayTest extends PlayHost {

    private static final int FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** The foot of the hero on the ground of stage 1-1 (the top of row 21). */
    private static final int GROUND = 336;

    /** Holds a key until the hero's x passes the given value (bounded). */
    private void walkTo(int code, int x) {
        TestHost.press(code);
        for (int i = 0; i < 100 && (code == Canvas.KEY_NUM6 ? hero().getGridX() < x : hero().getGridX() > x); i++) {
            step(1);
        }
        TestHost.release(code);
        step(1);
    }

    /** Pixels of shot in the rectangle that the test accepts (colour as 0xRRGGBB). */
    private interface Colour {
        boolean is(int r, int g, int b);
    }

    private boolean shows(int x, int y, int w, int h, Colour colour) {
        int[] px = new int[w * h];
        shot.getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++) {
            if (colour.is((px[i] >> 16) & 255, (px[i] >> 8) & 255, px[i] & 255)) {
                return true;
            }
        }
        return false;
    }

    /** New game, the foreword and the first cutscene level, up to the stage loading screen. */
    private void newGame() throws Exception {
        toMenu();
        newGameFromMenu();
    }

    private void newGameFromMenu() {
        key(SOFT_LEFT);
        untilMenu(60);
        step(5);
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        untilPlay(17);
        untilPlay(1);
    }

    private PathWalker2 lift() {
        return (PathWalker2) LevelData.getInstance().groundObjects.elementAt(0);
    }

    @Test
    public void newGameRunsTheForewordAndTheFirstCutsceneThenLoadsStage11() throws Exception {
        toMenu();
        key(SOFT_LEFT);
        untilMenu(60);
        step(5);
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        untilPlay(17);
        step(40);
        // the cutscene's background (command 604) and its first story page (613)
        assertTrue(shows(0, 0, 4, 4, new Colour() { public boolean is(int r, int g, int b) { return r == 0x20 && g == 0x30 && b == 0x40; } }));
        assertTrue(shows(10, 200, 220, 20, new Colour() { public boolean is(int r, int g, int b) { return g > 150 && r < 80; } }));
        untilPlay(1);
        assertEquals(1, flow.chapter);
        assertEquals(1, flow.stage);
        step(60);
        assertEquals(1, flow.getState());
        key(Canvas.KEY_NUM5);
        untilPlay(2);
        step(5);
        // the stage title banner
        assertTrue(shows(60, 130, 120, 30, new Colour() { public boolean is(int r, int g, int b) { return r > 200 && g > 170 && b < 120; } }));
        assertEquals(40, hero().getGridX());
        assertEquals(GROUND, hero().getGridY());
    }

    @Test
    public void theHeroWalksJumpsCrouchesRidesAndIsStoppedByWalls() throws Exception {
        newGame();
        enterStage();
        hold(Canvas.KEY_NUM4, 20);
        assertEquals(20, hero().getGridX());
        key(Canvas.KEY_NUM2);
        assertEquals(BattleScene.JUMP, hero().getAction());
        int top = GROUND;
        for (int i = 0; i < 40; i++) {
            step(1);
            top = Math.min(top, hero().getGridY());
        }
        assertTrue(top < GROUND - 48);
        assertEquals(GROUND, hero().getGridY());
        key(Canvas.KEY_NUM3);
        step(30);
        assertTrue(hero().getGridX() > 40);
        assertEquals(GROUND, hero().getGridY());
        key(Canvas.KEY_NUM8);
        assertEquals(BattleScene.CROUCH, hero().getAction());
        assertEquals(7, hero().getCell().height);
        key(Canvas.KEY_NUM2);
        assertEquals(BattleScene.STAND, hero().getAction());
        // up the ramp onto the raised ground (its cloth found before: no bag page), down to the lift
        SaveData.getInstance().badges[2] = true;
        walkTo(Canvas.KEY_NUM6, 120);
        assertEquals(GROUND - 16, hero().getGridY());
        walkTo(Canvas.KEY_NUM6, 160);
        step(10);
        assertEquals(GROUND, hero().getGridY());
        // jump as the lift arrives at the bottom (it rests there for 40 frames)
        for (int i = 0; i < 400 && lift().getGridY() == GROUND - 32; i++) {
            step(1);
        }
        for (int i = 0; i < 400 && lift().getGridY() != GROUND - 32; i++) {
            step(1);
        }
        key(Canvas.KEY_NUM3);
        step(20);
        assertEquals(lift().getGridY() - 8, hero().getGridY());
        step(60);
        // riding: the hero follows the rising lift a frame behind
        assertTrue(lift().getGridY() - 8 - hero().getGridY() <= 2);
        assertTrue(hero().getGridY() < GROUND - 80);
        hold(Canvas.KEY_NUM6, 30);
        assertEquals(219, hero().getGridX());
    }

    @Test
    public void fiveAtTheLeverOpensTheGateAndTheHeroPassesIt() throws Exception {
        newGame();
        enterStage();
        hero().setGridPos(150, 224);
        hold(Canvas.KEY_NUM4, 20);
        assertEquals(117, hero().getGridX());
        PathWalker2 gate = LevelData.getInstance().findObject(9, 3);
        assertFalse(gate.isHidden());
        hold(Canvas.KEY_NUM6, 10);
        key(Canvas.KEY_NUM5);
        assertEquals(2, gate.getMoveDir());
        step(10);
        assertTrue(gate.isHidden());
        step(5);
        hold(Canvas.KEY_NUM4, 25);
        assertTrue(hero().getGridX() < 96);
    }

    @Test
    public void anItemPickedUpIsCraftedAndUsedInTheBag() throws Exception {
        newGame();
        enterStage();
        TestHost.press(Canvas.KEY_NUM6);
        untilPlay(16);
        TestHost.release(Canvas.KEY_NUM6);
        InventoryScreen bag = InventoryScreen.getInstance();
        assertEquals(2, bag.model.getCells()[4].getOccupantId());
        // the panel slides in, then shows the new item's page
        step(20);
        key(SOFT_RIGHT);
        step(5);
        key(SOFT_RIGHT);
        step(20);
        assertEquals(2, flow.getState());
        // the bag from play; the knife (7) is the third cell, the cloth (1) the fourth
        key(SOFT_RIGHT);
        step(10);
        assertEquals(16, flow.getState());
        for (int i = 0; i < 2; i++) {
            key(-4);
        }
        assertEquals(7, bag.model.getCurrentCell().getOccupantId());
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(-4);
        key(FIRE);
        key(FIRE);
        assertEquals(3, bag.model.getCells()[3].getOccupantId());
        assertEquals(7, bag.model.getCells()[2].getOccupantId());
        key(SOFT_RIGHT);
        // use, confirmed: a bandage heals its value (2)
        hero().health.setValue(2);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        assertEquals(4, hero().health.getValue());
        assertEquals(0, bag.model.getCells()[3].getCount());
        key(SOFT_RIGHT);
        step(20);
        assertEquals(2, flow.getState());
    }

    @Test
    public void theGameMenuResumesRetriesShowsOptionsAndHelpAndLeavesWithConfirm() throws Exception {
        newGame();
        enterStage();
        hold(Canvas.KEY_NUM6, 10);
        key(SOFT_LEFT);
        step(10);
        assertTrue(screen.menuOpen);
        key(FIRE);
        step(10);
        assertFalse(screen.menuOpen);
        assertEquals(2, flow.getState());
        assertEquals(70, hero().getGridX());
        key(SOFT_LEFT);
        step(10);
        key(DOWN);
        key(FIRE);
        step(10);
        assertEquals(2, flow.getState());
        assertEquals(40, hero().getGridX());
        key(SOFT_LEFT);
        step(10);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        step(10);
        assertEquals(9, screen.getState());
        key(SOFT_RIGHT);
        step(10);
        key(DOWN);
        key(FIRE);
        step(10);
        assertEquals(10, screen.getState());
        key(SOFT_RIGHT);
        step(10);
        key(DOWN);
        key(FIRE);
        assertTrue(screen.confirming);
        key(FIRE);
        untilMenu(5);
        assertEquals(0, flow.chapter);
    }

    @Test
    public void hidingTheCanvasPausesAndShowingItResumes() throws Exception {
        newGame();
        enterStage();
        Method hide = Canvas.class.getDeclaredMethod("hideNotify");
        Method show = Canvas.class.getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(screen);
        step(5);
        // the pause screen: black with its text
        assertTrue(shows(0, 0, 240, 100, new Colour() { public boolean is(int r, int g, int b) { return r == 0 && g == 0 && b == 0; } }));
        hold(Canvas.KEY_NUM6, 5);
        assertEquals(40, hero().getGridX());
        show.invoke(screen);
        key(SOFT_RIGHT);
        step(10);
        key(FIRE);
        step(10);
        assertEquals(2, flow.getState());
        hold(Canvas.KEY_NUM6, 10);
        assertEquals(70, hero().getGridX());
    }

    @Test
    public void thePortalSavesUnlocksAndLoads12AndContinueStartsThereAfterARestart() throws Exception {
        newGame();
        enterStage();
        hero().setGridPos(60, 224);
        TestHost.press(Canvas.KEY_NUM4);
        untilPlay(5);
        TestHost.release(Canvas.KEY_NUM4);
        untilPlay(13);
        untilPlay(1);
        assertEquals(2, flow.stage);
        assertTrue(SaveManager.hasSaveData());
        enterStage();
        // a restart: a new MIDlet on the same record stores; with a save the menu opens on Continue
        toMenu();
        key(SOFT_LEFT);
        untilPlay(1);
        assertEquals(1, flow.chapter);
        assertEquals(2, flow.stage);
    }

    @Test
    public void everyStageLoadsIntoPlay() throws Exception {
        toMenu();
        byte[][] stages = GameConstants.levelIndexTable;
        for (int i = 0; i < stages.length; i++) {
            flow.startStage(stages[i][0], stages[i][1]);
            untilPlay(1);
            enterStage();
            assertEquals(stages[i][1], flow.stage);
        }
    }

    @Test
    public void optionsSetInTheMenuHoldInPlayAndAfterARestart() throws Exception {
        toMenu();
        for (int i = 0; i < 3; i++) {
            key(RIGHT);
            step(12);
        }
        key(SOFT_LEFT);
        untilMenu(9);
        // vibration off, then another volume step
        key(RIGHT);
        key(DOWN);
        key(LEFT);
        key(SOFT_RIGHT);
        untilMenu(5);
        for (int i = 0; i < 3; i++) {
            key(LEFT);
            step(12);
        }
        newGameFromMenu();
        enterStage();
        assertEquals(64, SaveManager.volume);
        assertFalse(SaveManager.vibrationOn);
        // a restart: a new MIDlet on the same record stores
        toMenu();
        assertEquals(64, SaveManager.volume);
        assertFalse(SaveManager.vibrationOn);
    }

    @Test
    public void aSideJumpLeavesTheOneWayRaisedGroundOf11() throws Exception {
        play(1, 1);
        hero().setGridPos(100, GROUND - 16);
        step(2);
        key(Canvas.KEY_NUM1);
        step(30);
        assertTrue(hero().getGridX() < 50);
        assertEquals(GROUND, hero().getGridY());
    }

    @Test
    public void theWallOn11sUpperFloorIsHungOnLetGoWith8AndClimbed() throws Exception {
        play(1, 1);
        // up to the wall of tiles (10, 11 to 13) that stands between the lever and the lift
        hero().setGridPos(130, 224);
        step(2);
        hold(Canvas.KEY_NUM6, 15);
        // 2 hangs on its top; 8 lets go onto the floor, then 2 climbs onto the top
        int[] keys = {Canvas.KEY_NUM8, Canvas.KEY_NUM2};
        int[] footY = {224, 176};
        for (int i = 0; i < keys.length; i++) {
            key(Canvas.KEY_NUM2);
            step(2);
            assertEquals(BattleScene.HANG, hero().getAction());
            key(keys[i]);
            step(10);
            assertEquals(BattleScene.STAND, hero().getAction());
            assertEquals(footY[i], hero().getGridY());
        }
    }

    @Test
    public void walkingOffTheWallOntoTheRisingLiftRidesIt() throws Exception {
        play(1, 1);
        // on the top of the wall beside the lift shaft, the lift leaving its bottom stop
        hero().setGridPos(170, 176);
        for (int i = 0; i < 400 && lift().getGridY() != GROUND - 32; i++) {
            step(1);
        }
        for (int i = 0; i < 400 && lift().getGridY() == GROUND - 32; i++) {
            step(1);
        }
        step(20);
        // off the wall top into the shaft, onto the lift as it rises; it carries him to its top stop
        hold(Canvas.KEY_NUM6, 4);
        step(30);
        assertEquals(GROUND - 112, lift().getGridY());
        assertEquals(GROUND - 120, hero().getGridY());
    }
}
