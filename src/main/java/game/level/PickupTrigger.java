package game.level;

import game.GameData;
import game.LevelData;
import game.actor.Mover;

import java.io.DataInputStream;

/**
 * An unseen zone between its first two path points that fires an item definition when the hero
 * walks into it, once per entry.
 */
public class PickupTrigger extends PathWalker2 {
    private short triggerId;
    private TriggerZone zone;

    public PickupTrigger() {
        mode = 12;
        phase = 0;
    }

    // Record: short triggerId (the item definition fired).
    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        triggerId = stream.readShort();
    }

    public void onReset() {
        moveByAnchor(20);
        moveToCursor();
        setBoxFromPoints(0, 0);
        zone = new TriggerZone();
        zone.setRegion(motion.resolve());
    }

    /**
     * Entering suspends the zone and fires; leaving resumes it.
     */
    protected void afterUpdate() {
        Mover player = GameData.getInstance().world;
        if (!player.isActive()) {
            return;
        }
        if (zone.isTouching(player)) {
            zone.suspend();
            LevelData.getInstance().hasFlag(triggerId);
        } else if (zone.isLeaving(player)) {
            zone.resume();
        }
    }
}
