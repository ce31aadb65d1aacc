/*
 * Shows a short feedback effect tied to a Node. show registers the tooltip with the shared
 * CommandQueue from getInstance and activates it; each update then advances the effect until it
 * ends, and deactivate resets the visuals and informs the listener through onEvent. In state 1 the
 * sprite plays the animation at index frame and then returns to startFrame. In states 2 to 5,
 * frame counts steps through OFFSETS, and the render methods shift the drawing vertically by the
 * current offset.
 */
package game.widget;

import game.CommandQueue;

import app.sprite.GraphicsUtil;
import app.sprite.Sprite;
import app.sprite.TileSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tooltip {
	private byte state = 1;
	private boolean shown;
	private Sprite sprite;
	/**
	 * In state 1, frame holds the sprite index played while shown; in states 2 to 5, it is the
	 * step counter into OFFSETS.
	 */
	private int startFrame, frame;
	private boolean looping;
	private Image image;
	private TileSet tiles;
	private String text;
	// vertical bounce applied per update step while shown
	private static final byte[] OFFSETS = { 1, 3, -1, 0 };
	private Handler listener;
	private Node current;

	public Tooltip(Sprite tooltip, int start, int end, boolean loop) {
		sprite = new Sprite(tooltip);
		startFrame = start;
		frame = end;
		sprite.setCurrentIndex(startFrame);
		looping = loop;
		if (loop)
			sprite.setFrameValue(2);
	}

	public void showItem(int selected) {
		show(new Node(selected));
	}

	/**
	 * Ignored while already shown, so a second call neither enqueues the tooltip again nor
	 * replaces current.
	 */
	public void show(Node msg) {
		if (shown)
			return;
		CommandQueue.getInstance().enqueue(this);
		current = msg;
		activate();
	}

	private void activate() {
		switch (state) {
		case 1:
			sprite.setCurrentIndex(frame);
			if (looping)
				sprite.setFrameValue(2);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			frame = 0;
			break;
		default:
		}
		shown = true;
		CommandQueue.getInstance().running = true;
	}

	private void deactivate() {
		switch (state) {
		case 1:
			sprite.setCurrentIndex(startFrame);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			frame = 0;
			break;
		default:
		}
		shown = false;
		notifyListener();
	}

	/**
	 * Ends an effect the same way deactivate does, but without notifying the listener.
	 */
	public void reset() {
		switch (state) {
		case 1:
			sprite.setCurrentIndex(startFrame);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			frame = 0;
			break;
		default:
		}
		shown = false;
	}

	public void render(Graphics g, int cx, int cy, int anchor) {
		switch (state) {
		case 1:
			renderSprite(g, cx, cy);
			break;
		case 2:
			renderTiles(g, cx, cy, anchor);
			break;
		case 3:
			renderText(g, cx, cy, anchor);
			break;
		case 4:
			renderImage(g, cx, cy, anchor);
			break;
		case 5:
			renderOffsetSprite(g, cx, cy);
			break;
		default:
		}
	}

	/**
	 * In states 2 to 5, the fourth update brings frame to 4, and deactivate resets it to 0, so the
	 * render methods never index past OFFSETS.
	 */
	public void update() {
		if (state == 1) {
			// Ends only once the sprite is on the end index and has played through its last frame.
			if (sprite.getCurrentIndex() == frame && sprite.isLastFrame())
				deactivate();
		} else {
			++frame;
			if (frame >= OFFSETS.length)
				deactivate();
		}
	}

	private void renderSprite(Graphics g, int cx, int cy) {
		sprite.paintAt(g, cx, cy);
		sprite.nextFrame();
	}

	private void renderOffsetSprite(Graphics g, int cx, int cy) {
		// When not shown, the tooltip is drawn at rest with no offset, and the same holds for the
		// other render methods.
		if (!shown)
			sprite.paintTiles(g, startFrame, 0, cx, cy);
		else {
			byte offset = OFFSETS[frame];
			sprite.paintTiles(g, startFrame, 0, cx, cy + offset);
		}
	}

	private void renderTiles(Graphics g, int cx, int cy, int anchor) {
		if (!shown) {
			tiles.drawCell(g, startFrame, 0, cx, cy, anchor);
		} else {
			byte offset = OFFSETS[frame];
			tiles.drawCell(g, startFrame, 0, cx, cy + offset, anchor);
		}
	}

	private void renderImage(Graphics g, int cx, int cy, int anchor) {
		if (!shown)
			g.drawImage(image, cx, cy, anchor);
		else {
			byte offset = OFFSETS[frame];
			g.drawImage(image, cx, cy + offset, anchor);
		}
	}

	private void renderText(Graphics g, int cx, int cy, int anchor) {
		if (!shown)
			GraphicsUtil.drawText(g, text, cx, cy, anchor);
		else {
			byte offset = OFFSETS[frame];
			GraphicsUtil.drawText(g, text, cx, cy + offset, anchor);			
		}
	}

	public Node getCurrent() {
		return current;
	}

	public void setListener(Handler listener) {
		this.listener = listener;
	}

	private void notifyListener() {
		if (listener != null)
			listener.onEvent(this);
	}
}
