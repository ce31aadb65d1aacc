/*
 * Plays a two-part animated splash from one image and one set of sprite data. render draws the
 * active sprites and advances their frames, while advancePhase checks whether they have reached
 * their last frame. In phase 1 the first sprite plays; in phase 2 the first sprite switches to
 * index 2 and the second sprite is added; phase 3 draws both as still tiles and sets finished.
 * Both methods must be called each tick for the phases to progress.
 */
package game.widget;

import app.sprite.GraphicsUtil;
import app.sprite.MediaResource;
import app.sprite.ResourceLoader;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScene {
	private Sprite firstSprite, secondSprite;
	private byte phase;
	private boolean finished;

	public IntroScene() {
		loadSprites();
		phase = 1;
	}

	/**
	 * Both sprites share the image and the sprite data and differ only in their starting index.
	 */
	private void loadSprites() {
		ResourceLoader loader = new ResourceLoader("/r0", false);
		MediaResource[] resources = loader.loadAll(new String[] { "gf.png",
				"gf.sprite" });
		Image image = resources[0].createImage();
		SpriteLoader spriteLoader = new SpriteLoader(resources[1]);
		firstSprite = new Sprite(image, spriteLoader);
		firstSprite.setCurrentIndex(0);
		secondSprite = new Sprite(image, spriteLoader);
		secondSprite.setCurrentIndex(1);
	}

	public void advancePhase() {
		switch (phase) {
		case 1:
			if (firstSprite.isLastFrame()) {
				firstSprite.setCurrentIndex(2);
				phase = 2;
			}
			break;
		case 2:
			if (secondSprite.isLastFrame()) {
				phase = 3;
				finished = true;
			}
			break;
		default:
		}
	}

	public void render(Graphics g, int cx, int cy) {
		// Fills the whole screen before drawing, so each frame starts from a blank background.
		GraphicsUtil.fillScreen(g, 16777215);
		cy = adjustY(cy);
		switch (phase) {
		case 1:
			renderFirstSprite(g, cx, cy);
			break;
		case 2:
			renderFirstSprite(g, cx, cy);
			renderSecondSprite(g, cx, cy);
			break;
		case 3:
			renderFinal(g, cx, cy);
			break;
		default:
		}
	}

	/**
	 * Every drawing in the scene is raised 24 pixels above the given centre.
	 */
	private int adjustY(int cy) {
		cy -= 24;
		return cy;
	}

	private void renderFirstSprite(Graphics g, int cx, int cy) {
		int frame = firstSprite.getFrameType();
		int type = frame + 1;
		// Frame types 9 through 14 (type 10 to 15) first get a filled rectangle taken from the
		// frame's first part, drawn beneath the sprite.
		if (type >= 10 && type <= 15) {
			g.setColor(8702761);
			firstSprite.frameSet.getPartBounds(frame, 0).fillOffset(g, cx, cy);
		}
		firstSprite.paintAt(g, cx, cy);
		firstSprite.nextFrame();
	}

	private void renderSecondSprite(Graphics g, int cx, int cy) {
		secondSprite.paintAt(g, cx, cy);
		secondSprite.nextFrame();
	}

	private void renderFinal(Graphics g, int cx, int cy) {
		firstSprite.paintTiles(g, 15, 0, cx, cy);
		secondSprite.paintTiles(g, 30, 0, cx, cy);
	}

	/**
	 * Draws the final still pose without filling the screen first, so it can sit over other
	 * content.
	 */
	public void renderCredits(Graphics g, int cx, int cy) {
		cy = adjustY(cy);
		renderFinal(g, cx, cy);
	}

	public boolean isFinished() {
		return finished;
	}
}
