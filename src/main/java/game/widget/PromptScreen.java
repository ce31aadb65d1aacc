package game.widget;

import game.GameMidlet;
import game.MainScreen;

import app.sprite.DisplayMode;
import app.sprite.GraphicsUtil;
import app.sprite.PlatformLauncher;
import app.sprite.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * A question answered with the soft keys: confirm (MainScreen.isBackPressed) accepts, back
 * (isSelectPressed) declines. The sound prompt asks at start-up whether to play sound and is read
 * back through isClosed and accepted. The page form, laid out in an area, stands for the menu item
 * chosen with select: confirming item 6 opens the extra link, and back returns to the menu.
 */
public class PromptScreen {
	/** Item id 6 is the extra link (menu item 6 and openExtra). */
	private static final byte EXTRA = 6;
	private static final String SOUND_TEXT = "是否开启声音？";
	private static final String EXTRA_TEXT = "更多精彩游戏，是否前往？";
	public boolean accepted;
	private boolean closed;
	private boolean page;
	private Rect area;
	private String text;
	private byte item = -1;

	/**
	 * With ask false there is no sound to ask about, and the prompt is closed, declined, at once.
	 */
	public PromptScreen(boolean ask) {
		area = new Rect(0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight);
		text = SOUND_TEXT;
		closed = !ask;
	}

	/**
	 * The page stays closed until open.
	 */
	public PromptScreen(Rect area) {
		this.area = area;
		page = true;
		closed = true;
	}

	public void open() {
		closed = false;
		accepted = false;
	}

	public void select(byte item) {
		this.item = item;
		if (item == EXTRA) {
			text = EXTRA_TEXT;
		}
	}

	/**
	 * Forgets the chosen item and closes the page.
	 */
	public void clear() {
		item = -1;
		text = null;
		closed = true;
	}

	public void update() {
		if (closed) {
			return;
		}
		if (MainScreen.isBackPressed()) {
			accepted = true;
			closed = true;
			if (page) {
				if (item == EXTRA) {
					openExtra();
				} else {
					MainScreen.getInstance().returnToMenu();
				}
			}
		} else if (MainScreen.isSelectPressed()) {
			accepted = false;
			closed = true;
			if (page) {
				MainScreen.getInstance().returnToMenu();
			}
		}
	}

	/**
	 * Opens the suite's MIDlet-Info-URL on the device; PlatformLauncher then leaves the game
	 * through MainScreen.exitGame.
	 */
	public void openExtra() {
		GameMidlet midlet = GameMidlet.getInstance();
		PlatformLauncher.getInstance().openUrl(midlet, midlet.getAppProperty("MIDlet-Info-URL"));
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * The question is centred in the area; the confirm and back buttons sit in the screen's bottom
	 * corners.
	 */
	public void paint(Graphics g) {
		GraphicsUtil.clearScreen(g);
		if (text != null) {
			GraphicsUtil.drawOutlinedString(g, text, area.getCenterX(), area.getCenterY(), 15790136, 8402984, 65);
		}
		MainScreen.getInstance().drawSoftKey(g, (byte) 1, (byte) 1);
		MainScreen.getInstance().drawSoftKey(g, (byte) 2, (byte) 2);
	}
}
