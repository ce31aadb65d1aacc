/*
 * Runs a scripted level scene: a camera viewport that pans, resizes and shakes, sprites that fade
 * in and out, a background gradient and a text panel that reveals dialogue page by page. Scripts
 * reach it as Node commands typed 601 to 620. handleCommand starts a command, and for the animated
 * types isCommandDone advances one step per call and reports when it has finished, every other
 * type being done at once. The create methods build those nodes with the value layout the handlers
 * read. update moves the state from waiting to running, calls the script runner and steps the
 * shaker, sprites and pages, and draw paints everything against the shared viewport.
 */
package game;

import app.graphics.MapRenderer;
import app.graphics.Viewport;
import app.sprite.DisplayMode;
import app.sprite.Gauge;
import app.sprite.GraphicsUtil;
import app.sprite.Point2;
import app.sprite.Rect;
import app.sprite.Sprite;
import app.text.TextLayout;
import app.text.TextRenderer;
import app.text.TextWrapper;
import game.widget.Node;

import javax.microedition.lcdui.Graphics;

public class LevelController
{
	private static LevelController instance;
	private Viewport viewport;
	private MapRenderer shaker;
	private int backgroundColor;
	private PathWalker moveTrackPath;
	private PathWalker offsetTrackPath;
	private PathWalker sizeTrackPath;
	private Point2 startPoint;
	private Point2 endPoint;
	/**
	 * sprites, tracks, spriteActive and spriteIds are parallel arrays indexed by sprite slot, all
	 * sized together in loadSprites.
	 */
	private Sprite[] sprites;
	private PathWalker[] tracks;
	private boolean[] spriteActive;
	private short[] spriteIds;
	/**
	 * Starts at 0, which neither update nor setState handles, so update only advances pages until
	 * setState sets S_WAITING or S_RUNNING.
	 */
	private byte state;
	private int pauseTicks;
	private int level;
	private Gauge gradient;
	private boolean gradientByColumn;
	private static final byte S_WAITING = 1;
	private static final byte S_RUNNING = 2;
	private static final byte RES_SPRITES = 41;
	/**
	 * Added to the x and y of viewport and track commands; both stay 0 except at resolution
	 * indexes 12 and 13.
	 */
	private int baseX, baseY;
	private boolean fadeEnabled;
	private boolean fadeIn;
	private int fadeLevel;
	private boolean fading;

	// Text panel
	private TextRenderer[] pageViews;
	private Rect textBox = new Rect();
	private TextLayout[] pageTexts;
	/**
	 * pageIndex is the page being revealed; scrollPixels is how far the panel content is shifted
	 * up, in whole rows.
	 */
	private int pageIndex;
	private int scrollPixels;

	// dialogue
	private SpriteMenu dialog;

	public static LevelController getInstance()
	{
		if (instance == null)
		{
			instance = new LevelController();
		}
		return instance;
	}

	private LevelController()
	{
		moveTrackPath = new PathWalker();
		viewport = new Viewport();
		shaker = new MapRenderer();
		shaker.setViewport(viewport);
		startPoint = new Point2();
		endPoint = new Point2();
		sizeTrackPath = new PathWalker();
		offsetTrackPath = new PathWalker();


		if (DisplayMode.resolutionIndex == 12)
		{
			baseX = 40;
		}
		else if (DisplayMode.resolutionIndex == 13)
		{
			// At resolution index 13, createViewportCommand(0, 0, ...) stores x 60 and y 20.
			baseX = 60;
			baseY = 20;
		}

		initPanel();
	}

	public void load(int level)
	{
		this.level = level;

		// Load dialogue data
		dialog = new SpriteMenu();
		// Level 3 reads "d3.std".
		String fileName = "d".concat(Integer.toString(level)).concat(".std");
		dialog.loadPages("/r17", fileName);
		dialog.loadSprites();
		// The painter and callback come from the shared menu, so Ui.init must have run before
		// a level loads.
		dialog.setPainter(Ui.getInstance().msgPanel);
		dialog.setTextWrapper(Ui.textWrapper);
	}

	/**
	 * Replaces the viewport object. The shaker keeps the old one until startShake (608) hands it
	 * the new one, so 602 must come before 608.
	 */
	private void setViewport(int x, int y, int maxW, int maxH, int width, int height)
	{
		viewport = new Viewport(x, y, width, height);
		viewport.reset(maxW, maxH);
	}

