package app.text;

import app.sprite.Rect;
import app.sprite.Sprite;
import app.sprite.TileSet;

import java.util.Vector;

/**
 * Recognize drawable items embedded into text.
 *
 * Tags are keys that follow a backslash in the text. The images,
 * animations and labels arrays are indexed by the tags that use them.
 */

public class TagRegistry {
  /**
   * Indexed by the image, slot and label numbers stored in the tags that draw them.
   */
  public TileSet[]  images;
  public Sprite[]   animations;
  public String[]   labels;

  /**
   * Searched in registration order and the first match wins, so register a key that is a prefix of
   * another after the longer one.
   */
  private Vector tags = new Vector();


  public TagRegistry() {
  }

  public void registerTags(Tag[] tags) {
    for (int i = 0; i < tags.length; i++) {
      this.tags.addElement(tags[i]);
    }
  }

  /**
   * offs is the position just after the backslash.
   */
  Tag findTag(String src, int offs) {
    int n = tags.size();

    for (int i = 0; i < n; i++) {
      Tag tag = (Tag) tags.elementAt(i);

      if (src.startsWith(tag.getKey(), offs)) {
        return tag;
      }
    }

    return null;
  }

  public static Tag newColorTag(String key, int value, byte target) {
    return new ColorTag(key, value, target);
  }

  public static Tag newFrameTag(String key, int aniID, Rect r) {
    return new FrameTag(key, aniID, r);
  }
}
