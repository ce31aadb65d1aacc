/*
 * Reads orbit settings (radius, start angle, a direction flag and an angle step) after the base
 * TimedAction data. On reset it starts an orbit from them and moves to the start angle, then runs
 * the base reset.
 */
package game.level;

import java.io.DataInputStream;

public class Cycler extends TimedAction
{
    private short radius;
    private short startAngle;
    private boolean reverse;
    private short angleStep;

    public Cycler()
    {
        mode = 3;
        phase = 2;
    }

    // 加载循环数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        radius = stream.readShort();
        startAngle = stream.readShort();
        reverse = stream.readBoolean();
        angleStep = stream.readShort();
    }

    public void onReset()
    {
        moveByAnchor( 3 );
        // The field keeps its unscaled value, so a further onReset scales it the same way.
        short pixelRadius = scale( radius );
        // startOrbit and moveTo get the same scaled radius and start angle, and super.onReset runs
        // only after both.
        startOrbit( startAngle, reverse, angleStep, pixelRadius );
        moveTo( pixelRadius, startAngle );
        super.onReset();
    }
}
