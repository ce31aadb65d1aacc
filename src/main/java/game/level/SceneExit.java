package game.level;

import game.GameFlow;
import game.SpriteMenu;

import java.io.DataInputStream;

// 场景切换门
public class SceneExit extends PathWalker2
{
    private short targetMap;
    private boolean hasPrimary;
    private byte primaryFlag;
    private short primaryValue;
    private boolean hasSecondary;
    private byte secondaryFlag;
    private short secondaryValue;

    public SceneExit()
    {
        mode = 23;
        phase = 0;
    }

    // 读取门的数据
    public void load( DataInputStream stream ) throws Exception
    {
        // Layout is map, then the primary flag trio, then the secondary flag trio.
        super.load( stream );
        targetMap = stream.readShort();
        hasPrimary = stream.readBoolean();
        primaryFlag = stream.readByte();
        primaryValue = stream.readShort();
        hasSecondary = stream.readBoolean();
        secondaryFlag = stream.readByte();
        secondaryValue = stream.readShort();
    }

    public void onReset()
    {
        // Without a sprite nothing is reset, but transition still works through applyAction.
        if ( sprite != null )
        {
            moveByAnchor( 33 );
            moveToCursor();
            setMoveDir( (byte) 1 );
            setBoxFromFrame( linkIndex );
        }
    }

    protected void onStep( byte state, byte face )
    {
        if ( sprite != null )
        {
            sprite.setCurrentIndex( frameOf( 0 ) );
        }
    }

    public void transition()
    {
        SpriteMenu spriteMenu = GameFlow.getInstance().spriteMenu;
        // Mode is 3 only when the exit has neither a primary nor a secondary. Otherwise it is 1.
        int mode = !hasPrimary && !hasSecondary ? 3 : 1;
        // Both icons are set before travel starts.
        spriteMenu.setFirstIcon( hasPrimary, primaryFlag, primaryValue );
        spriteMenu.setSecondIcon( hasSecondary, secondaryFlag, secondaryValue );
        GameFlow.getInstance().playPage( targetMap, (byte) mode );
    }

    public boolean applyAction( int action )
    {
        boolean applied = false;
        switch (action)
        {
            case 1:
                transition();
                applied = true;
                break;
        }
        return applied;
    }
}
