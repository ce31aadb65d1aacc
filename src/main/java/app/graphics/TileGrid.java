/*
 * Paints a grid of tiles from one tile set, where each 16-bit cell packs a tile number, a rotation
 * and a small index. setData takes the cell array and sizes the grid from it. paintTile decodes a
 * cell and passes the tile and rotation to the tile set. The index bits can be read, rewritten and
 * drawn as labels over the visible tiles. loadTiles reads layered cell arrays from a media
 * resource.
 */
package app.graphics;

import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.MediaResource;
import app.sprite.TileSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A grid that paints tiles from a tile set (not from individual images).
 * These tiles support rotation.
 *
 */
public class TileGrid extends GridMap {
	protected TileSet tileset;
        
	/**
	 * Indexed [column][row]: the outer length sets columnCount and the first inner length sets
	 * rowCount.
	 */
	protected short[][] tiles;
	
	/**
	 * Scratch values reused on every paintTile call, so painting keeps no state per tile.
	 */
	private int cellValue;
	private int tileId;
	private int tileRotation;
	
	public TileGrid(int tileWidth, int tileHeight) {
		setTileSize(tileWidth, tileHeight);
	}
	
	public void setData(TileSet aTileset, short[][] tiles) {
		tileset = aTileset;
		this.tiles = tiles;
		
		int columnCount = this.tiles.length;
		// Reads tiles[0], so the array needs at least one column, and the row count is taken from
		// that first column only.
		int rowCount = this.tiles[0].length;
		
		setTileCounts(columnCount, rowCount);
		setPixelSize(columnCount * tileWidth, rowCount * tileHeight);
	}
	
	public void release() {
		tileset = null;
		tiles = null;
	}
	
	protected void paintTile(Graphics g, int tileX, int tileY, int x, int y) {
		if (!inBounds(tileX, tileY)) {
			return;
		}

		// Masking undoes the sign extension of the short. Example: cell 0x0345 holds tile number 3
		// (drawn as tile-set cell 2), rotation 2 and index 5.
		cellValue = tiles[tileX][tileY] & 0xffff;
		
		// The tile id is stored above the low 8 bits.
		tileId = cellValue >>> 8;

		if (tileId == 0) {
			return; // No tile to paint.
		}
		
		// Stored tile numbers start at 1 because 0 means empty, so the tile-set cell is one lower.
		tileId--;
		
		// The rotation (0 .. 7) is stored in bits 5 to 7.
		tileRotation = (cellValue >>> 5) & 7;
		
		tileset.drawCell(g, tileId, tileRotation, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public int getCellIndex(int tileX, int tileY) {
		if (inBounds(tileX, tileY)) {
			// The low 5 bits hold the index, 0 to 31, and any cell outside the grid reads as 0.
			return tiles[tileX][tileY] & 0x1f;
		} else {
			return 0;
		}
	}
	
	/**
	 * Keeps bits selected by 0xffe0 and adds index, so cell 0x0345 with index 2 becomes 0x0342.
	 */
	public void setCellIndex(int tileX, int tileY, int index) {
		if (!inBounds(tileX, tileY)) {
			return;
		}
		
		// The index is added rather than masked, so it must lie between 0 and 31 to leave the tile
		// and rotation bits unchanged.
		int meta = tiles[tileX][tileY] & 0xffe0;
		
		tiles[tileX][tileY] = (short)(index + meta);		
	}
	
	private boolean inBounds(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX >= columnCount || tileY >= rowCount) {
            return false;
        } else {
            return true;
        }
    }
	
    public static short[][][] loadTiles(MediaResource res) {
        short[][][] layers = null;
        
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(res.getData());
            DataInputStream input = new DataInputStream(bais);

            // Skips a leading string, after which the width, height and layer count follow as
            // ints.
            input.readUTF();
            int tileCountW = input.readInt();
            int tileCountH = input.readInt();
            int layerCount = input.readInt();
            
            layers = new short[layerCount][tileCountH][tileCountW];
            
            // Each layer is read column by column from the stream but stored as
            // [layer][row][column].
            for (int k = 0; k < layerCount; ++k) {
                for (int i = 0; i < tileCountW; ++i) {
                    for (int j = 0; j < tileCountH; ++j) {
                        layers[k][j][i] = input.readShort();
                    }
                }
            }
            
            input.close();
            input = null;
        } catch (IOException exc) {
            GameUtils.logException(exc);
        }
        
        return layers;
    }
    
	public void drawCellLabels(Graphics g) {
		int tileX1 = toTileX(viewport.getX());
		int tileY1 = toTileY(viewport.getY());
		
		int tileX2 = toTileX(viewport.getX() + viewport.getWidth());
		int tileY2 = toTileY(viewport.getY() + viewport.getHeight());

		if (tileX1 < 0) {
			tileX1 = 0;
		}
		
		if (tileY1 < 0) {
			tileY1 = 0;
		}
		
		// Clamping keeps the label loop inside the grid when the viewport reaches past the map's
		// edges.
		if (tileX2 > columnCount - 1) {
			tileX2 = columnCount - 1;
		}
		
		if (tileY2 > rowCount - 1) {
			tileY2 = rowCount - 1;
		}
		
		for (int tileY = tileY1; tileY <= tileY2; ++tileY) {
			int y = toScreenY(tileY) + 2;
			
			for (int tileX = tileX1; tileX <= tileX2; ++tileX) {
				int x = toScreenX(tileX) + 8;
				int index = getCellIndex(tileX, tileY);
				
				GraphicsUtil.drawOutlinedString(g, "" + index, x, y, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
			}			
		}
	}
}
