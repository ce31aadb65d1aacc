/*
 * Paints a map whose columns and rows have their own pixel sizes, where each cell names a sprite
 * to draw. setData transposes the input to [column][row] and sizes each column from the sprite in
 * its first-row cell. It sizes each row from the sprite in its first-column cell and builds
 * running offset tables from these sizes. The pixel-to-tile and tile-to-pixel conversions search
 * and index those tables. paintArea splits regions that run past the right or bottom edge, so
 * painting wraps to the start of the map.
 */
package app.graphics;

import app.sprite.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A tile map whose columns and rows can each have their own width and height,
 * taken from the tile set used in the first row or column.
 * Cells can refer to different tile-sets as well.
 *
 */
public class TileMap extends MapBase {

	/**
	 * Cell values are 1-based indexes into this array, and 0 means an empty cell.
	 */
	private Sprite[] tilesets;	
	private short[][] cells;
	/**
	 * Pixel start of each column, plus one extra entry that holds the total width.
	 */
	private int[] columnOffsets;
	private int[] rowOffsets;
	/**
	 * Sizes for columns or rows whose sizing cell is empty; setData reads them, so set them before
	 * calling it.
	 */
	private short defaultColumnWidth;
	private short defaultRowHeight;
	private int activeIndex;
		
	public void setDefaultColumnWidth(int width) {
		defaultColumnWidth = (short)width;
	}
	
	public void setDefaultRowHeight(int height) {
		defaultRowHeight = (short)height;
	}
	
	public static short[][] transpose(short[][] tiles) {
        int tileCountX = tiles.length;
        int tileCountY = tiles[0].length;
        // Rows of the input become columns: an input of 3 rows with 5 entries each gives a 5 by 3
        // result.
        short[][] trans = new short[tileCountY][tileCountX];
        
        for (int i = 0; i < tileCountX; ++i) {
            for (int j = 0; j < tileCountY; ++j) {
                trans[j][i] = tiles[i][j];
            }
        }
        
        return trans;
    }
	
	public void setData(Sprite[] adaptiveTilesets, short[][] aTiles) {
		// The input is taken as [row][column], and after transposing, cells is indexed
		// [column][row] like the rest of the class.
		short[][] tiles = transpose (aTiles);
		
		tilesets = adaptiveTilesets;
		cells = tiles;
	
		setTileCounts(cells.length, cells[0].length);
		
		int[] columnWidths = new int[columnCount];
		int[] rowHeights = new int[rowCount];
		
		for (int i = 0; i < columnWidths.length; ++i) {
			// Only the cell in row 0 decides a column's width, using the first box of that cell's
			// sprite.
			int tilesetIndex = cells[i][0] - 1;
			int sizeX = defaultColumnWidth;
			
			if (tilesetIndex >= 0) {
				sizeX = tilesets[tilesetIndex].getBox(0).width;				
			}
			
			columnWidths[i] = sizeX;
		}

		for (int i = 0; i < rowHeights.length; ++i) {
            int tilesetIndex = cells[0][i] - 1;
            int sizeY = defaultRowHeight;
            
            if (tilesetIndex >= 0) {
                sizeY = tilesets[tilesetIndex].getBox(0).height;             
            }
            
            rowHeights[i] = sizeY;
        }
		
		columnOffsets = new int[columnCount + 1];
        rowOffsets = new int[rowCount + 1];
        
        columnOffsets[0] = 0;
		
		// Running sums: widths 16, 24 and 16 give offsets 0, 16, 40 and 56, and the last value,
		// 56, becomes the pixel width.
		for (int i = 1; i < columnOffsets.length; ++i) {
			columnOffsets[i] = columnOffsets[i - 1] + columnWidths[i - 1];
		}
		
		rowOffsets[0] = 0;
		
		for (int i = 1; i < rowOffsets.length; ++i) {
		    rowOffsets[i] = rowOffsets[i - 1] + rowHeights[i - 1];
		}
		
		setPixelSize(columnOffsets[columnOffsets.length - 1], rowOffsets[rowOffsets.length - 1]);
	}

