/*
 * A level object that draws its own sprite as a tiled window. On reset it sizes the view, builds a
 * Viewport and a TileMap filled with that sprite, and looks up a TriggerZone2 by mapId. Each
 * update scrolls the layer by fixed steps and runs phase logic, and onStep arms or disarms the
 * zone by phase. paint draws the tiles clipped to the view rect, in world or screen terms
 * depending on fixedCamera. onReset's steps must keep their order, since later ones read the
 * resolved view size.
 */
package game.level;

import game.LevelData;
import game.actor.Actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.graphics.TileMap;
import app.graphics.Viewport;
import app.sprite.GraphicsUtil;
import app.sprite.Rect;
import app.sprite.Sprite;

// 地图视角
public class MapView extends PathWalker2
{
    /**
     * May be null; every use below checks for null before calling it.
     */
    private TriggerZone2 tileZone;
    private short cols;
    private short rows;
    /**
     * Added to the layer on X on every update; 0 skips the move.
     */
    private short scrollX;
    private short scrollY;
    private short ratioX;
    private short ratioY;
    private boolean followX;
    private boolean followY;
    /**
     * When true, paint uses points[0] directly as the screen position, with no viewport
     * conversion.
     */
    private boolean fixedCamera;
    /**
     * Loaded either as a negative value or in map units; resolveSize overwrites it in place with a
     * pixel size.
     */
    private short viewWidth;
    private short viewHeight;
    private short mapId;
    /**
     * The phase handed to setMoveDir as the last step of onReset.
     */
    private byte startMode;
    private Viewport layer;
    private TileMap tileMap;

    public MapView()
    {
        mode = 45;
        phase = 0;
    }

    // 读取地图视角数据
    public void load( DataInputStream stream ) throws Exception
    {
        super.load( stream );
        cols = stream.readShort();
        rows = stream.readShort();
        scrollX = stream.readShort();
        scrollY = stream.readShort();
        ratioX = stream.readShort();
        ratioY = stream.readShort();
        followX = stream.readBoolean();
        followY = stream.readBoolean();
        fixedCamera = stream.readBoolean();
        viewWidth = stream.readShort();
        viewHeight = stream.readShort();
        mapId = stream.readShort();
        startMode = stream.readByte();
    }

    public void onReset()
    {
        // This must come first, because adjustScroll, registerBounds and buildLayers all read
        // viewWidth or viewHeight.
        resolveSize();
        moveByAnchor( 36 );
        adjustScroll();
        moveToCursor();
        registerBounds();
        buildLayers();
        tileZone = LevelData.getInstance().findTileDef( mapId );
        setMoveDir( startMode );
    }

    // 负值表示使用精灵尺寸，否则按比例缩放
    private void resolveSize()
    {
        // Example: viewWidth -1 takes the width of sprite box 0. A value of 4 becomes
        // Actor.map.toPixelX(4) when absolute is false and stays 4 when it is true.
        if ( viewWidth < 0 )
        {
            viewWidth = (short) sprite.getBox( 0 ).width;
        } else if ( !absolute )
        {
            viewWidth = (short) Actor.map.toPixelX( viewWidth );
        }
        if ( viewHeight < 0 )
        {
            viewHeight = (short) sprite.getBox( 0 ).height;
        } else if ( !absolute )
        {
            viewHeight = (short) Actor.map.toPixelY( viewHeight );
        }
    }

    private void adjustScroll()
    {
        // Example: a first point at y 200 with viewHeight 64 ends at y 136.
        points[0][1] -= viewHeight;
    }

    private void registerBounds()
    {
        Rect bounds = new Rect(0, 0, viewWidth, viewHeight);
        motion.setRect( bounds );
    }

