/*
 * A guard-derived object driven by numbered phases and facings. onReset sets a starting phase from
 * the loaded data. tryHit and tryContact then compare an actor's X and facing with the target to
 * choose a new phase. afterUpdate plays transition phases 2, 3, 5 and 6 into the resting phases 1,
 * 4 and 7. When tracked, it sends the object back once the player leaves ranges taken from frames
 * 3 and 6. Type 300 and 301 nodes reach advanceFromA and advanceFromB through handleEvent, and
 * tryHandleEvent reports whether the matching resting phase is reached.
 */
package game.level;

import game.GameData;
import game.GameFlow;
import game.LevelData;
import game.actor.Actor;
import game.widget.Node;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.sprite.Rect;

// 巡逻行为
public class Patrol extends GuardState
{
    /**
     * Values 1 and 5 to 7 pair with facing 4 and values 2 to 4 with facing 3. Any other value
     * leaves the phase unset.
     */
    private byte startPhase;
    /**
     * When false, initRanges builds nothing and checkLeaveRange returns at once, so rangeA and
     * rangeB stay null.
     */
    private boolean tracked;
    private short itemId;
    private Rect rangeA;
    private Rect rangeB;

    public Patrol()
    {
        mode = 39;
        phase = 4;
    }

    // 加载巡逻数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        startPhase = stream.readByte();
        tracked = stream.readBoolean();
        itemId = stream.readShort();
    }

    public void onReset()
    {
        super.onReset();
        moveByAnchor( 36 );
        moveToCursor();
        setupPhase();
        resetHud();
        setTarget( 0 );
        updatePose();
        // When tracked, this reads the sprite boxes of frames 3 and 6, so those frames must exist
        // before it runs.
        initRanges();
    }

    /**
     * Example: startPhase 3 gives phase 3 with facing 3. afterUpdate then calls
     * setMoveDirIfLast(4) on that phase.
     */
    private void setupPhase()
    {
        switch (startPhase)
        {
            case 1:
                setDirs( startPhase, (byte) 4 );
                break;
            case 2:
            case 3:
            case 4:
                setDirs( startPhase, (byte) 3 );
                break;
            case 5:
            case 6:
            case 7:
                setDirs( startPhase, (byte) 4 );
                break;
        }
    }

    /**
     * States 1 to 7 show frameOf(0) to frameOf(6) in order.
     */
    protected void onStep( byte state, byte face )
    {
        switch (state)
        {
            case 1:
                sprite.setCurrentIndex( frameOf( 0 ) );
                // The hitbox is rebuilt only in phases 1, 4 and 7, the ones isMatch accepts.
                guardRect = sprite.getBox( 0 );
                break;
            case 2:
                sprite.setCurrentIndex( frameOf( 1 ) );
                break;
            case 3:
                sprite.setCurrentIndex( frameOf( 2 ) );
                break;
            case 4:
                sprite.setCurrentIndex( frameOf( 3 ) );
                guardRect = sprite.getBox( 0 );
                break;
            case 5:
                sprite.setCurrentIndex( frameOf( 4 ) );
                break;
            case 6:
                sprite.setCurrentIndex( frameOf( 5 ) );
                break;
            case 7:
                sprite.setCurrentIndex( frameOf( 6 ) );
                guardRect = sprite.getBox( 0 );
                break;
        }
    }

    /**
     * Range A leads to phase 3 with facing 3 and range B to phase 6 with facing 4, but only when
     * checkSlot passes. A range match that fails checkSlot plays a cue instead, and no match does
     * nothing. Returns whether the phase changed; onHit runs only in that case.
     */
    public boolean tryHit( Actor actor )
    {
        boolean hit = false;
        int pending = 0;
        if ( inRangeA( actor ) )
        {
            if ( checkSlot() )
            {
                advanceFromA( (byte) 3 );
                hit = true;
            } else
            {
                pending = 1;
            }
        } else if ( inRangeB( actor ) )
        {
            if ( checkSlot() )
            {
                advanceFromA( (byte) 4 );
                hit = true;
            } else
            {
                pending = 1;
            }
        }
        if ( hit )
        {
            onHit();
        } else if ( pending != 0 )
        {
            playCue();
        }
        return hit;
    }

    public void onHit()
    {
        super.onHit();
        LevelData.getInstance().hasFlag( itemId );
    }

    /**
     * No checkSlot is needed here. Range A sets phase 2 with facing 3 and range B phase 5 with
     * facing 4, and afterUpdate brings both back toward phase 1.
     */
    public boolean tryContact( Actor actor )
    {
        boolean advanced = false;
        if ( inRangeA( actor ) )
        {
            advanceFromB( (byte) 3 );
            advanced = true;
        } else if ( inRangeB( actor ) )
        {
            advanceFromB( (byte) 4 );
            advanced = true;
        }
        return advanced;
    }

    public void paint( Graphics graphics )
    {
        super.paint( graphics );
    }

    /**
     * Phases 2 and 5 go to 1, phase 3 to 4 and phase 6 to 7, each through setMoveDirIfLast. Phases
     * 3 and 6 play the sound while the sprite is on frame 8. checkLeaveRange and updateZone run in
     * every phase.
     */
    protected void afterUpdate()
    {
        switch (getMoveDir())
        {
            case 2:
                setMoveDirIfLast( (byte) 1 );
                break;
            case 3:
                if ( sprite.getFrame() == 8 )
                {
                    GameFlow.playEffect( "9.wav", 1 );
                }
                setMoveDirIfLast( (byte) 4 );
                break;
            case 5:
                setMoveDirIfLast( (byte) 1 );
                break;
            case 6:
                if ( sprite.getFrame() == 8 )
                {
                    GameFlow.playEffect( "9.wav", 1 );
                }
                setMoveDirIfLast( (byte) 7 );
                break;
        }
        checkLeaveRange();
        updateZone();
    }

    protected boolean isMatch( byte phase )
    {
        if ( phase != 1 && phase != 4 && phase != 7 ) {return false;}
        return true;
    }

    private boolean inRangeA( Actor actor )
    {
        // Range A means at or right of target while facing 3. Range B means at or left while
        // facing 4. At equal X, facing alone decides.
        if ( target.x <= actor.getGridX() && actor.getFaceDir() == 3 )
        {
            return true;
        }
        return false;
    }

    private boolean inRangeB( Actor actor )
    {
        if ( target.x >= actor.getGridX() && actor.getFaceDir() == 4 )
        {
            return true;
        }
        return false;
    }

    /**
     * Step 3 gives phase 3 and step 4 gives phase 6, with the step as the facing. Other steps do
     * nothing. advanceFromB works the same way with phases 2 and 5.
     */
    private void advanceFromA( byte step )
    {
        if ( step == 3 )
        {
            setDirs( (byte) 3, step );
        } else if ( step == 4 )
        {
            setDirs( (byte) 6, step );
        }
    }

    private void advanceFromB( byte step )
    {
        if ( step == 3 )
        {
            setDirs( (byte) 2, step );
        } else if ( step == 4 )
        {
            setDirs( (byte) 5, step );
        }
    }

    /**
     * True only in the resting phases 4 and 7; tryHandleEvent uses this for type 300.
     */
    public boolean isMoving()
    {
        byte phase = getMoveDir();
        if ( phase != 4 && phase != 7 ) {return false;}
        return true;
    }

    /**
     * True only in phase 1, which both contact phases and the retreat phases return to.
     */
    public boolean isComplete()
    {
        if ( getMoveDir() == 1 ) {return true;}
        return false;
    }

    /**
     * The node is addressed by this object's mode and id. Its single value reaches advanceFromA
     * through handleEvent, so only 3 or 4 cause a change.
     */
    public Node makeCommand( byte phase )
    {
        Node node = new Node();
        node.weight = 6;
        node.flags = getMode();
        node.index = getId();
        node.type = 300;
        node.values = new int[1];
        node.values[0] = phase;
        return node;
    }

    public void handleEvent( Node node )
    {
        switch (node.type)
        {
            case 300:
                runSetPhase( node );
                break;
            case 301:
                runAdvance( node );
                break;
        }
    }

    /**
     * Type 300 counts as handled once the object rests in phase 4 or 7, and type 301 once it is in
     * phase 1. Other types return false.
     */
    public boolean tryHandleEvent( Node node )
    {
        boolean handled = false;
        switch (node.type)
        {
            case 300:
                handled = checkMoving( node );
                break;
            case 301:
                handled = checkIdle( node );
                break;
        }
        return handled;
    }

    private void runSetPhase( Node node )
    {
        advanceFromA( (byte) node.values[0] );
    }

    private void runAdvance( Node node )
    {
        advanceFromB( (byte) node.values[0] );
    }

    private boolean checkMoving( Node node )
    {
        return isMoving();
    }

    private boolean checkIdle( Node node )
    {
        return isComplete();
    }

    /**
     * Each range is box 0 of the first cell of frame 3 or frame 6, the frames shown in resting
     * phases 4 and 7.
     */
    private void initRanges()
    {
        if ( tracked )
        {
            int cellA = sprite.frameSet.getFrameEntry( frameOf( 3 ), 0 );
            rangeA = sprite.getBox( cellA, 0 );
            int cellB = sprite.frameSet.getFrameEntry( frameOf( 6 ), 0 );
            rangeB = sprite.getBox( cellB, 0 );
        }
    }

    /**
     * Example in phase 4: with rangeA.x 100, a player at X 90 facing 3 triggers retreat. Phase 7
     * uses the far edges, so rangeB.x 40 with width 30 gives a limit of 70 for facing 4. Other
     * phases never retreat.
     */
    protected void checkLeaveRange()
    {
        if ( !tracked ) {return;}
        Actor player = GameData.getInstance().world;
        int gridX = player.getGridX();
        byte faceDir = player.getFaceDir();
        byte phase = getMoveDir();
        if ( phase == 4 )
        {
            if ( gridX < rangeA.x && faceDir == 3 || gridX > rangeB.x && faceDir == 4 )
            {
                retreat();
            }
        } else if ( phase == 7 && (gridX > rangeB.x + rangeB.width && faceDir == 4 || gridX < rangeA.x + rangeA.width && faceDir == 3) )
        {
            retreat();
        }
    }

    /**
     * Facing 3 leads to phase 5 with facing 4, and facing 4 to phase 2 with facing 3. The facing
     * flips on the way back toward phase 1.
     */
    private void retreat()
    {
        byte faceDir = getFaceDir();
        if ( faceDir == 3 )
        {
            advanceFromB( (byte) 4 );
        } else if ( faceDir == 4 )
        {
            advanceFromB( (byte) 3 );
        }
    }
}
