/*
 * An actor holding damage, knockback and hit flags read from the stream, plus a rect set through
 * setBounds. Each update attacks the GameData world actor within that rect, but only while armed.
 * MapView sets the bounds and arms or disarms the zone by phase.
 */
package game.level;

import game.GameData;
import game.actor.Actor;

import java.io.DataInputStream;

import app.sprite.Rect;

public class TriggerZone2 extends Actor
{
    private int damage;
    private int knockback;
    private byte hitFlags;
    private Rect bounds;
    /**
     * Starts false, so update does nothing until setArmed(true) is called.
     */
    private boolean armed;

    public TriggerZone2()
    {
        bounds = new Rect();
    }

    // 读取数据单元
    public void load( DataInputStream stream ) throws Exception
    {
        // Reads id, damage, knockback and hit flags. There is no base load.
        id = stream.readShort();
        damage = stream.readShort();
        knockback = stream.readShort();
        hitFlags = stream.readByte();
    }

    public void setBounds( Rect rect )
    {
        bounds.copyFrom( rect );
    }

    public void update()
    {
        if ( armed )
        {
            // makeHitInfo is called again on each armed update with the stored values.
            attack( GameData.getInstance().world, bounds, Actor.makeHitInfo( damage, knockback, hitFlags ), false );
        }
    }

    public void setArmed( boolean value )
    {
        armed = value;
    }

    protected void onStep( byte state, byte face ) {}
}
