package game.level;

import java.io.DataInputStream;

public class Cycler extends TimedAction
{
    private short pattern;
    private short index;
    private boolean reverse;
    private short count;

    public Cycler()
    {
        mode = 3;
        phase = 2;
    }

    // 加载循环数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        pattern = stream.readShort();
        index = stream.readShort();
        reverse = stream.readBoolean();
        count = stream.readShort();
    }

    public void onReset()
    {
        moveByAnchor( 3 );
        // The field keeps its unscaled value, so a further onReset scales it the same way.
        short radius = scale( pattern );
        startMove( index, reverse, count, radius );
        moveTo( radius, index );
        // The base reset runs last, after the motion is set up.
        super.onReset();
    }
}
