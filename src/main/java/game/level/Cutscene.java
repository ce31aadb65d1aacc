/*
 * A level object that, on reset, places itself, starts a new Tracker on its cursor and builds two
 * rects. Each update then refreshes them and passes itself to SceneController.updatePlayer.
 */
package game.level;

import game.SceneController;

import java.io.DataInputStream;

import app.sprite.Rect;

// 过场动画
public class Cutscene extends Slot
{
    // Set and cleared by SceneController while the scene effect follows this cutscene.
    public boolean effectActive;

    public Cutscene()
    {
        mode = 8;
        phase = 2;
    }

    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
    }

    public void onReset()
    {
        moveByAnchor( 36 );
        // A fresh Tracker replaces any earlier one on every reset, before trackPoint(cursor) is
        // called on it.
        tracker = new Tracker();
        trackPoint( cursor );
        moveToCursor();
        setMoveDir( (byte) 1 );
        setBoxFromFrame( linkIndex );
        rectA = new Rect(motion.getRect());
        rectB = buildRect();
    }

    protected void onStep( byte state, byte face )
    {
        switch (state)
        {
            case 1:
                sprite.setCurrentIndex( frameOf( 0 ) );
                break;
        }
    }

    /**
     * The tracker and rects are refreshed before this object is handed to SceneController, so the
     * controller gets this update's values.
     */
    protected void afterUpdate()
    {
        updateTracker();
        rebuildRects();
        SceneController.getInstance().updatePlayer( this );
    }
}
