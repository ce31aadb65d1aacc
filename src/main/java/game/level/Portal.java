/*
 * A level object that builds a box from its points on reset and takes a TriggerZone from level
 * data keyed by zoneId, with that box as its region. On each update with an active player,
 * touching the zone suspends it and requests a map change with this portal's id. Leaving the zone
 * resumes it. Action 1 requests the same map change directly, and paint draws nothing.
 */
package game.level;

import game.GameData;
import game.GameFlow;
import game.LevelData;
import game.actor.Mover;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// 传送门
public class Portal extends PathWalker2
{
    private byte groupId;
    private byte variant;
    private short spawnId;
    private short zoneId;
    public TriggerZone zone;

    public Portal()
    {
        mode = 14;
        phase = 0;
    }

    // 获取传送门中的数据
    public void load( DataInputStream stream ) throws Exception
    {
        // Fields are read right after the base class's fields, in this order: group, variant,
        // spawn id, zone id.
        super.load( stream );
        groupId = stream.readByte();
        variant = stream.readByte();
        spawnId = stream.readShort();
        zoneId = stream.readShort();
    }

    public void onReset()
    {
        moveByAnchor( 20 );
        moveToCursor();
        setBoxFromPoints( 0, 0 );
        // The zone comes from level data, keyed by zoneId, and takes this portal's rect as its
        // region.
        zone = LevelData.getInstance().getOrCreateEntityDef( zoneId );
        zone.setRegion( motion.resolve() );
    }

    protected void afterUpdate()
    {
        Mover player = GameData.getInstance().world;
        // An inactive player neither triggers nor resumes the zone.
        if ( !player.isActive() ) {return;}
        if ( zone.isTouching( player ) )
        {
            zone.suspend();
            GameFlow.getInstance().requestMap( getId() );
        } else if ( zone.isLeaving( player ) )
        {
            zone.resume();
        }
    }

    public void paint( Graphics graphics ) {}

    /**
     * Group, variant and spawn id are returned as ints widened from their stored byte and short
     * values.
     */
    public int getGroupId()
    {
        return groupId;
    }

    public int getVariant()
    {
        return variant;
    }

    public int getSpawnId()
    {
        return spawnId;
    }

    public boolean applyAction( int action )
    {
        boolean applied = false;
        switch (action)
        {
            case 1:
                GameFlow.getInstance().requestMap( getId() );
                applied = true;
                break;
        }
        return applied;
    }
}
