package game.level;

import java.io.DataInputStream;

public class Wait extends GlobalEvent
{
    public Wait()
    {
        typeId = 18;
        category = 0;
    }

    // 加载等待数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
    }

    public void onReset()
    {
        // Flags are set, then the cursor move, then the base reset.
        setFlags( 36 );
        moveToCursor();
        super.onReset();
    }
}
