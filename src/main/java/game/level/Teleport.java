/*
 * On reset it builds a box from its points and a new TriggerZone with that box as its region.
 * While the player is active and touching the zone, the zone is suspended and this object is
 * passed to LevelData.setParent.
 */
package game.level;

import game.GameData;
import game.LevelData;
import game.actor.Mover;

// 触发和激活传送
public class Teleport extends PathWalker2
{
    private TriggerZone zone;

    public Teleport()
    {
        mode = 49;
        phase = 0;
    }

    public void onReset()
    {
        moveByAnchor( 20 );
        moveToCursor();
        setBoxFromPoints( 0, 0 );
        zone = new TriggerZone();
        zone.setRegion( motion.resolve() );
    }

    protected void afterUpdate()
    {
        Mover player = GameData.getInstance().world;
        if ( !player.isActive() ) {return;}
        if ( zone.isTouching( player ) )
        {
            zone.suspend();
            LevelData.getInstance().setParent( this );
        }
    }
}
