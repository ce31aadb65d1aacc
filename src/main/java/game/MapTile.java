package game;

import app.sprite.Rect2;
import app.graphics.GridMap;

import javax.microedition.lcdui.Graphics;

/**
 * Grid whose dimensions follow a ScrollPanel. Each tile mirrors one cell of that panel.
 */
public class MapTile extends GridMap {

    private ScrollPanel owner;

    private Rect2 scaleX;

    private Rect2 scaleY;

    public MapTile(int width, int height) {
        this.setTileSize(width, height);
        this.scaleX = new Rect2();
        this.scaleY = new Rect2();
    }

    /**
     * The pixel size is the owner's size in tiles scaled by this grid's tile size. For example,
     * 10 columns of 4-pixel tiles give 40.
     */
    public void update(ScrollPanel owner) {
        this.owner = owner;
        int width = this.owner.getColumnCount();
        int height = this.owner.getRowCount();
        int pixelWidth = width * this.tileWidth;
        int pixelHeight = height * this.tileHeight;
        this.setTileCounts(width, height);
        this.setPixelSize(pixelWidth, pixelHeight);
        this.scaleX.setRatio(this.getTileWidth(), owner.getTileWidth());
        this.scaleY.setRatio(this.getTileHeight(), owner.getTileHeight());
    }

    public Rect2 getScaleX() {
        return this.scaleX;
    }

    public Rect2 getScaleY() {
        return this.scaleY;
    }

    /**
     * Cells of value zero are left unpainted. Others become a filled block of tileWidth by
     * tileHeight pixels.
     */
    protected void paintTile(Graphics g, int tileX, int tileY, int screenX, int screenY) {
        if (this.owner.getCellIndex(tileX, tileY) != 0) {
            g.fillRect(screenX, screenY, tileWidth, tileHeight);
        }
    }
}
