/*
 * Reads a delay and a move speed after the base TimedAction data. On reset it starts a ping-pong
 * motion with them and a third argument of 0, moves to its cursor, and then runs the base reset.
 */
package game.level;

import java.io.DataInputStream;

// 滚轴
public class Scroller extends TimedAction
{
    private short delay;

    public short moveSpeed;

    public Scroller()
    {
        mode = 4;
        phase = 0;
    }

    // 加载滚轴数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        delay = stream.readShort();
        moveSpeed = stream.readShort();
    }

    public void onReset()
    {
        moveByAnchor( 36 );
        playPingPong( delay, moveSpeed, (short) 0 );
        moveToCursor();
        super.onReset();
    }
}
