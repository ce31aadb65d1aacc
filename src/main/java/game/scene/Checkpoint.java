package game.scene;

/**
 * Where a saved game resumes: the chapter and the stage within it, both 1-based as
 * GameFlow.startStage takes them.
 */
public class Checkpoint {
    public int chapter;
    public int level;
}
