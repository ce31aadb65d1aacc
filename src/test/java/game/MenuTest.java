package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.sprite.TestHost;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The start and the menus, run through GameMidlet.startApp with keys fed to the canvas and frames
 * stepped as the game loop does.
 */
public class MenuTest {

    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    private void start() throws Exception {
        screen = PlayHost.startGame();
    }

    private void step(int frames) {
        for (int i = 0; i < frames; i++) {
            TestHost.frame();
        }
    }

    /** Steps until the screen reaches state, within a bound. */
    private void until(int state) {
        for (int i = 0; i < 300 && screen.getState() != state; i++) {
            TestHost.frame();
        }
        assertEquals(state, screen.getState());
    }

    private void key(int code) {
        TestHost.press(code);
        TestHost.release(code);
        TestHost.frame();
    }

    /** Turns the menu ring by one item per key; a turn lasts 12 frames. */
    private void turn(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
            step(12);
        }
    }

    /** From the start to the main menu, answering yes to the sound prompt. */
    private void toMenu() throws Exception {
        start();
        until(32);
        key(SOFT_LEFT);
        until(5);
    }

    /** An empty RMS gives volume 60 and vibration on; yes to the prompt turns a volume of 0 into 60. */
    @Test
    public void startShowsSoundPromptLoadingTitleThenMenu() throws Exception {
        SaveManager.volume = 5;
        SaveManager.vibrationOn = false;
        start();
        assertEquals(32, screen.getState());
        assertEquals(60, SaveManager.volume);
        assertTrue(SaveManager.vibrationOn);
        SaveManager.volume = 0;
        key(SOFT_LEFT);
        until(4);
        until(26);
        until(5);
        assertEquals(60, SaveManager.volume);
    }

    @Test
    public void declinedSoundPromptMutes() throws Exception {
        start();
        until(32);
        key(SOFT_RIGHT);
        until(4);
        assertEquals(0, SaveManager.volume);
        until(5);
    }

    @Test
    public void optionsChangedAndKeptAfterRestart() throws Exception {
        toMenu();
        turn(RIGHT, 3);
        key(SOFT_LEFT);
        until(9);
        key(RIGHT);
        key(DOWN);
        key(LEFT);
        key(SOFT_RIGHT);
        until(5);
        turn(RIGHT, 3);
        key(SOFT_LEFT);
        until(33);
        key(SOFT_LEFT);
        assertTrue(TestHost.destroyed);

        SaveManager.volume = 0;
        SaveManager.vibrationOn = true;
        start();
        assertEquals(64, SaveManager.volume);
        assertFalse(SaveManager.vibrationOn);
    }

    @Test
    public void helpPagesTurnOneAtATimeAndScroll() throws Exception {
        String[][] sections = GameConstants.helpSections;
        String[] longPage = new String[30];
        for (int i = 0; i < longPage.length; i++) {
            longPage[i] = "line";
        }
        GameConstants.helpSections = new String[][] {longPage, {"second"}};
        try {
            toMenu();
            turn(RIGHT, 4);
            key(SOFT_LEFT);
            until(10);
            Ui ui = Ui.getInstance();
            int top = ui.listPanel.getPosition();
            TestHost.press(DOWN);
            step(3);
            TestHost.release(DOWN);
            step(1);
            assertEquals(top - 12, ui.listPanel.getPosition());

            key(RIGHT);
            Object second = ui.listPanel.getLine();
            assertTrue(ui.listPanel.getLine().getLine(0).indexOf("second") >= 0);
            key(RIGHT);
            assertSame(second, ui.listPanel.getLine());
            key(LEFT);
            assertNotSame(second, ui.listPanel.getLine());
            key(SOFT_RIGHT);
            until(5);
        } finally {
            GameConstants.helpSections = sections;
        }
    }

    @Test
    public void aboutCreditsScrollOnScreen() throws Exception {
        toMenu();
        turn(RIGHT, 5);
        key(SOFT_LEFT);
        until(11);
        int[] before = panel(TestHost.frame());
        step(4);
        int[] after = panel(TestHost.frame());
        // 2 px a frame: five frames later each row shows what lay 10 rows lower.
        for (int i = 0; i < 160 * 190; i++) {
            assertEquals(before[i + 160 * 10], after[i]);
        }
        key(SOFT_RIGHT);
        until(5);
    }

    /** The text panel of help and about: 160 x 200 at (40, 80). */
    private static int[] panel(Image shot) {
        int[] rgb = new int[160 * 200];
        shot.getRGB(rgb, 0, 160, 40, 80, 160, 200);
        return rgb;
    }

    /** The ring turns both ways and wraps to Exit, the last item, whose page offers the extra link. */
    @Test
    public void exitAsksBackReturnsConfirmEnds() throws Exception {
        toMenu();
        turn(RIGHT, 1);
        turn(LEFT, 2);
        key(SOFT_LEFT);
        until(33);
        key(SOFT_RIGHT);
        until(5);
        assertFalse(TestHost.destroyed);
        key(SOFT_LEFT);
        until(33);
        key(SOFT_LEFT);
        assertTrue(TestHost.destroyed);
    }

    /** Item 6, third on the ring, requests the link and ends the game. */
    @Test
    public void extraItemOpensLinkAndEnds() throws Exception {
        toMenu();
        turn(RIGHT, 2);
        key(SOFT_LEFT);
        step(5);
        assertTrue(TestHost.destroyed);
    }

    @Test
    public void newGameWithSaveAsksBeforeClearing() throws Exception {
        start();
        SaveManager.setHasRecord(true);
        SaveManager.saveHasRecord();
        until(32);
        key(SOFT_LEFT);
        until(5);
        turn(LEFT, 1);
        key(SOFT_LEFT);
        until(25);
        key(SOFT_RIGHT);
        until(5);
        assertTrue(SaveManager.hasSaveData());
        key(SOFT_LEFT);
        until(25);
        key(SOFT_LEFT);
        until(48);
        until(60);
        assertFalse(SaveManager.hasSaveData());
        SaveManager.loadHasRecord();
        assertFalse(SaveManager.hasSaveData());
    }

    @Test
    public void continueWithoutSaveShowsNoticeAndReturns() throws Exception {
        toMenu();
        turn(RIGHT, 1);
        key(SOFT_LEFT);
        until(27);
        key(SOFT_LEFT);
        until(5);
    }
}
