/*
 * Ties a level tile definition to the walker's own cell. onReset places the walker, looks up the
 * definition by tileId, sets its bounds to the walker's cell and arms it. Each afterUpdate then
 * updates that definition. When the lookup returns null, both steps skip it and the walker only
 * animates.
 */
package game.level;

import game.LevelData;

import java.io.DataInputStream;

public class TileTrigger extends PathWalker2 {

    private TriggerZone2 tile;
    private short tileId;

    public TileTrigger() {
        this.mode = 17;
        this.phase = 0;
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        this.tileId = stream.readShort();
    }

    public void onReset() {
        moveByAnchor(36);
        moveToCursor();
        setMoveDir((byte) 1);
        resetBox();
        this.tile = LevelData.getInstance().findTileDef(this.tileId);
        if (this.tile != null) {
            // Bounds are set once per reset. Later movement of the walker does not update them
            // here.
            this.tile.setBounds(getCell());
            this.tile.setArmed(true);
        }
    }

    protected void onStep(byte state, byte face) {
        // State 1 plays the animation of the current row. All other states are ignored.
        switch (state) {
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                return;
            default:
                return;
        }
    }

    protected void afterUpdate() {
        if (this.tile != null) {
            this.tile.update();
        }
    }
}