	private void updateSprites()
	{
		int i, total;

		if (sprites == null)
		{
			return;
		}
		for (i = 0, total = sprites.length; i < total; i++)
		{
			if (!spriteActive[i])
			{
				continue;
			}
			// Tracks are not advanced here; each active sprite takes its track's current point and
			// steps its animation frame.
			sprites[i].setPosition(tracks[i].getCurrentX(), tracks[i].getCurrentY());
			sprites[i].nextFrame();
		}
	}

	// ------------------------------------------------------------------
	// Lifecycle methods
	// ------------------------------------------------------------------

	public void setState(byte state)
	{
		// The side effects run on every call, even when the new state equals the current one. Only
		// level 1 starts "menu.mid" looping, and only once the music reports stopped.
		switch (state)
		{
			case S_WAITING:
				break;
			case S_RUNNING:
				GameFlow.stopMusic();
				if (GameFlow.isMusicStopped())
				{
					switch (level)
					{
						case 1:
							GameFlow.playMusic("menu.mid", -1);
							break;
					}
				}
				break;
		}
		this.state = state;
	}

	public void update()
	{
		switch (state)
		{
			case S_WAITING:
				// The first update after S_WAITING switches to S_RUNNING, which runs setState's
				// music handling.
				setState(S_RUNNING);
				break;
			case S_RUNNING:
				ScriptRunner.getInstance().execute();
				shaker.step();
				updateSprites();
				break;
		}
		// Runs in every state, so dialogue keeps being revealed while waiting.
		updatePages();
	}

	// ------------------------------------------------------------------
	// Command handling
	// ------------------------------------------------------------------

	public void handleCommand(Node event)
	{
		// Types with no case are ignored.
		switch (event.type)
		{
			case 601:
				loadSprites(event);
				break;
			case 602:
				applyViewport(event);
				break;
			case 603:
				startTrack(event);
				break;
			case 604:
				setBackgroundColor(event);
				break;
			case 605:
				setSpriteTrack(event);
				break;
			case 606:
				startSpriteFade(event);
				break;
			case 607:
				setDelay(event);
				break;
			case 608:
				startShake(event);
				break;
			case 609:
				updateSprite(event);
				break;
			case 610:
				applyPoints(event);
				if (level == 7)
				{
					// For level 7 a 610 camera change also starts "die.mid".
					GameFlow.playMusic("die.mid", 1);
				}
				break;
			case 611:
				setGradient(event);
				break;
			case 612:
				beginTrack(event);
				break;
			case 613:
				loadText(event);
				break;
			case 620:
				exitLevel(event);
				break;
		}
	}

	public boolean isCommandDone(Node event)
	{
		boolean done;

		// Each call advances the command's animation by one step, so an animated command only
		// progresses while it is polled.
		switch (event.type)
		{
			case 603:
				done = updateStartTrack(event);
				break;
			case 606:
				done = updateSpriteFade(event);
				break;
			case 607:
				done = updateDelay(event);
				break;
			case 610:
				done = updateCamera(event);
				break;
			case 612:
				done = updateTrack(event);
				break;
			default:
				done = true;
				break;
		}
		return done;
	}

	private void loadSprites(Node event)
	{
		int i, len;

		// unloadSprites also drops the text pages, so a 601 command clears any dialogue on screen.
		unloadSprites();
		len = event.values.length;
		sprites = new Sprite[len];
		spriteIds = new short[len];
		spriteActive = new boolean[len];
		tracks = new PathWalker[len];

		for (i = 0; i < len; i++)
		{
			// values holds one sprite id per slot; every slot starts inactive until a fade-in
			// activates it.
			spriteIds[i] = (short) event.values[i];
			spriteActive[i] = false;
			tracks[i] = new PathWalker();
		}

		ImageCache.loadPrimary("/r17", RES_SPRITES, spriteIds, (byte) 1);
		ImageCache.loadPrimary("/r17", RES_SPRITES, spriteIds, (byte) 2);

		for (i = 0; i < len; i++)
		{
			// Sprites are fetched only after both loads have run for the whole id list.
			sprites[i] = ImageCache.getSprite(RES_SPRITES, spriteIds[i]);
		}
	}

	private void unloadSprites()
	{
		int i;

		if (spriteIds != null)
		{
			for (i = 0; i < spriteIds.length; i++)
			{
				ImageCache.unload(RES_SPRITES, spriteIds[i]);
			}
		}
		pageViews = null;
		pageTexts = null;
		sprites = null;
		spriteIds = null;
		spriteActive = null;
	}

