package game.level;

import java.io.DataInputStream;

// 移动器
public class Mover extends TimedAction
{
    private short speed3;
    private short range;
    private boolean looping;
    private short delay;

    public Mover()
    {
        mode = 5;
        phase = 0;
    }

    // 加载移动器数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        speed3 = stream.readShort();
        range = stream.readShort();
        looping = stream.readBoolean();
        delay = stream.readShort();
    }

    public void onReset()
    {
        moveByAnchor( 3 );
        // The field keeps its unscaled value, so a further onReset scales it the same way.
        short speed = scale( speed3 );
        startMove( range, looping, delay, speed );
        moveTo( speed, range );
        // The base reset runs last, after the motion is set up.
        super.onReset();
    }
}
