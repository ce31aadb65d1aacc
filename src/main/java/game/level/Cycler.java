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
        // The field is overwritten with its scaled value, so each further onReset scales it again.
        pattern = scale( pattern );
        startMove( index, reverse, count, pattern );
        moveTo( pattern, index );
        // The base reset runs last, after the motion is set up.
        super.onReset();
    }
}
