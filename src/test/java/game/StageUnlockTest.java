package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.sprite.GameUtils;
import app.sprite.TestHost;
import game.scene.Checkpoint;

import org.junit.Before;
import org.junit.Test;

/**
 * The way on after a stage (GameFlow.nextStageOf) and the unlocked stages in the "levelOpen"
 * record, one boolean per stage of GameConstants.eventTitles, that Continue starts from.
 */
public class StageUnlockTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        new GameMidlet();
        SaveManager.getInstance().loadLevelOpened();
    }

    @Test
    public void chaptersEndAfter12And24And32() {
        assertArrayEquals(new int[] {1, 2}, GameFlow.nextStageOf(1, 1));
        assertArrayEquals(new int[] {2, 1}, GameFlow.nextStageOf(1, 2));
        assertArrayEquals(new int[] {2, 4}, GameFlow.nextStageOf(2, 3));
        assertArrayEquals(new int[] {3, 1}, GameFlow.nextStageOf(2, 4));
        assertArrayEquals(new int[] {4, 1}, GameFlow.nextStageOf(3, 2));
    }

    private static void assertContinueAt(int chapter, int stage) {
        Checkpoint at = SaveManager.getInstance().getCheckpoint();
        assertEquals(chapter, at.chapter);
        assertEquals(stage, at.level);
    }

    @Test
    public void anUnlockIsStoredAndContinueStartsAtTheLastOneReadBack() throws Exception {
        assertContinueAt(1, 1);
        SaveManager.getInstance().unlockStage(2, 3);
        byte[] record = GameUtils.loadRecord("levelOpen");
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0, 0}, record);
        assertContinueAt(2, 3);
        // a stage past the table (the last portal's) changes nothing
        SaveManager.getInstance().unlockStage(4, 1);
        assertArrayEquals(record, GameUtils.loadRecord("levelOpen"));
        GameUtils.saveRecord("levelOpen", new byte[] {0, 1, 0, 0, 0, 0, 0, 0});
        SaveManager.getInstance().loadLevelOpened();
        assertContinueAt(1, 2);
    }
}
