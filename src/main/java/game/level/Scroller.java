package game.level;

import java.io.DataInputStream;

// 滚轴
public class Scroller extends GlobalEvent
{
    private short startX;

    public short startY;

    public Scroller()
    {
        typeId = 4;
        category = 0;
    }

    // 加载滚轴数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        startX = stream.readShort();
        startY = stream.readShort();
    }

    public void onReset()
    {
        setFlags( 36 );
        // The ping-pong is set up with the two loaded values before the move to the cursor.
        playPingPong( startX, startY, (short) 0 );
        moveToCursor();
        super.onReset();
    }
}