    private void buildLayers()
    {
        layer = new Viewport(0, 0, viewWidth, viewHeight);
        layer.setRatioX( ratioX );
        layer.setRatioY( ratioY );
        layer.setFollowX( followX );
        layer.setFollowY( followY );
        tileMap = new TileMap();
        // Each column and row is sized to sprite box 0, so the map spans cols by rows boxes.
        tileMap.setDefaultColumnWidth( sprite.getBox( 0 ).width );
        tileMap.setDefaultRowHeight( sprite.getBox( 0 ).height );
        // Every cell gets the same value 1, so the grid is uniform.
        short[][] cellData = new short[cols][rows];
        for (int i = 0; i < cols; i++)
        {
            for (int j = 0; j < rows; j++)
            {
                cellData[i][j] = 1;
            }
        }
        // The tile map's only sprite is this object's own sprite.
        Sprite[] sprites = new Sprite[1];
        sprites[0] = sprite;
        tileMap.setData( sprites, cellData );
        tileMap.setViewport( layer );
        // The layer joins the main viewport only if it follows on some axis. followX and followY
        // are the follow flags for X and Y.
        if ( followX || followY )
        {
            Actor.map.getViewport().addFollower( layer );
        }
    }

    protected void afterUpdate()
    {
        // Example: scrollX 2 moves the layer 2 on X every update.
        if ( scrollX != 0 )
        {
            layer.moveX( scrollX );
        }
        if ( scrollY != 0 )
        {
            layer.moveY( scrollY );
        }
        // Phase 2 falls back to 1 and phase 3 moves on to 35. Only phase 0 drives the tile zone.
        switch (getMoveDir())
        {
            case 0:
                if ( tileZone != null )
                {
                    tileZone.update();
                }
                break;
            case 2:
                setMoveDirIfLast( (byte) 1 );
                break;
            case 3:
                setMoveDirIfLast( (byte) 35 );
                break;
        }
    }

    public void paint( Graphics graphics )
    {
        // A hidden object draws nothing. The tile position is clamped before any drawing.
        if ( !isVisible() ) {return;}
        tileMap.clampPosition();
        int x = points[0][0];
        int y = points[0][1];
        // Otherwise points[0] is converted from world to screen through the map's viewport, so the
        // window moves with the camera.
        if ( !fixedCamera )
        {
            Viewport view = Actor.map.getViewport();
            x = view.toScreenX( points[0][0] );
            y = view.toScreenY( points[0][1] );
        }
        // The clip is saved, narrowed to the view rect for the tile draw, and then restored, so
        // later painting keeps the earlier clip.
        GraphicsUtil.saveClip( graphics );
        graphics.clipRect( x, y, viewWidth, viewHeight );
        tileMap.paintAt( graphics, x, y );
        graphics.setClip( x, y, viewWidth, viewHeight );
        GraphicsUtil.restoreClip( graphics );
    }

    /**
     * States 0 to 3 show frameOf(0) to frameOf(3) in that order. Other states leave the frame
     * unchanged.
     */
    protected void onStep( byte state, byte face )
    {
        switch (state)
        {
            case 0:
                if ( tileZone != null )
                {
                    tileZone.setArmed( true );
                    // The tile zone is 8 shorter than the view, e.g. viewHeight 64 gives 56. It
                    // is armed only in phase 0 and disarmed in phase 1.
                    tileZone.setBounds( new Rect(getGridX(), getGridY(), viewWidth, viewHeight - 8) );
                }
                sprite.setCurrentIndex( frameOf( 0 ) );
                break;
            case 1:
                if ( tileZone != null )
                {
                    tileZone.setArmed( false );
                }
                sprite.setCurrentIndex( frameOf( 1 ) );
                break;
            case 2:
                sprite.setCurrentIndex( frameOf( 2 ) );
                break;
            case 3:
                sprite.setCurrentIndex( frameOf( 3 ) );
                break;
        }
    }

    /**
     * Tells callers whether paint skips the viewport conversion.
     */
    public boolean isFixedCamera()
    {
        return fixedCamera;
    }
}