	// ------------------------------------------------------------------
	// Viewport (scroll) commands
	// ------------------------------------------------------------------

	public Node createViewportCommand(int x, int y, int maxW, int maxH, int width, int height)
	{
		Node cmd = new Node(602);
		cmd.values = new int[6];
		// The order x, y, maxW, maxH, width, height matches what applyViewport passes to
		// setViewport.
		cmd.values[0] = x + baseX;
		cmd.values[1] = y + baseY;
		cmd.values[2] = maxW;
		cmd.values[3] = maxH;
		cmd.values[4] = width;
		cmd.values[5] = height;
		return cmd;
	}

	private void applyViewport(Node event)
	{
		setViewport(event.values[0], event.values[1], event.values[2], event.values[3], event.values[4], event.values[5]);
	}

	// ------------------------------------------------------------------
	// Points / camera setup
	// ------------------------------------------------------------------

	public Node createPointsCommand(int corner, int sw, int sh, int dw, int dh)
	{
		Node cmd = new Node(610);
		cmd.values = new int[5];
		// values: corner, two speed components for sizeTrackPath, then target width and height.
		cmd.values[0] = corner;
		cmd.values[1] = sw;
		cmd.values[2] = sh;
		cmd.values[3] = dw;
		cmd.values[4] = dh;
		return cmd;
	}

	/**
	 * values[0] selects the anchor corner: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left,
	 * 5 centre. startPoint comes from the viewport rect and endPoint from its bounds. updateCamera
	 * then sizes the viewport from sizeTrackPath.
	 */
	private void applyPoints(Node event)
	{
		Rect view = viewport.getRect();
		Rect max = viewport.getBounds();

		sizeTrackPath.setSpeed(event.values[1], event.values[2]);
		// The size path runs from the current bounds size to the target, for example from 240x160
		// to 120x80.
		sizeTrackPath.startPath(max.width, max.height, event.values[3], event.values[4]);

		switch (event.values[0])
		{
			case 1:
				startPoint.x = view.x;
				startPoint.y = view.y;
				endPoint.x = max.x;
				endPoint.y = max.y;
				break;
			case 2:
				startPoint.x = view.x + view.width;
				startPoint.y = view.y;
				endPoint.x = max.x + max.width;
				endPoint.y = max.y;
				break;
			case 3:
				startPoint.x = view.x + view.width;
				startPoint.y = view.y + view.height;
				endPoint.x = max.x + max.width;
				endPoint.y = max.y + max.height;
				break;
			case 4:
				startPoint.x = view.x;
				startPoint.y = view.y + view.height;
				endPoint.x = max.x;
				endPoint.y = max.y + max.height;
				break;
			case 5:
				startPoint.x = view.getCenterX();
				startPoint.y = view.getCenterY();
				endPoint.x = max.getCenterX();
				endPoint.y = max.getCenterY();
				break;
		}
	}

	private boolean updateCamera(Node event)
	{
		boolean done;

		done = sizeTrackPath.advance();
		viewport.setSize(sizeTrackPath.getCurrentX(), sizeTrackPath.getCurrentY());

		switch (event.values[0])
		{
			// Corner 1 needs no position change: resizing from the top-left leaves that corner in
			// place.
			case 1:
				break;
			case 2:
				// Keeps the right edge fixed: with startPoint.x 200 and a current width of 120, x
				// becomes 80.
				viewport.snapX(startPoint.x - sizeTrackPath.getCurrentX());
				viewport.setOffsetX(endPoint.x - sizeTrackPath.getCurrentX());
				break;
			case 3:
				viewport.reset(startPoint.x - sizeTrackPath.getCurrentX(), startPoint.y - sizeTrackPath.getCurrentY());
				viewport.setOffset(endPoint.x - sizeTrackPath.getCurrentX(), endPoint.y - sizeTrackPath.getCurrentY());
				break;
			case 4:
				viewport.snapY(startPoint.y - sizeTrackPath.getCurrentY());
				viewport.setOffsetY(endPoint.y - sizeTrackPath.getCurrentY());
				break;
			case 5:
				// Keeps the centre fixed: with a centre x of 100 and a width of 80, x becomes 60.
				viewport.reset(startPoint.x - sizeTrackPath.getCurrentX() / 2, startPoint.y
					- sizeTrackPath.getCurrentY() / 2);
				viewport.setOffset(endPoint.x - sizeTrackPath.getCurrentX() / 2, endPoint.y
					- sizeTrackPath.getCurrentY() / 2);
				break;
		}
		return done;
	}

