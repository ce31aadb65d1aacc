/*
 * A level object that plays an animation while the player touches it. On the first touch it
 * becomes visible and plays phase 1, which moves to phase 2 at its last frame. When the touch ends
 * it plays phase 3 and hides at that phase's last frame. It starts hidden after each reset, and
 * both checks need an active player.
 */
package game.level;

import game.GameData;
import game.actor.Mover;

public class Toggle extends PathWalker2
{
    /**
     * Set from the first touch until the touch ends, so activate and deactivate each run once per
     * contact, not on every update.
     */
    private boolean active;

    public Toggle()
    {
        mode = 29;
        phase = 0;
    }

    public void onReset()
    {
        moveByAnchor( 36 );
        moveToCursor();
        setBoxFromFrame( linkIndex );
        sprite.setVisible( false );
    }

    protected void afterUpdate()
    {
        Mover player = GameData.getInstance().world;
        if ( !active )
        {
            if ( player.isActive() && isTouching( player ) )
            {
                activate();
            }
        } else if ( player.isActive() && !isTouching( player ) )
        {
            deactivate();
        }
        switch (getMoveDir())
        {
            case 1:
                if ( sprite.isLastFrame() )
                {
                    setMoveDir( (byte) 2 );
                }
                break;
            case 3:
                if ( sprite.isLastFrame() )
                {
                    sprite.setVisible( false );
                }
                break;
        }
    }

    private void deactivate()
    {
        active = false;
        setMoveDir( (byte) 3 );
    }

    private void activate()
    {
        active = true;
        sprite.setVisible( true );
        setMoveDir( (byte) 1 );
    }

    protected void onStep( byte state, byte face )
    {
        switch (state)
        {
            case 1:
                sprite.setCurrentIndex( frameOf( 0 ) );
                break;
            case 2:
                sprite.setCurrentIndex( frameOf( 1 ) );
                break;
            case 3:
                sprite.setCurrentIndex( frameOf( 2 ) );
                break;
        }
    }
}
