package game.level;

import game.GameData;
import game.actor.SpawnController;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import app.sprite.SpriteLoader;

/**
 * Sends the enemy waves of one wave definition from its place through a SpawnController. It
 * starts at reset or on trigger action 1 and stops on action 2; it shows animation 1 while
 * running and animation 0 while stopped or when one of its units has fallen.
 */
public class CombatUnit extends PathWalker2 {
    public boolean spritesReady;
    private short groupId;
    private boolean autoStart;
    private SpawnController spawner;

    public CombatUnit() {
        mode = 50;
        phase = 0;
    }

    // Record: short groupId (the wave definition, GameData.findEnemyWave), bool autoStart.
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        groupId = stream.readShort();
        autoStart = stream.readBoolean();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        setBoxFromFrame(linkIndex);
        spawner = new SpawnController(this);
        spawner.setGroup(GameData.getInstance().findEnemyWave(groupId));
        spawner.setOrigin(getGridX(), getGridY());
        if (autoStart) {
            spawner.start();
        }
    }

    /**
     * Takes this unit's sheet from the level's unit sheets when they are loaded; the image id is
     * one-based.
     */
    public void loadImages(Image[] images, SpriteLoader[] sprites) {
        int index = getSpriteId() - 1;
        if (images != null && index >= 0 && index < images.length) {
            setSprite(images[index], sprites[index]);
        }
    }

    protected void onStep(byte state, byte face) {
        switch (state) {
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                break;
            case 2:
                sprite.setCurrentIndex(frameOf(1));
                break;
        }
    }

    /**
     * Waves run only once initSprites has marked the unit.
     */
    protected void afterUpdate() {
        if (!spritesReady) {
            return;
        }
        spawner.tickTimer();
        if (!spawner.isRunning()) {
            setMoveDir((byte) 1);
        } else if (getMoveDir() == 1) {
            setMoveDirIfLast((byte) 2);
        }
    }

    public boolean applyAction(int action) {
        switch (action) {
            case 1:
                spawner.start();
                return true;
            case 2:
                spawner.stop();
                return true;
        }
        return false;
    }
}
