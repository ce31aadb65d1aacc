package game;

import static org.junit.Assert.assertEquals;

import app.sprite.TestHost;
import game.actor.BattleScene;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;

/**
 * What the play tests share: the game run through GameMidlet.startApp on TestHost, keys fed to
 * the canvas and frames stepped as the game loop does.
 */
public abstract class PlayHost {

    protected static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected MainScreen screen;
    protected GameFlow flow;
    protected Image shot;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    protected void step(int frames) {
        for (int i = 0; i < frames; i++) {
            shot = TestHost.frame();
        }
    }

    protected void key(int code) {
        TestHost.press(code);
        step(1);
        TestHost.release(code);
        step(1);
    }

    protected void hold(int code, int frames) {
        TestHost.press(code);
        step(frames);
        TestHost.release(code);
        step(1);
    }

    protected void untilMenu(int state) {
        for (int i = 0; i < 400 && screen.getState() != state; i++) {
            step(1);
        }
        assertEquals(state, screen.getState());
    }

    protected void untilPlay(int state) {
        for (int i = 0; i < 600 && flow.getState() != state; i++) {
            step(1);
        }
        assertEquals(state, flow.getState());
    }

    protected BattleScene hero() {
        return GameData.getInstance().world;
    }

    /**
     * Starts the game as a new process does. MainScreen loads its menu sprites once per process,
     * behind a static flag, so the flag is cleared for the new screen each test starts.
     */
    static MainScreen startGame() throws Exception {
        Field loaded = MainScreen.class.getDeclaredField("spritesLoaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        return (MainScreen) TestHost.start(new GameMidlet());
    }

    /** From the start of a fresh process (no stage loaded) to the main menu, sound on. */
    protected void toMenu() throws Exception {
        screen = startGame();
        flow = GameFlow.getInstance();
        flow.clearSaveState();
        SaveData.getInstance().badges = new boolean[25];
        untilMenu(32);
        key(SOFT_LEFT);
        untilMenu(5);
    }

    /** From a fresh start to the main menu, then straight into a stage (as continue does). */
    protected void play(int chapter, int stage) throws Exception {
        toMenu();
        flow.startStage(chapter, stage);
        untilPlay(1);
        enterStage();
    }

    /** Past the loading screen with any key. */
    protected void enterStage() {
        step(25);
        key(Canvas.KEY_NUM5);
        untilPlay(2);
        step(2);
    }
}
