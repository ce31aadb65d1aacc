/*
 * A level object that, on reset, writes a tile value into the map cells its motion rect covers: 7
 * when not hidden and 0 when hidden. In phase 2 it hides itself once its sprite reaches the last
 * frame. States 1 and 2 show frames 0 and 1.
 */
package game.level;

import game.actor.Actor;

import app.sprite.Rect;

// 基座地形
public class TileFiller extends PathWalker2
{
    public TileFiller()
    {
        mode = 34;
        phase = 0;
    }

    public void onReset()
    {
        moveByAnchor( 36 );
        moveToCursor();
        setMoveDir( (byte) 1 );
        setBoxFromFrame( linkIndex );
        fillTiles( isHidden() ? 0 : 7 );
    }

    // 从底部向上填充覆盖区域内的图块
    private void fillTiles( int value )
    {
        Rect bounds = motion.getRect();
        // Partial tiles are dropped by integer division. For example, a 40 by 50 rect on 16-pixel
        // tiles fills 3 rows of 2 columns. Cells are written only in onReset, so hiding later does
        // not change them.
        int rowCount = bounds.height / Actor.map.getTileHeight();
        int colCount = bounds.width / Actor.map.getTileWidth();
        int left = getTileX();
        // Rows are filled upward from the row this object stands in, just above its base.
        int bottom = getTileY() - 1;
        for (int r = 0; r < rowCount; r++)
        {
            int y = bottom - r;
            for (int c = 0; c < colCount; c++)
            {
                Actor.map.setCellIndex( left + c, y, value );
            }
        }
    }

    protected void afterUpdate()
    {
        switch (getMoveDir())
        {
            case 2:
                if ( sprite.isLastFrame() )
                {
                    setHidden( true );
                }
                break;
        }
    }

    protected void onStep( byte state, byte face )
    {
        switch (state)
        {
            case 1:
                sprite.setCurrentIndex( frameOf( 0 ) );
                break;
            case 2:
                sprite.setCurrentIndex( frameOf( 1 ) );
                break;
        }
    }
}
