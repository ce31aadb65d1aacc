/*
 * A level object that places itself on reset and shows its first frame in state 1. It acts on
 * actors through its motion rects: overlap with the resolved rect allows applying, and overlap
 * with the rect above allows cancelling. Applying sets the actor's grid X to this object's X.
 */
package game.level;

import game.actor.Actor;

import java.io.DataInputStream;

// 拉杆
public class Lever extends PathWalker2
{
    private boolean flipped;

    public Lever()
    {
        mode = 36;
        phase = 0;
    }

    public void onReset()
    {
        moveByAnchor( 36 );
        moveToCursor();
        setMoveDir( (byte) 1 );
        setBoxFromFrame( linkIndex );
    }

    // 加载拉杆数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        flipped = stream.readBoolean();
    }

    protected void onStep( byte state, byte face )
    {
        switch (state)
        {
            case 1:
                sprite.setCurrentIndex( frameOf( 0 ) );
                break;
        }
    }

    public void applyEffect( Actor actor )
    {
        actor.setGridXIfChanged( motion.getX() );
    }

    public boolean canApply( Actor actor )
    {
        return actor.intersectsRect( motion.resolve() );
    }

    public boolean canCancel( Actor actor )
    {
        return actor.intersectsRect( motion.aboveRect() );
    }
}