	// Areas that run past the map's right or bottom edge wrap around to its start.
	protected void paintArea(Graphics g, int x, int y, int width, int height, int bufferX, int bufferY) {
        boolean foldX = false;
        boolean foldY = false;
		int x1 = x;
		int y1 = y;
		
		int x2 = x + width;
		int y2 = y + height;
		
		// pixelWidth and pixelHeight are set by setData. Each axis is split at most
		// once, so x and y must lie inside the map.
		if (x2 > this.pixelWidth) {
			foldX = true;
		}
		
		if (y2 > this.pixelHeight) {
			foldY = true;
		}
		
		if (!foldX) {
            if (!foldY) {
                super.paintArea (g, x1, y1, width, height, bufferX, bufferY);
            } else {
                int firstHeight = pixelHeight - y1;
                int secondHeight = height - firstHeight;

                y2 -= pixelHeight;

                super.paintArea (g, x1, y1, width, firstHeight, bufferX, bufferY);
                super.paintArea (g, x1, 0, width, secondHeight, bufferX, bufferY + firstHeight);
            }
        } else {
            if (!foldY) {
                // Example: with pixelWidth 100, x 80 and width 40, a 20-wide strip is painted from
                // x 80, and a second 20-wide strip from x 0 lands 20 pixels further right in the
                // buffer.
                int firstWidth = pixelWidth - x1;
                int secondWidth = width - firstWidth;
                
                x2 -= pixelWidth;
                
                super.paintArea (g, x1, y1, firstWidth, height, bufferX, bufferY);
                super.paintArea (g, 0, y1, secondWidth, height, bufferX + firstWidth, bufferY);
            } else {
                int firstWidth = pixelWidth - x1;
                int secondWidth = width - firstWidth;
                int firstHeight = pixelHeight - y1;
                int secondHeight = height - firstHeight;
                
                x2 -= pixelWidth;
                y2 -= pixelHeight;
                
                // Four quadrants: the wrapped parts start at map x 0 or y 0 and are placed beside
                // or below the first part in the buffer.
                super.paintArea (g, x1, y1, firstWidth, firstHeight, bufferX, bufferY);
                super.paintArea (g, 0, y1, secondWidth, firstHeight, bufferX + firstWidth, bufferY);
                super.paintArea (g, x1, 0, firstWidth, secondHeight, bufferX, bufferY + firstHeight);
                super.paintArea (g, 0, 0, secondWidth, secondHeight, bufferX + firstWidth, bufferY + firstHeight);
            }
        }
	}
	
	protected void paintTile(Graphics g, int tileX, int tileY, int x, int y) {
		// getCell yields 0 outside the grid, so off-map tiles fall into the empty case and nothing
		// is drawn.
		activeIndex = getCell(tileX, tileY);
		
		// Starts with 1 for the tile-set,
		// and 0 is for no cell.
		activeIndex--;
		
		if (activeIndex >= 0) {
			tilesets[activeIndex].paintAt(g, x, y);
		} else {
			return;
		}
	}
	
	public int getCell(int tileX, int tileY) {
		if (inBounds (tileX, tileY)) {
			return cells[tileX][tileY];
		} else {
			return 0;
		}
	}
	
	private boolean inBounds(int tileX, int tileY) {
        if (tileX < 0 || tileX >= columnCount || tileY < 0 || tileY >= rowCount) {
            return false;
        } else {
            return true;
        }
	}

	/**
	 * Accepts 0 to columnCount; columnCount gives the total width.
	 */
	public int toPixelX(int tileX) {
        // A tileX outside 0 to columnCount indexes past the table and throws
        // ArrayIndexOutOfBoundsException.
        return columnOffsets[tileX];
    }
    
    public int toPixelY(int tileY) {
        return rowOffsets[tileY];
    }
    
    public int toTileX(int pixelX) {
    	// Linear search over half-open ranges. With offsets 0, 16, 40 and 56, pixel 20 gives
    	// column 1, while pixel 56 or any negative pixel gives -1.
    	for (int i = 0; i < columnOffsets.length - 1; ++i) {
    		if (pixelX >= columnOffsets[i] && pixelX < columnOffsets[i + 1]) {
    			return i;
    		}
    	}
    	
    	return -1;
    }
    
    public int toTileY(int pixelY) {
    	for (int i = 0; i < rowOffsets.length - 1; ++i) {
    		if (pixelY >= rowOffsets[i] && pixelY < rowOffsets[i + 1]) {
    			return i;
    		}
    	}
    	
    	return -1;
    }
}
