package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.sprite.TestHost;
import game.actor.BattleScene;
import game.actor.BattleScreen;
import game.actor.LevelRecord;
import game.level.PathWalker2;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rest of play on the shipped stages, run through GameMidlet.startApp with keys fed to the
 * canvas: 1-2 a story scene at x 5 then the nest's wave at x 12, a checkpoint on the ledge of row
 * 28, a guard on the ledge of row 31; 2-1 the tutorial lessons; 2-2 a 40-second countdown (a
 * second every 8 frames); 2-3 a conveyor belt, spikes and a press; 3-2 a closing scene with the
 * result screen on a ledge and the portal to the ending; 2-4 a shooting trap at x 7 and a flier
 * at x 12.
 */
public class RestOfPlayTest extends PlayHost {

    /** The first unit on show other than the one with the given id, or null. */
    private BattleScreen unit(int notId) {
        for (int i = 0; i < GameData.getInstance().units.size(); i++) {
            BattleScreen unit = (BattleScreen) GameData.getInstance().units.elementAt(i);
            if (!unit.isHidden() && unit.getId() != notId) {
                return unit;
            }
        }
        return null;
    }

    private boolean shows(int x, int y, int w, int h, int rgb) {
        int[] px = new int[w * h];
        shot.getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    private static int viewY() {
        return game.actor.Actor.map.getViewport().getY();
    }

    private int pixel(int x, int y) {
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** Walks into the scene of 1-2 and turns its pages with 5 until it hands back to play. */
    private void playScene12() {
        TestHost.press(Canvas.KEY_NUM6);
        for (int i = 0; i < 40 && flow.getPhase() != 2; i++) {
            step(1);
        }
        TestHost.release(Canvas.KEY_NUM6);
        for (int i = 0; i < 200 && !flow.spriteMenu.isActive(); i++) {
            step(1);
        }
        for (int i = 0; i < 12 && flow.spriteMenu.isActive(); i++) {
            key(Canvas.KEY_NUM5);
        }
        for (int i = 0; i < 100 && flow.getPhase() != 1; i++) {
            step(1);
        }
    }

    @Test
    public void aSceneBarsThePicturePansToTheExitAndBackShowsAPortraitPageAndWalksTheHero() throws Exception {
        play(1, 2);
        TestHost.press(Canvas.KEY_NUM6);
        for (int i = 0; i < 40 && flow.getPhase() != 2; i++) {
            step(1);
        }
        TestHost.release(Canvas.KEY_NUM6);
        step(4);
        // the letterbox bars, top and bottom, over the scrolled-down map
        assertEquals(0, pixel(120, 2));
        assertEquals(0, pixel(120, 317));
        assertTrue(pixel(120, 40) != 0);
        int lowest = viewY();
        for (int i = 0; i < 60 && viewY() > 0; i++) {
            step(1);
        }
        assertEquals(0, viewY());
        for (int i = 0; i < 200 && !flow.spriteMenu.isActive(); i++) {
            step(1);
        }
        assertEquals(lowest, viewY());
        step(10);
        // the portrait (its skin colour) left of the page; pages turn with 5
        assertEquals(0xE6BE96, pixel(50, 170));
        for (int i = 0; i < 12 && flow.spriteMenu.isActive(); i++) {
            key(Canvas.KEY_NUM5);
        }
        assertFalse(flow.spriteMenu.isActive());
        for (int i = 0; i < 100 && flow.getPhase() != 1; i++) {
            step(1);
        }
        assertEquals(120, hero().getGridX());
        assertTrue(SaveData.getInstance().flags[1]);
    }

    @Test
    public void theNestSendsItsWaveWhoseEnemiesWalkUpStrikeAreStonedToDeathAndDropLoot() throws Exception {
        play(1, 2);
        playScene12();
        BattleScreen enemy = unit(30);
        for (int i = 0; i < 60 && enemy == null; i++) {
            step(1);
            enemy = unit(30);
        }
        assertNotNull(enemy);
        int x = enemy.getGridX();
        step(10);
        assertTrue(enemy.getGridX() < x);
        // it reaches the hero and strikes: the hero is hurt and pushed back
        int heroX = hero().getGridX();
        for (int i = 0; i < 100 && hero().health.getValue() == 5; i++) {
            step(1);
        }
        assertEquals(4, hero().health.getValue());
        step(4);
        assertTrue(hero().getGridX() < heroX);
        // three stones kill it; it drops a bandage
        int entries = GameDataManager.getInstance().entries.size();
        for (int i = 0; i < 30 && !enemy.isHidden(); i++) {
            key(Canvas.KEY_NUM5);
            step(2);
        }
        assertTrue(enemy.isHidden());
        assertEquals(entries + 1, GameDataManager.getInstance().entries.size());
        // the next one of the wave follows
        for (int i = 0; i < 60 && unit(30) == null; i++) {
            step(1);
        }
        assertNotNull(unit(30));
    }

    @Test
    public void aDeathRestartsAtTheCheckpointAndTheLastOneAsksToContinueOrLeave() throws Exception {
        play(1, 2);
        playScene12();
        PathWalker2 checkpoint = LevelData.getInstance().findObject(16, 4);
        hero().setGridPos(checkpoint.getGridX(), checkpoint.getGridY());
        step(3);
        assertEquals(checkpoint, flow.getCheckpoint());
        hero().setGridPos(40, 592);
        step(3);
        hero().damage(5);
        for (int i = 0; i < 60 && BattleScene.lives.getValue() == 3; i++) {
            step(1);
        }
        step(2);
        assertEquals(2, BattleScene.lives.getValue());
        assertEquals(5, hero().health.getValue());
        assertEquals(checkpoint.getGridY(), hero().getGridY());
        // the last life: the continue prompt; back leaves for the main menu
        BattleScene.lives.setValue(1);
        hero().damage(5);
        untilPlay(6);
        key(SOFT_RIGHT);
        untilMenu(5);
    }

    @Test
    public void theCountdownShowsAndAtZeroTheHeroDies() throws Exception {
        play(2, 2);
        // the timer: its frame left of x 100, its yellow digits right of it
        assertTrue(shows(100, 44, 48, 14, 0xFADC50));
        int lives = BattleScene.lives.getValue();
        step(300);
        assertEquals(5, hero().health.getValue());
        for (int i = 0; i < 30 && hero().health.getValue() > 0; i++) {
            step(1);
        }
        assertEquals(BattleScene.DIE, hero().getAction());
        for (int i = 0; i < 60 && BattleScene.lives.getValue() == lives; i++) {
            step(1);
        }
        assertEquals(lives - 1, BattleScene.lives.getValue());
    }

    @Test
    public void aLessonLetsOnlyTheKeyItTeachesThrough() throws Exception {
        play(2, 1);
        TestHost.press(Canvas.KEY_NUM6);
        untilPlay(9);
        TestHost.release(Canvas.KEY_NUM6);
        step(2);
        int x = hero().getGridX();
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        assertEquals(x, hero().getGridX());
        assertEquals(9, flow.getState());
        key(Canvas.KEY_NUM8);
        assertEquals(BattleScene.CROUCH, hero().getAction());
        key(Canvas.KEY_NUM4);
        assertEquals(x, hero().getGridX());
        key(Canvas.KEY_NUM6);
        assertEquals(2, flow.getState());
    }

    @Test
    public void theBagLessonLeadsFromTheKnifeThroughCraftToTheClothAndABandage() throws Exception {
        play(2, 1);
        hero().setGridPos(200, 336);
        TestHost.press(Canvas.KEY_NUM6);
        untilPlay(9);
        TestHost.release(Canvas.KEY_NUM6);
        step(20);
        app.board.InventoryScreen bag = app.board.InventoryScreen.getInstance();
        // the starting bag 20, 19, 7 (knife), 1 (cloth); Left is not taught, Right twice is
        int[] keys = {-3, -4, -4, -5, -2, -2, -5, -4, -5, -5};
        for (int k = 0; k < keys.length; k++) {
            key(keys[k]);
            step(8);
            if (k == 0) {
                assertEquals(20, bag.model.getCurrentCell().getOccupantId());
            } else if (k == 2) {
                assertEquals(7, bag.model.getCurrentCell().getOccupantId());
            }
        }
        assertEquals(3, bag.model.getCells()[3].getOccupantId());
        key(SOFT_RIGHT);
        untilPlay(2);
    }

    /** Up onto the ledge of 3-2: its closing scene, whose last step opens the result screen. */
    private void closingScene() {
        hold(Canvas.KEY_NUM6, 12);
        key(Canvas.KEY_NUM3);
        for (int i = 0; i < 60 && !flow.spriteMenu.isActive(); i++) {
            step(1);
        }
        for (int i = 0; i < 12 && flow.spriteMenu.isActive(); i++) {
            key(Canvas.KEY_NUM5);
        }
        untilPlay(19);
    }

    @Test
    public void theClosingSceneOpensTheResultScreenWhoseCountersRollUpThenTheSaveAndTheEnding() throws Exception {
        play(3, 2);
        SaveData.getInstance().flags[2] = true;
        SaveData.getInstance().flags[30] = true;
        closingScene();
        step(30);
        // the counters roll up on the panel (row 0 shows tab A's 1 entry, row 1 tab B's 2 with the
        // scene's own, in the result digits' dark grey)
        step(200);
        assertTrue(shows(20, 10, 200, 40, 0x282828));
        // below the top rank: the save popup, then the portal's way on to the ending
        key(SOFT_LEFT);
        assertEquals(5, flow.getState());
        untilMenu(20);
    }

    @Test
    public void theCodexShowsUnlockedEntriesByTabAndClosesBackToPlay() throws Exception {
        play(3, 2);
        boolean[] flags = SaveData.getInstance().flags;
        flags[1] = false;
        flags[26] = true;
        flags[27] = false;
        flow.openCollection();
        step(15);
        assertEquals(18, flow.getState());
        // tab A's first entry (1) is locked and shows no text; tab B's first (26) is unlocked
        assertEquals(0, Ui.bodyLayout.getTotalGlyphs());
        key(Canvas.KEY_NUM6);
        step(3);
        assertTrue(Ui.bodyLayout.getTotalGlyphs() > 0);
        key(Canvas.KEY_NUM8);
        step(3);
        assertEquals(0, Ui.bodyLayout.getTotalGlyphs());
        key(SOFT_RIGHT);
        untilPlay(2);
    }

    @Test
    public void theLastPortalRollsTheCreditsAndAKeyLeavesForTheMenu() throws Exception {
        play(3, 2);
        TestHost.press(Canvas.KEY_NUM6);
        for (int i = 0; i < 100 && screen.getState() != 20; i++) {
            step(1);
        }
        TestHost.release(Canvas.KEY_NUM6);
        assertEquals(20, screen.getState());
        step(400);
        key(Canvas.KEY_NUM5);
        untilMenu(5);
    }

    @Test
    public void theBeltCarriesTheHeroOnTheSpikesAndThePressHurtIt() throws Exception {
        play(2, 3);
        key(Canvas.KEY_NUM3);
        for (int i = 0; i < 40 && hero().getAction() != BattleScene.STAND; i++) {
            step(1);
        }
        // standing on the belt (its top 16 px above the ground), carried 2 px a frame
        assertEquals(320, hero().getGridY());
        int x = hero().getGridX();
        step(5);
        assertEquals(x + 10, hero().getGridX());
        hero().setGridPos(120, 336);
        TestHost.press(Canvas.KEY_NUM6);
        for (int i = 0; i < 20 && hero().health.getValue() == 5; i++) {
            step(1);
        }
        TestHost.release(Canvas.KEY_NUM6);
        assertEquals(4, hero().health.getValue());
        hero().stopBlink();
        // once the spikes' knockback is over, under the press, which strikes as it comes down
        for (int i = 0; i < 60 && hero().getAction() != BattleScene.STAND; i++) {
            step(1);
        }
        hero().setGridPos(190, 336);
        for (int i = 0; i < 60 && hero().health.getValue() == 4; i++) {
            step(1);
        }
        assertEquals(3, hero().health.getValue());
    }

    @Test
    public void theShootingTrapDropsOnTheHeroAndClimbsBackIntoItsSlot() throws Exception {
        play(2, 4);
        PathWalker2 trap = LevelData.getInstance().findObject(6, 30);
        hero().setGridPos(120, 336);
        for (int i = 0; i < 80 && hero().health.getValue() == 5; i++) {
            step(1);
        }
        // hit on its way down, before the ground; then it climbs back
        assertEquals(4, hero().health.getValue());
        assertTrue(trap.getGridY() < 336);
        for (int i = 0; i < 20 && trap.getGridY() < 336; i++) {
            step(1);
        }
        for (int i = 0; i < 80 && trap.getGridY() > 256; i++) {
            step(1);
        }
        assertEquals(256, trap.getGridY());
    }

    @Test
    public void aFlierStonedFromBehindIsNotHurtButStrikesBackAndItsBlowShakesTheScreen() throws Exception {
        play(2, 4);
        BattleScreen flier = unit(-1);
        app.graphics.Viewport view = game.actor.Actor.map.getViewport();
        int x = view.getOffsetX();
        boolean shaken = false;
        // stoned from behind (it sees only ahead): the stone (damage 1) does not push it back (its
        // knockbackThreshold 1) and hurts it not; half the time it strikes back at the hero in its rear zone
        for (int i = 0; i < 40 && !shaken; i++) {
            int side = flier.getFaceDir() == 4 ? -1 : 1;
            hero().setGridPos(flier.getGridX() + 16 * side, 336);
            hero().setFaceDir(side < 0 ? (byte) 4 : (byte) 3);
            key(Canvas.KEY_NUM5);
            for (int j = 0; j < 12 && !shaken; j++) {
                step(1);
                shaken = view.getOffsetX() != x;
            }
        }
        assertTrue(shaken);
        assertEquals(3, flier.health.getValue());
        step(12);
        assertEquals(x, view.getOffsetX());
    }

    @Test
    public void anItemFromTheWorldStaysInTheBagThroughTheSaveAndTheNextStagesLoading() throws Exception {
        play(1, 1);
        // the lighter on the raised ground goes into the bag; its page closes
        hero().setGridPos(120, 320);
        step(20);
        for (int i = 0; i < 5 && flow.getState() != 2; i++) {
            key(SOFT_RIGHT);
            step(10);
        }
        // the portal saves the bag; 1-2 builds it again from the save while loading
        hero().setGridPos(60, 224);
        TestHost.press(Canvas.KEY_NUM4);
        untilPlay(5);
        TestHost.release(Canvas.KEY_NUM4);
        for (int i = 0; i < 400 && (flow.stage != 2 || flow.getState() != 1); i++) {
            step(1);
        }
        step(30);
        app.board.BoardCell[] cells = app.board.InventoryScreen.getInstance().model.getCells();
        int[] codes = {20, 19, 7, 1, 2};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], cells[i].getOccupantId());
        }
    }

    // ---------------------------------------------------------------- the rules under the jobs

    @Test
    public void aHitThrowsTheHeroBackAgainstItsFacingByTheKnockbackBrakedEachTick() throws Exception {
        play(2, 2);
        BattleScreen enemy = new BattleScreen();
        int x = hero().getGridX();
        assertTrue(enemy.attack(hero(), hero().getCell(), game.actor.Actor.makeHitInfo(1, 4, (byte) 1), false));
        assertEquals(4, hero().health.getValue());
        step(8);
        // 4 + 3 + 2 + 1 px to the left (facing right, knockbackBrake 1)
        assertEquals(x - 10, hero().getGridX());
    }

    @Test
    public void theRankComesFromTheCountersOnlyTheTopRankIsAskedToContinue() throws Exception {
        play(3, 2);
        for (int i = 1; i <= 68; i++) {
            SaveData.getInstance().flags[i] = true;
        }
        for (int stage = 1; stage <= 2; stage++) {
            SaveManager.getInstance().getStageState(1, stage).stars = 4;
        }
        closingScene();
        step(300);
        key(SOFT_LEFT);
        step(5);
        assertEquals(6, flow.getState());
    }
}