	// ------------------------------------------------------------------
	// Track (movement) commands
	// ------------------------------------------------------------------

	public Node createTrackCommand(int startX, int startY, int endX, int endY, boolean animate)
	{
		Node cmd = new Node(612);
		cmd.values = new int[5];
		// values[0..1] are the offset target, [2..3] the speed given to both paths and [4] the
		// animate flag.
		cmd.values[0] = startX + baseX;
		cmd.values[1] = startY + baseY;
		cmd.values[2] = endX;
		cmd.values[3] = endY;
		cmd.values[4] = toInt(animate);
		return cmd;
	}

	/**
	 * values[0..1] feed offsetTrackPath as given. Converted to world coordinates, they also feed the
	 * position track.
	 */
	private void beginTrack(Node event)
	{
		int ox, oy;

		ox = viewport.getOffsetX();
		oy = viewport.getOffsetY();

		offsetTrackPath.setSpeed(event.values[2], event.values[3]);
		offsetTrackPath.startPath(ox, oy, event.values[0], event.values[1]);

		if (isNonZero(event.values[4]))
		{
			moveTrackPath.setSpeed(event.values[2], event.values[3]);
			ox = viewport.getX();
			oy = viewport.getY();
			int tx = viewport.toWorldX(event.values[0]);
			int ty = viewport.toWorldY(event.values[1]);
			moveTrackPath.startPath(ox, oy, tx, ty);
		}
	}

	private boolean updateTrack(Node event)
	{
		boolean done;

		// Completion follows offsetTrackPath only; moveTrackPath is advanced alongside, but its
		// own result is not checked.
		done = offsetTrackPath.advance();
		int dx = offsetTrackPath.getCurrentX();
		int dy = offsetTrackPath.getCurrentY();

		viewport.setOffset(dx, dy);

		if (isNonZero(event.values[4]))
		{
			moveTrackPath.advance();
			int moveX = moveTrackPath.getCurrentX();
			int moveY = moveTrackPath.getCurrentY();
			viewport.reset(moveX, moveY);
		}
		return done;
	}

	// ------------------------------------------------------------------
	// Start-track command
	// ------------------------------------------------------------------

	public Node createStartTrackCommand(int maxW, int maxH, int startX, int startY)
	{
		Node cmd = new Node(603);
		cmd.values = new int[4];
		// startTrack reads values[0..1] as the target position and values[2..3] as the speed.
		cmd.values[0] = maxW;
		cmd.values[1] = maxH;
		cmd.values[2] = startX;
		cmd.values[3] = startY;
		return cmd;
	}

	private void startTrack(Node event)
	{
		moveTrackPath.setSpeed(event.values[2], event.values[3]);
		// The path starts from the viewport's current position, so the same command covers
		// different distances depending on where the camera is.
		moveTrackPath.startPath(viewport.getX(), viewport.getY(), event.values[0], event.values[1]);
	}

	private boolean updateStartTrack(Node event)
	{
		boolean done;
		done = moveTrackPath.advance();
		viewport.reset(moveTrackPath.getCurrentX(), moveTrackPath.getCurrentY());
		return done;
	}

	// ------------------------------------------------------------------
	// Background colour command
	// ------------------------------------------------------------------

	private void setBackgroundColor(Node event)
	{
		backgroundColor = event.values[0];
	}

	private void setGradient(Node event)
	{
		// Non-zero gives a gauge as long as the screen width, drawn with drawVertical; zero gives
		// one as long as the height, drawn with drawHorizontal.
		gradientByColumn = isNonZero(event.values[0]);
		if (gradientByColumn)
		{
			gradient = new Gauge(DisplayMode.screenWidth, true);
		}
		else
		{
			gradient = new Gauge(DisplayMode.screenHeight, true);
		}
		gradient.setColors(event.values[1], event.values[2]);
	}

	private void setSpriteTrack(Node event)
	{
		// Needs an earlier 601 command; values[0] is the slot and values[1..2] the point.
		tracks[event.values[0]].moveTo(event.values[1], event.values[2]);
	}

	private boolean isNonZero(int value)
	{
		return value != 0;
	}

	private int toInt(boolean b)
	{
		return b ? 1 : 0;
	}

	// ------------------------------------------------------------------
	// Sprite fade command
	// ------------------------------------------------------------------

