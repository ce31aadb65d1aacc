/*
 * Reads a layer's width, height and count, then count records into three parallel arrays of equal
 * length.
 */
package game.level;

import java.io.DataInputStream;

// 图层数据
public class LayerData
{
    private short width;
    private short height;
    private short count;
    private short[] xs;
    private short[] ys;
    private short[] frames;

    public void load( DataInputStream stream ) throws Exception
    {
        width = stream.readShort();
        height = stream.readShort();
        count = stream.readShort();
        xs = new short[count];
        ys = new short[count];
        frames = new short[count];
        // Each record is three shorts in the order x, y, frame. A count of 0 leaves all three
        // arrays empty.
        for (int i = 0; i < count; i++)
        {
            xs[i] = stream.readShort();
            ys[i] = stream.readShort();
            frames[i] = stream.readShort();
        }
    }
}
