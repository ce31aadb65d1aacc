/*
 * A TimedAction with no data beyond the base record; on reset it places itself and then runs the
 * base reset.
 */
package game.level;

import java.io.DataInputStream;

public class Wait extends TimedAction
{
    public Wait()
    {
        mode = 18;
        phase = 0;
    }

    // 加载等待数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
    }

    public void onReset()
    {
        moveByAnchor( 36 );
        moveToCursor();
        super.onReset();
    }
}
