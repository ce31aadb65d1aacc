package game;

import game.actor.BattleScene;
import game.widget.Observer;

/**
 * Keeps the in-play dashboard of ResultScreen current: from show until release, every change of
 * the hero's bonus, score, progress or time value rebuilds its gauge and digits.
 */
public class Hud implements Observer {
    private static Hud instance;
    private boolean shown;

    private Hud() {
    }

    public static Hud getInstance() {
        if (instance == null) {
            instance = new Hud();
        }
        return instance;
    }

    /**
     * The hero must be loaded. Registering twice with the same value is ignored by RangeValue.
     */
    public void load() {
        BattleScene hero = GameData.getInstance().world;
        hero.bonusScore.addListener(this);
        hero.scoreBoard.addListener(this);
        hero.progressBar.addListener(this);
        BattleScene.lives.addListener(this);
    }

    /**
     * ResultScreen's dashboard images must be loaded.
     */
    public void show() {
        shown = true;
        ResultScreen.getInstance().startReveal();
    }

    /**
     * Changes after this are ignored, since the dashboard images are being dropped.
     */
    public void release() {
        shown = false;
    }

    public void onValueChanged(int value, int lastValue) {
        if (shown) {
            ResultScreen.getInstance().buildRanks();
        }
    }
}
