package game.widget;

import app.sprite.DisplayMode;
import app.sprite.GraphicsUtil;
import app.sprite.MediaResource;
import app.sprite.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows count company logos one after another, each centred on white for FRAMES frames. The
 * images are /r0 logo1.png, logo2.png and so on.
 */
public class LogoScreen {
	private static final int FRAMES = 20;
	private int count;
	private Image[] logos;
	private int page;
	private int frame;

	public LogoScreen(int count) {
		this.count = count;
	}

	public void start() {
		String[] names = new String[count];
		for (int i = 0; i < count; ++i) {
			names[i] = "logo" + (i + 1) + ".png";
		}
		MediaResource[] resources = new ResourceLoader("/r0", false).loadAll(names);
		logos = new Image[count];
		for (int i = 0; i < count; ++i) {
			logos[i] = resources[i].createImage();
		}
		page = 0;
		frame = 0;
	}

	public void update() {
		if (isFinished()) {
			return;
		}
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
		if (page < count) {
			g.drawImage(logos[page], DisplayMode.halfScreenWidth, DisplayMode.halfScreenHeight, 3);
		}
	}
}
