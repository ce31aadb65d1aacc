/*
 * Keeps one shared set of player sprite sheets in static fields, which clearCache empties. The
 * constructor builds one Sprite per cached sprite sheet. It pairs each sheet with a frame image
 * when useFrames is set and a plain image otherwise. It also builds one effect Sprite from the
 * cached effect image and animation.
 */
package game;

import app.sprite.AlphaImage;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;

import javax.microedition.lcdui.Image;

public class PlayerSprites {

    private static Image[] cachedImages;

    private static AlphaImage[] cachedFrames;

    private static SpriteLoader[] cachedSprites;

    private static boolean useFrames;

    private static Image cachedEffect;

    private static SpriteLoader cachedAnimation;

    public static Sprite effectAnimation;

    public static Sprite[] animations;

    private int[] frameIndices;

    private boolean initialized;

    public static void clearCache() {
        cachedImages = null;
        cachedFrames = null;
        cachedSprites = null;
        cachedEffect = null;
        cachedAnimation = null;
    }

    private PlayerSprites() {
        // Needs cachedSprites to be set, and cachedFrames or cachedImages to be at least as long.
        this.animations = new Sprite[cachedSprites.length];

        for (int i = 0; i < this.animations.length; i++) {
            if (useFrames) {
                this.animations[i] = new Sprite(cachedFrames[i], cachedSprites[i]);
            } else {
                this.animations[i] = new Sprite(cachedImages[i], cachedSprites[i]);
            }
        }

        this.effectAnimation = new Sprite(cachedEffect, cachedAnimation);
        this.initialized = true;

        this.frameIndices = new int[0];
    }

    public static void ignore(int first, int second, int third, boolean flag) { }
}
