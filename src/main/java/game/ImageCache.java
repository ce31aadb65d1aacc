package game;

import app.sprite.AlphaImage;
import app.sprite.MediaResource;
import app.sprite.ResourceLoader;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * This class holds the image and frame loader references for the loaded graphics
 */
public final class ImageCache {
/*
* Cache hash tables
*/
	private static Hashtable images = new Hashtable();
	private static Hashtable frames = new Hashtable();
	private static Hashtable tiles = new Hashtable();
	//Fallback tables, checked when the primary tables have no entry
	private static Hashtable fallbackImages = new Hashtable();
	private static Hashtable fallbackTiles = new Hashtable();
	private static Hashtable fallbackFrames = new Hashtable();
/*
* Static members
*/
	private static final Integer key(int type, int id) {
		// The key is type * 10000 + id, so type 14 id 12 gives 140012 and loads from 140012.png.
		// Ids outside 0..9999 make keys of different types collide.
		return new Integer(type * 10000 + id);
	}//Of private static Integer
/*
* Public unload methods
*/
	public static void unload(int type, int id) {
		// Only the primary tables are cleared. Fallback entries stay, and the getters still return
		// them.
		Integer _key = key(type, id);
		images.remove(_key);
		tiles.remove(_key);
		frames.remove(_key);
	}//End unload
	public static void clear() {
		images.clear();
		tiles.clear();
		frames.clear();
	}//Of public static clearAll
/*
* Public get methods
*/
	public static final Sprite getSprite(byte type, int id) {
		// Image and frames fall back as a pair. If either primary half is missing, both come from
		// the fallback tables. Each call makes a new Sprite, or returns null if a half is missing.
		Integer _key = key(type, id);
		Image img = (Image) images.get(_key);
		SpriteLoader _loader = (SpriteLoader) frames.get(_key);
		if (img == null || _loader == null) {
			img = (Image) fallbackImages.get(_key);
			_loader = (SpriteLoader) fallbackFrames.get(_key);
		}//Of if
		return img != null && _loader != null ? new Sprite(img, _loader) : null;
	}//End getSprite()
	public static Image getImage(byte type, int id) {
		Integer _key = key(type, id);
		Image img = (Image) images.get(_key);
		if (img == null)
			img = (Image) fallbackImages.get(_key);

		return img;
	}//End getImage
	public static final AlphaImage getTile(byte type, int id) {
		Integer _key = key(type, id);
		AlphaImage img = (AlphaImage) tiles.get(_key);
		if (img == null)
			img = (AlphaImage) fallbackTiles.get(_key);

		return img;
	}//End getTile
	public static final SpriteLoader getFrame(byte type, int id) {
		Integer _key = key(type, id);
		SpriteLoader loader = (SpriteLoader) frames.get(_key);
		if (loader == null)
			loader = (SpriteLoader) fallbackFrames.get(_key);

		return loader;
	}//End getFrame
/*
* Loading methods
*/
	public static final void loadPrimary(String path, byte type, short[] ids, byte resType) {
			loadInto(path, type, ids, resType, images, tiles, frames);
	}//End loadPrimary
	public static final void loadFallback(String path, byte type, short[] ids, byte resourceType) {
		loadInto(path, type, ids, resourceType, fallbackImages, fallbackTiles, fallbackFrames);
	}//End loadFallback
	private static final void loadInto(String input, byte type, short[] ids, byte resourceType, Hashtable _images, Hashtable _tiles, Hashtable _frames) {
		ResourceLoader _loader = new ResourceLoader(input, false);
		MediaResource[] _tempResource = null;
		MediaResource _data = null;
		Image image;
		AlphaImage tile;
		SpriteLoader _sprLoader;

		//No ids? No problem
		int idCount = ids.length;
		// An empty id list returns before anything is loaded.
		if (idCount == 0)
			return;

		// Build the file names
		String[] _files = new String[idCount];
		Integer _id;
		String extension = ".png";
		// Types 1 and 3 read .png and type 2 reads .sprite. Any other type loads .png files but
		// stores nothing.
		if (resourceType == 2)
			extension = ".sprite";
		for (int i = 0; i < idCount; i++) {
			_id = key(type, ids[i]);

			_files[i] = _id.intValue() + extension;
		}//End for loop
		// Results are taken to be in the same order as _files.
		_tempResource = _loader.loadAll(_files);

		//Scroll through the results
		for (int i = 0; i < idCount; i++) {
			_id = key(type, ids[i]);
			switch (resourceType) {
				case 1://Bitmap
					image = _tempResource[i].createImage();
					_images.put(_id, image);
					break;
				case 2://Sprite frames
					_sprLoader = new SpriteLoader(_tempResource[i]);
					_frames.put(_id, _sprLoader);
					break;
				case 3://Tile
					tile = AlphaImage.fromImage(_tempResource[i].createImage());
					_tiles.put(_id, tile);
					break;
			}//Of switch
		}//Of for loop
		_tempResource = null;
	}//End loadInto
}//End of class