	public Node createSpriteFadeCommand(int index, boolean fadeIn, boolean animated)
	{
		Node cmd = new Node(606);
		cmd.values = new int[3];
		cmd.values[0] = index;
		cmd.values[1] = toInt(fadeIn);
		// Without touch input the animated flag is stored as 0, so the fade completes on its first
		// poll.
		if (DisplayMode.touchEnabled)
		{
			cmd.values[2] = toInt(animated);
		}
		else
		{
			cmd.values[2] = toInt(false);
		}
		return cmd;
	}

	private void startSpriteFade(Node event)
	{
		fading = true;
		fadeIn = isNonZero(event.values[1]);

		// A fade-in activates the sprite at once and the panel level steps down from 100; a
		// fade-out keeps the sprite active until the end while the level steps up from 0.
		if (fadeIn)
		{
			spriteActive[event.values[0]] = fadeIn;
			fadeLevel = 100;
		}
		else
		{
			fadeLevel = 0;
		}
		fadeEnabled = isNonZero(event.values[2]);
	}

	/**
	 * Steps of 10 per tick: a full fade takes 10 checks. When it finishes, the sprite's active
	 * flag is set to fadeIn and the panel stops drawing.
	 */
	private boolean updateSpriteFade(Node event)
	{
		boolean done = false;

		if (fadeEnabled)
		{
			if (fadeIn)
			{
				// A fade-in goes 100, 90, ... and reaches 0 on the tenth poll.
				fadeLevel -= 10;
				if (fadeLevel <= 0)
				{
					fadeLevel = 0;
					done = true;
				}
			}
			else
			{
				fadeLevel += 10;
				if (fadeLevel >= 100)
				{
					fadeLevel = 100;
					done = true;
				}
			}
		}
		else
		{
			// With animation off, the first poll finishes the fade.
			done = true;
		}
		if (done)
		{
			spriteActive[event.values[0]] = fadeIn;
			fading = false;
		}

		return done;
	}

	// ------------------------------------------------------------------
	// Delay command
	// ------------------------------------------------------------------

	public Node createDelayCommand(int duration)
	{
		Node cmd = new Node(607);
		cmd.values = new int[1];
		cmd.values[0] = duration;
		return cmd;
	}

	private void setDelay(Node event)
	{
		pauseTicks = event.values[0];
	}

