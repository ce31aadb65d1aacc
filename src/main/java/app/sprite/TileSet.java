/*
 * Cuts an image into a uniform grid of cells and draws them by index. The factory methods set the
 * image first, because both ways of configuring the grid read its size. drawCell gets a cell's
 * source rectangle from Grid into one reused Rect and draws that region, and drawIndexed lays a
 * row of cells side by side.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet {

    private Image image;
    private Grid grid;
    private Rect cell = new Rect();

    private TileSet() {
    }

    public static TileSet create(Image image, int cols, int rows) {
        TileSet tiles = new TileSet();
        tiles.setImage(image);
        tiles.configureByCount(cols, rows);
        return tiles;
    }

    /**
     * The parameters come in height-then-width order, as in the Grid constructor.
     */
    public static TileSet createByCellSize(Image image, int cellHeight, int cellWidth) {
        TileSet tiles = new TileSet();
        tiles.setImage(image);
        tiles.configureBySize(cellHeight, cellWidth);
        return tiles;
    }

    private void setImage(Image image) {
        this.image = image;
    }

    private void configureByCount(int cols, int rows) {
        // Integer division discards leftover pixels at the right and bottom edges.
        int cellWidth = image.getWidth() / cols;
        int cellHeight = image.getHeight() / rows;
        grid = new Grid(cellHeight, cellWidth);
        grid.setCellCounts(cols, rows);
    }

    private void configureBySize(int cellHeight, int cellWidth) {
        // Only whole cells are counted; a partial cell at the edge is ignored.
        int colCount = image.getWidth() / cellWidth;
        int rowCount = image.getHeight() / cellHeight;
        grid = new Grid(cellHeight, cellWidth);
        grid.setCellCounts(colCount, rowCount);
    }

    public int getCellWidth() {
        return grid.getCellWidth();
    }

    public int getCellHeight() {
        return grid.getCellHeight();
    }

    public void drawCell(Graphics g, int index, int rotation, int destX, int destY, int anchor) {
        grid.getCellRect(index, cell);
        GraphicsUtil.drawRegion(g, image, cell.x, cell.y, cell.width, cell.height, rotation, destX, destY, anchor);
    }

    // Cells are drawn left to right starting from the last index.
    public void drawIndexed(Graphics g, int[] indices, int destX, int destY, int spacing, int anchor) {
        int count = indices.length;
        int cellWidth = grid.getCellWidth();
        int cellHeight = grid.getCellHeight();
        // With 3 cells 8 wide and spacing 2, totalWidth is 28, so HCENTER moves destX left by 14.
        int totalWidth = cellWidth * count + spacing * (count - 1);

        int totalHeight = cellHeight;

        // A LEFT or TOP bit needs no shift. Otherwise the center or far edge of the whole row is
        // aligned to the destination point.
        if((anchor & Graphics.LEFT) == 0) {
            if((anchor & Graphics.HCENTER) != 0)
                destX -= totalWidth >> 1;
            else if((anchor & Graphics.RIGHT) != 0)
                destX -= totalWidth;
        }

        if((anchor & Graphics.TOP) == 0) {
            if((anchor & Graphics.VCENTER) != 0)
                destY -= totalHeight >> 1;
            else if((anchor & Graphics.BOTTOM) != 0)
                destY -= totalHeight;
        }

        int cellX = destX;
        for(int i=count-1; i >= 0; i--) {
            // Each cell uses TOP|LEFT because the anchor was already applied to the whole row.
            drawCell(g, indices[i], 0, cellX, destY, Graphics.TOP|Graphics.LEFT);
            cellX += cellWidth + spacing;
        }
    }
}
