package game.level;

import java.io.DataInputStream;

// 移动器
public class Mover extends TimedAction
{
    private short radius;
    private short startAngle;
    private boolean positiveStep;
    private short angleStep;

    public Mover()
    {
        mode = 5;
        phase = 0;
    }

    // 加载移动器数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        radius = stream.readShort();
        startAngle = stream.readShort();
        positiveStep = stream.readBoolean();
        angleStep = stream.readShort();
    }

    public void onReset()
    {
        moveByAnchor( 3 );
        // The field keeps its unscaled value, so a further onReset scales it the same way.
        short pixelRadius = scale( radius );
        startOrbit( startAngle, positiveStep, angleStep, pixelRadius );
        moveTo( pixelRadius, startAngle );
        // The base reset runs last, after the motion is set up.
        super.onReset();
    }
}