	private boolean updateDelay(Node event)
	{
		// A duration of 3 finishes on the third poll (2, 1, 0); 0 or a negative duration finishes
		// on the first.
		pauseTicks--;
		if (pauseTicks <= 0)
		{
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------
	// Shake command
	// ------------------------------------------------------------------

	private void startShake(Node event)
	{
		shaker.setViewport(viewport);
		// Strength comes from values[0]; the shake then runs through shaker.step in update.
		shaker.setStrength(event.values[0]);
		shaker.start();
	}

	// ------------------------------------------------------------------
	// Sprite-update command
	// ------------------------------------------------------------------

	private void updateSprite(Node event)
	{
		// values[0] is the sprite slot and values[1] the frame index to show.
		sprites[event.values[0]].setCurrentIndex(event.values[1]);
	}

	// ------------------------------------------------------------------
	// Rendering
	// ------------------------------------------------------------------

	public void draw(Graphics g)
	{
		Rect view;

		// The background goes first. Gradient, sprites and fade panel are clipped to the viewport
		// bounds. The clip is reset before the pages apply their own.
		GraphicsUtil.fillScreen(g, backgroundColor);
		GraphicsUtil.saveClip(g);
		view = viewport.getBounds();
		GraphicsUtil.clipToRect(g, view);
		paintGradient(g);
		paintSprites(g);
		paintPanel(g, view);
		GraphicsUtil.restoreClip(g);

		paintPages(g);
	}

	private void paintGradient(Graphics g)
	{
		if (gradient == null)
		{
			return;
		}
		if (gradientByColumn)
		{
			gradient.drawVertical(g, 0, 0, DisplayMode.screenHeight, false);
		}
		else
		{
			gradient.drawHorizontal(g, 0, 0, DisplayMode.screenWidth, false);
		}
	}

	/**
	 * draw passes the viewport bounds here.
	 */
	private void paintPanel(Graphics g, Rect bounds)
	{
		if (fading)
		{
			Ui.drawRect(g, bounds, 0, fadeLevel, true);
		}
	}

	private void paintSprites(Graphics g)
	{
		if (sprites == null)
		{
			return;
		}

		Sprite spr;
		int i, total;

		for (i = 0, total = sprites.length; i < total; i++)
		{
			if (!spriteActive[i])
			{
				continue;
			}
			spr = sprites[i];
			// Sprite positions are world coordinates and are converted through the viewport.
			spr.paintAt(g, viewport.toScreenX(spr.getX()), viewport.toScreenY(spr.getY()));
		}
	}

	public Node createExitCommand(int chapter, int stage)
	{
		Node cmd = new Node(620);
		cmd.values = new int[2];
		cmd.values[0] = chapter;
		cmd.values[1] = stage;
		return cmd;
	}

	public void exitLevel(Node event)
	{
		unloadSprites();
		// With dialog dropped, loadText returns at once until load runs again.
		dialog=null;
		GameFlow.getInstance().startStage(event.values[0], event.values[1]);
	}

	public Node createLoadTextCommand(int textId)
	{
		Node cmd = new Node(613);
		cmd.values = new int[1];
		cmd.values[0] = textId;
		return cmd;
	}

	/**
	 * One dialogue page per row: the font line height plus 2 pixels.
	 */
	private static final int rowHeight = GraphicsUtil.lineHeight + 2;

	private void initPanel()
	{
		if (DisplayMode.resolutionIndex == 12)
		{
			// At resolution index 12 the panel is 50 high, otherwise 110; both are inset 10 pixels
			// from each side.
			textBox.set(10, 180, DisplayMode.screenWidth - 20, 50);
		}
		else
		{
			textBox.set(10, 200, DisplayMode.screenWidth - 20, 110);
		}
	}

	public void loadText(Node event)
	{
		if (dialog == null)
		{
			return;
		}
		// values[0] is the text id; an id with no lines clears any pages shown and stops.
		if (dialog.getSelector().linesOf(event.values[0]) == null)
		{
			pageViews = null;
			pageTexts = null;
			return;
		}
		String[] pages = TextWrapper.wrapMarkup(dialog.getSelector().lineAt(event.values[0], 0), textBox.width, GraphicsUtil.font, 0, Ui.uiContext);
		int len = pages.length;
		pageViews = new TextRenderer[len];
		pageTexts = new TextLayout[len];
		byte[] gaps = { -1, -2 };

		for (int i = 0; i < len; i++)
		{
			pageTexts[i] = Ui.textWrapper.wrap(pages[i], textBox.width);
			pageViews[i] = new TextRenderer();
			pageViews[i].setCharGaps(gaps);
		}
		// Only page 0 gets a layout now; updatePages gives each later page its layout when the one
		// before finishes, and paintPages skips pages that have none.
		pageViews[0].setLayout(pageTexts[0]);
		pageIndex = 0;
		scrollPixels = 0;
	}

	public void updatePages()
	{
		if (pageViews == null)
		{
			return;
		}
		if (pageIndex >= pageViews.length)
		{
			// After the last page finishes, pageIndex equals the length and nothing more changes.
			return;
		}
		if (pageViews[pageIndex].isFinished())
		{
			pageIndex++;
			if (pageIndex < pageViews.length)
			{
				// Scrolls one row once the next row's bottom would pass the panel height: with a
				// row height of 14 and a panel 50 high, moving to page 3 gives 56 - 0 > 50, so
				// scrollPixels becomes 14.
				if ((pageIndex + 1) * rowHeight - scrollPixels > textBox.height)
				{
					scrollPixels += rowHeight;
				}
				pageViews[pageIndex].setLayout(pageTexts[pageIndex]);
				// The new page starts in the colour the previous one ended with, so a colour set
				// by markup carries over.
				pageViews[pageIndex].setColor(pageViews[pageIndex - 1].getColor());
			}
		}
	}

	public void paintPages(Graphics g)
	{
		if (pageViews == null)
		{
			return;
		}
		GraphicsUtil.saveClip(g);
		GraphicsUtil.clipToRect(g, textBox);
		// Rows start scrollPixels above the panel top, and the clip hides what moves above it.
		int y = textBox.y - scrollPixels;
		int x = textBox.x;

		for (int i = 0; i < pageViews.length; i++)
		{
			if (pageViews[i].getLayout() != null)
			{
				pageViews[i].draw(g, x, y, Graphics.LEFT | Graphics.TOP);
			}
			y += rowHeight;
		}
		GraphicsUtil.restoreClip(g);
	}
}
