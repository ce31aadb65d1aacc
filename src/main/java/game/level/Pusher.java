/*
 * A level object that pushes along X while in phase 2. It pushes the world actor and every unit in
 * GameData's list by power, in the direction its facing gives, and stops a pushed actor from
 * ending past its previous X against the push. The loaded pushing flag picks phase 2 or 1 on
 * reset. Actions 1, 2 and 3 start pushing, stop it, or flip the facing between 3 and 4. onStep
 * picks frames by phase and facing.
 */
package game.level;

import game.GameData;
import game.actor.Actor;
import game.actor.BattleScreen;

import java.io.DataInputStream;
import java.util.Vector;

public class Pusher extends PathWalker2
{
    /**
     * Facing 3 pushes toward lower X and facing 4 toward higher X. Any other facing pushes
     * nothing.
     */
    private byte startFace;
    /**
     * The distance handed to moveCheckX for each overlapping actor on every update in phase 2.
     */
    private short power;
    private boolean pushing;

    public Pusher()
    {
        mode = 35;
        phase = 1;
    }

    // 加载数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        startFace = stream.readByte();
        power = stream.readShort();
        pushing = stream.readBoolean();
    }

    public void onReset()
    {
        moveByAnchor( 36 );
        moveToCursor();
        if ( pushing )
        {
            // pushing picks the starting phase: 2 pushes and 1 does not. startFace is passed as the
            // facing.
            setDirs( (byte) 2, startFace );
        } else
        {
            setDirs( (byte) 1, startFace );
        }
        setBoxFromFrame( linkIndex );
    }

    protected void afterUpdate()
    {
        switch (getMoveDir())
        {
            case 2:
            {
                applyPush( GameData.getInstance().world );
                // Each unit is cast to BattleScreen, so every element of the list must be one.
                Vector units = GameData.getInstance().units;
                int size = units.size();
                for (int i = 0; i < size; i++)
                {
                    applyPush( (BattleScreen)units.elementAt( i ) );
                }
            }
            break;
        }
    }

    // 推动角色，并阻止其反向越过原位置
    private void applyPush( Actor actor )
    {
        if ( !actor.isHidden() && actor.overlaps( this ) )
        {
            // dist is the actor's own move since its previous X. Example with facing 3 and power
            // 4: an actor that went from 50 to 53 is moved by -4, then, since dist 3 is positive,
            // set back to 50.
            short prevX = actor.getPrevGridX();
            int dist = actor.getGridX() - prevX;
            switch (getFaceDir())
            {
                case 3:
                {
                    actor.moveCheckX( -power, 1 );
                    if ( dist > 0 )
                    {
                        actor.setGridXIfChanged( prevX );
                    }
                }
                break;
                case 4:
                {
                    actor.moveCheckX( power, 1 );
                    if ( dist < 0 )
                    {
                        actor.setGridXIfChanged( prevX );
                    }
                }
                break;
            }
        }
    }

    protected void onStep( byte state, byte face )
    {
        switch (state)
        {
            case 1:
                // Face 4 uses the first frame pair (0 or 1). Other faces use 2 or 3.
                if ( face == 4 )
                {
                    sprite.setCurrentIndex( frameOf( 0 ) );
                } else
                {
                    sprite.setCurrentIndex( frameOf( 2 ) );
                }
                break;
            case 2:
                if ( face == 4 )
                {
                    sprite.setCurrentIndex( frameOf( 1 ) );
                } else
                {
                    sprite.setCurrentIndex( frameOf( 3 ) );
                }
                break;
        }
    }

    /**
     * The pushing flag is read only by onReset, so a later reset starts in the state set here.
     */
    public void startPushing()
    {
        pushing = true;
        setMoveDir( (byte) 2 );
    }

    public void stopPushing()
    {
        pushing = false;
        setMoveDir( (byte) 1 );
    }

    public void toggle()
    {
        if ( getFaceDir() == 4 )
        {
            setFaceDir( (byte) 3 );
        } else
        {
            setFaceDir( (byte) 4 );
        }
    }

    /**
     * Any action other than 1, 2 and 3 returns false and changes nothing.
     */
    public boolean applyAction( int action )
    {
        boolean applied = false;
        switch (action)
        {
            case 1:
                startPushing();
                applied = true;
                break;
            case 2:
                stopPushing();
                applied = true;
                break;
            case 3:
                toggle();
                applied = true;
                break;
        }
        return applied;
    }
}
