package game.widget;

import app.sprite.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Shows count company logo pages one after another, each for FRAMES frames. No logo art is
 * shipped, so each page is blank white.
 */
public class LogoScreen {
	private static final int FRAMES = 20;
	private int count;
	private int page;
	private int frame;

	public LogoScreen(int count) {
		this.count = count;
	}

	public void start() {
		page = 0;
		frame = 0;
	}

	public void update() {
		if (++frame >= FRAMES) {
			frame = 0;
			++page;
		}
	}

	public boolean isFinished() {
		return page >= count;
	}

	public void paint(Graphics g) {
		GraphicsUtil.fillScreen(g, 16777215);
	}
}
