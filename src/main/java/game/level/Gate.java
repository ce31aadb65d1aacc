/*
 * Models a gate placed at startX, startY whose state follows the player through a linked
 * TriggerZone, fetched by linkId at reset. On each update, the player touching the zone suspends
 * it and starts state 1, which moves to 2 via setMoveDirIfLast. The player leaving the zone
 * resumes it and starts state 3, which settles to 0. State 0 is not painted, and the debug view
 * outlines the zone region in green.
 */
package game.level;

import app.sprite.Rect;
import game.GameData;
import game.LevelData;
import game.actor.Actor;
import game.actor.Mover;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Gate extends PathWalker2 {
    private short startX;
    private short startY;
    private short linkId;
    private TriggerZone zone;

    public Gate() {
        mode = 43;
        phase = 0;
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        startX = stream.readShort();
        startY = stream.readShort();
        linkId = stream.readShort();
    }

    /**
     * zone is only assigned here; afterUpdate and paintDebug dereference it, so reset must run
     * first. The frame for state 2 is applied before the gate drops to state 0. The zone region is
     * taken from points after positioning.
     */
    public void onReset() {
        setPosition(startX, startY);
        setMoveDir((byte) 2);
        resetBox();
        setMoveDir((byte) 0);
        Rect rect = Rect.fromCorners(points[0][0], points[0][1], points[1][0], points[1][1]);
        zone = LevelData.getInstance().getOrCreateEntityDef(linkId);
        zone.setRegion(rect);
    }

    public void afterUpdate() {
        Mover player = GameData.getInstance().world;
        // With the player inactive, the zone is not checked and the state stays where it is.
        if (!player.isActive()) {
            return;
        }
        if (zone.isTouching(player)) {
            zone.suspend();
            setMoveDir((byte) 1);
        } else if (zone.isLeaving(player)) {
            zone.resume();
            setMoveDir((byte) 3);
        }
        switch (getMoveDir()) {
            case 1:
                setMoveDirIfLast((byte) 2);
                break;
            case 3:
                setMoveDirIfLast((byte) 0);
                break;
        }
    }

    protected void onStep(byte state, byte face) {
        // State 0 sets no frame; paint hides it anyway.
        switch (state) {
            case 1:
                sprite.setCurrentIndex(frameOf(0));
                break;
            case 2:
                sprite.setCurrentIndex(frameOf(1));
                break;
            case 3:
                sprite.setCurrentIndex(frameOf(2));
                break;
        }
    }

    public void paint(Graphics graphics) {
        if (getMoveDir() == 0) {
            return;
        }
        super.paint(graphics);
    }

    public void paintDebug(Graphics graphics) {
        super.paintDebug(graphics);
        // 0x00FF00, pure green in the RGB int that setColor takes.
        graphics.setColor(65280);
        Rect rect = zone.getRegion();
        Actor.map.getViewport().drawArea(graphics, rect);
    }
}
