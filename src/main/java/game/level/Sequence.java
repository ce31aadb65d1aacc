/*
 * Loads a width and a list of marker ids, each with a visibility flag. activate turns them into a
 * chain of command nodes looked up from level data. If any instruction is running, the chain
 * becomes ScriptRunner's script and the game flow phase is set to 2. Pending state is also cleared
 * when every instruction is advancing.
 */
package game.level;

import game.GameFlow;
import game.LevelData;
import game.ScriptRunner;
import game.widget.Node;
import game.widget.NodeList;

import java.io.DataInputStream;
import java.io.IOException;

// 序列
public class Sequence
{
    private int width;
    private int count;
    private int[] ids;
    private boolean[] flags;
    private NodeList list;

    public int getWidth()
    {
        return width;
    }

    public void load( DataInputStream stream ) throws IOException
    {
        width = stream.readShort();
        count = stream.readShort();
        ids = new int[count];
        flags = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            ids[i] = stream.readShort();
            flags[i] = stream.readBoolean();
        }
    }

    public boolean activate( int startIndex )
    {
        int allAdvancing = 1;
        // Each call builds a new NodeList, replacing the list from any earlier activation.
        list = new NodeList(count);
        int anyRunning = 0;
        for (int i = 0; i < count; i++)
        {
            // findMarkerDef must return an instruction for every id, since a null result would
            // throw on the next line.
            Instruction instruction = LevelData.getInstance().findMarkerDef( ids[i] );
            Node node = instruction.getCommand();
            node.visible = flags[i];
            // 最后一个节点没有后继
            if ( i == count - 1 )
            {
                // Nodes are chained by index through next, and -1 ends the chain.
                node.next = -1;
            } else
            {
                // Example: with count 3 the nodes get next values 1, 2 and -1. With count 1 the
                // only node gets -1.
                node.next = (short)(i + 1);
            }
            list.setNode( i, node );
            if ( instruction.isRunning() ) {anyRunning = 1;}
            if ( !instruction.isAdvancing() ) {allAdvancing = 0;}
        }
        if ( anyRunning != 0 )
        {
            ScriptRunner.getInstance().setScript( list );
            GameFlow.getInstance().setPhase( (byte)2 );
            if ( allAdvancing != 0 )
            {
                GameFlow.getInstance().clearPending();
            }
        }
        return true;
    }
}
