package game;

import app.sprite.Rect;

import effect.EffectPlayer;

import game.level.Cutscene;

import javax.microedition.lcdui.Graphics;

public class SceneController {
    private static SceneController instance;
    int[] sliderPositions = {160, 210, 260};
    public EffectPlayer currentScene;

    private SceneController() {
    }

    /**
     * Created lazily on the first call, then shared by every caller.
     */
    public static SceneController getInstance() {
        if (instance == null) {
            instance = new SceneController();
        }
        return instance;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onTick() {
    }

    /**
     * Each frame, re-anchors the scene to the hero's x, 5 px above the hero's bottom edge, then
     * advances and draws it. A null or stopped scene draws nothing.
     */
    public void paintScene(Graphics g, EffectPlayer scene) {
        if (scene != null && scene.isRunning()) {
            scene.getRenderer().setOffset(GameData.getInstance().world.getX(), GameData.getInstance().world.getGridY() - 5);
            if (scene != null && scene.isRunning()) {
                scene.update();
                scene.render(g);
            }
        }
    }

    public void updatePlayer(Cutscene cutscene) {
        // This uses the shared currentScene, not anything on cutscene. It must be non-null
        // whenever the effect is active or about to start.
        EffectPlayer effect = getInstance().currentScene;
        if (cutscene.effectActive && effect.isRunning()) {
            Rect bounds = cutscene.getBounds();
            int centerX = bounds.getCenterX();
            int bottom = bounds.getY() + bounds.getHeight();
            effect.getMotion().setPosition(centerX, bottom - 5);
            effect.takeIdleItems(3);
        }

        // Starts only while the slot moves back, 25 or more above its second point. Stopping halts only
        // the motion, not the effect itself.
        if (!cutscene.effectActive) {
            if (cutscene.canMoveBack() && cutscene.remainingHeight() >= 25) {
                effect.start();
                effect.getMotion().enable();
                cutscene.effectActive = true;
            }
        } else if (cutscene.isLeftAllowed()) {
            effect.getMotion().disable();
            cutscene.effectActive = false;
        }

    }
}
