package game;

import app.input.KeyMap;
import app.sprite.DisplayMode;
import app.sprite.GameCanvas;
import app.sprite.GameUtils;
import app.sprite.MediaResource;
import app.sprite.Rect;
import app.sprite.ResourceLoader;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;
import app.text.Paginator;
import app.text.TextLayout;
import app.text.TextRenderer;
import app.text.TextWrapper;

import game.data.EventData;
import game.widget.PathTracker;
import game.widget.TableGrid;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows pages of text in one of three display modes, with an optional sprite beside the text
 */
public class SpriteMenu {
/*
* Constants
*/
	private static final int NO_ID = "no".hashCode();
/*
* Static variables
*/
/*
* Non-static variables
*/
	private Paginator selector;//Handles paginating lines/maintaining correct pages
	/**
	 * Maps a text id, the first short of each page record, to its PageInfo. A repeated text id
	 * replaces the earlier entry.
	 */
	private Hashtable pageInfos;
// ---------------------------------------------
// Sprite variables
// ---------------------------------------------

	private Sprite currentSprite;
	/**
	 * Sprites are keyed by the EventData label, and page definitions by page id. pageIds holds the
	 * distinct page ids in the order buildPageList collected them.
	 */
	private Hashtable sprites;
	private Hashtable pageDefs;
	private Vector pageIds;

	private int spriteX , spriteY ;

	private PageInfo currentPage;
	/**
	 * This is static, so every SpriteMenu shares the alignment of the last page shown with a
	 * sprite.
	 */
	private static int alignment = 0;
// ---------------------------------------------
// Mode and icon settings
// ---------------------------------------------
	private byte mode;//1 = sliding panel, 2 = full page, anything else = input panel
	private boolean showFirstIcon;
	private byte firstIconKind;
	private short firstIconId;
	private boolean showSecondIcon;
	private byte secondIconKind;
	private short secondIconId;
// ---------------------------------------------
// Rest of the variables
// ---------------------------------------------
	private byte state = 0;
	private byte timer;
	private Rect panelBox;//The full panel spot
	private Rect textBox;//The inner text area
	private TextRenderer painter;
	private TextWrapper textWrapper;
	private PathTracker slideTracker = new PathTracker();
// ---------------------------------------------
// Panel graphics
// ---------------------------------------------
	private TableGrid menuPanel;
	private Sprite counter;
	private Image leftImage;
	private Image midImage;
	private Image rightImage;
/*
* Load/Unload
*/
	public void loadSprites() {
		// Load graphics from /r12
		ImageCache.loadPrimary("/r12", (byte) 14, new short[] {10, 11, 12, 13, 14}, (byte) 1);
		// Ids 13 and 14 load both as .png and as .sprite, because getSprite returns null unless
		// the image and the frames share a key.
		ImageCache.loadPrimary("/r12", (byte) 14, new short[] {13, 14}, (byte) 2);

		// This needs both loads above, or getSprite gives null for id 14.
		menuPanel = TableGrid.createFixed(ImageCache.getSprite((byte) 14, 14), DisplayMode.screenWidth, 100, 15, 20, 5, 5);

		leftImage = ImageCache.getImage((byte) 14, 10);
		rightImage = ImageCache.getImage((byte) 14, 11);
		midImage = ImageCache.getImage((byte) 14, 12);
		counter = ImageCache.getSprite((byte) 14, 13);
		sprites = new Hashtable();

		ResourceLoader _loader = new ResourceLoader("/r20", false);

		MediaResource[] _tempResource;
		MediaResource[] _data = null;
		Image _img;
		SpriteLoader _spr;
		Sprite _sprt;

		// Build page list first
		buildPageList();

		// buildPageList reads pageInfos, so loadPages must run first. With no pages loaded, no
		// sprites are made.
		String[] _files;
		// pageIds and pageDefs hold the same distinct ids, so their sizes match.
		for (int i = 0; i < pageDefs.size(); i++) {
			Integer _id = (Integer) pageIds.elementAt(i);
			EventData _info = (EventData) pageDefs.get(_id);
			// Each page id needs <label>.png and <label>.sprite in /r20. The results come back in
			// this order, image first.
			_files = new String[] {_info.label + ".png", _info.label + ".sprite"};
			_tempResource = _loader.loadAll(_files);
			_img = _tempResource[0].createImage();
			_spr = new SpriteLoader(_tempResource[1]);
			_sprt = new Sprite(_img, _spr);
			sprites.put(_info.label, _sprt);

		}//Of for loop

		_tempResource = null; 
	}//End loadSprites
// --------------------------------------
// Graphics
// --------------------------------------
	public void release() {
		// This also drops the Paginator and page table, which only the constructor creates.
		selector = null;
		pageInfos = null; 
		menuPanel = null;
		
		leftImage = null;
		midImage = null;
		rightImage = null;
		counter = null; 
		currentSprite = null; 
		sprites = null; 
		pageDefs = null;
		pageIds = null; 
		
	}//Of releaseResources 
/*
* Constructor and the like
*/
	public SpriteMenu() {
		this.selector = new Paginator();
		this.pageInfos = new Hashtable();
	}//End constructor
	/**
	 * File layout: a short page count, then per page a short text id, a UTF sprite label, a short
	 * line count, an int page id, a UTF alignment, a boolean animate flag and that many UTF lines.
	 */
	public void loadPages(String _mapPath, String _fileName) {
		try {
			ResourceLoader _loader = new ResourceLoader(_mapPath, false);
			MediaResource _mediaResource = _loader.load(_fileName);
			DataInputStream _input = new DataInputStream(new ByteArrayInputStream(_mediaResource.getData()));

			int _j;
			short _textId, _pageCount;
			String[] _content;
			short _lineCount;
			String _label;
			int _pageId;
			int _alignment;
			boolean _animate;

			//Start reading page strings
			_pageCount = _input.readShort();
			for (int i = 0; i < _pageCount; i++) {
				_textId = _input.readShort();
				_label = _input.readUTF();
				_lineCount = _input.readShort();
				_pageId = _input.readInt();
				_alignment = parseAlignment(_input.readUTF());
				_animate = _input.readBoolean();

				//Scroll through the the strings and set them
				_content = new String[_lineCount];
				for (_j = 0; _j < _lineCount; _j++) {
					_content[_j] = _input.readUTF();
				}//Of for loop for setting the strings

				// Lines are stored under the text id, which play later passes to
				// selector.layout.
				selector.setLines(_textId, _content);

				//Do the add page
				addPage(_textId, _pageId, _alignment, _animate, _label);
			}//Of for loop for pages

			//Cleanup
			_mediaResource = null;
			_input.close();
			_input = null;
			_loader = null;
		} catch (IOException iOEx) {
			// A read error ends the loop. Pages added before it stay registered.
			GameUtils.logException(iOEx);
		}//Of try/catch for creating 
	}//End loadPages
	/**
	 * The check is case-sensitive: only "left" gives 1, and any other text gives 3. play
	 * treats 1 and 2 as left, 3 and 4 as right.
	 */
	private int parseAlignment(String _alignment) {
		if (_alignment.equals("left"))
			return 1;
		else
			return 3;
	}//Of private int

	/**
	 * Pages whose page id is NO_ID have no sprite and are skipped. Hashtable enumeration order is
	 * unspecified, so pageIds does not follow the file order.
	 */
	private void buildPageList() {
		pageDefs = new Hashtable();
		pageIds = new Vector();
		//Scroll through the page infos and collect the unique page ids
		Enumeration _enum = pageInfos.elements();
		PageInfo _info;
		while (_enum.hasMoreElements()) {
			_info = ((PageInfo) _enum.nextElement());
			if (_info.pageId != NO_ID)
				GameUtils.addUnique(pageIds, _info.pageId);
		}//Of while loop

		//Grab the spawn data in order
		Integer _id;
		int _pageId;
		EventData _pageInfo;//Holds the spawn data
		for (int i = 0; i < pageIds.size(); i++) {
			_id = (Integer) pageIds.elementAt(i);
			_pageId = _id.intValue();
			// Hashtable rejects null values, so the put below throws if findSpawn returns null for
			// an id.
			_pageInfo = GameData.getInstance().findSpawn(_pageId);
			pageDefs.put(_id, _pageInfo);
		}//End for loop
	}//End buildPageList

	public void setPainter(TextRenderer painter) {
		this.painter = painter;
	}//End setPainter

	public void setTextWrapper(TextWrapper textWrapper) {
		this.textWrapper = textWrapper;
	}//End setTextWrapper
	/**
	 * Only modes 1 and 3 count, and state is not checked.
	 */
	public boolean isBlocking() {
		return mode == 1 || mode == 3 ? true : false;
	}//End isShowing
	/**
	 * textId is the key used in loadPages. setPainter, setTextWrapper, loadPages and
	 * loadSprites must come first.
	 */
	public boolean play(int textId, byte mode) {
		PageInfo info = findPage(textId);

		// State is cleared before the lookup, so an unknown id still stops the running page and
		// returns false.
		state = 0;

		if (info == null)
			return false;

		this.currentPage = info;

		this.mode = mode;

		this.panelBox = new Rect();
		this.textBox = new Rect();

		// The slide panel has an 8 px margin per side and a 6 px text inset. On a 240 px screen
		// that gives a 224x100 panel and a 212x88 text area.
		if (mode == 1) {
			panelBox.x = 8;
			panelBox.y = Ui.getInstance().getCenteredY(100) - 16;
			panelBox.width = DisplayMode.screenWidth - panelBox.x * 2;
			panelBox.height = 100;

			textBox.x = 6;
			textBox.y = 6;
			textBox.width = panelBox.width - textBox.x * 2;
			textBox.height = panelBox.height - textBox.y * 2;
		} else {
			// Other modes place the grid 130 px above the bottom edge and use its last cell as the
			// text area.
			menuPanel.setPosition(0, DisplayMode.screenHeight - 100 - 30);
			textBox = menuPanel.getContentBounds();
		}//Of if
		this.slideTracker.setStartX(this.panelBox.x);
		this.slideTracker.setStartY(this.panelBox.y);
		final int ui_panel_padding = 5;
		final int sprite_size = 4;
		final int sprite_half_size = 40;
		int _pageId = info.pageId;
		if (_pageId != NO_ID) {
			EventData _pageInfo = (EventData) pageDefs.get(new Integer(_pageId));
			currentSprite = (Sprite) sprites.get(_pageInfo.label);

			//Setup the action/animation start
			currentSprite.setCurrentIndex(_pageInfo.amount);
			alignment = info.alignmentValue;
			// The sprite's y comes from the grid height in every mode, slide mode included.
			spriteY = DisplayMode.screenHeight - menuPanel.getBounds().height - 20;
			// Left gives 5 + 5 + 40 = 50, and right gives screenWidth - 50, which is 190 on a 240
			// px screen. Other values keep the previous spriteX.
			switch (alignment) {
				case 1:
				case 2:
					spriteX = 5 + ui_panel_padding + sprite_half_size;
					break;
				case 3:
				case 4:
					spriteX = DisplayMode.screenWidth - ui_panel_padding - sprite_half_size - 5;
					break;
			}//Of switch for setting the sprite x/y positions
		}//Of if we're not showing the nothing sprite

		this.initPainter(mode);

		//Configure the selector
		selector.configure(textWrapper, textBox.width, textBox.height);

		// Size is configured before layout so lines wrap to the text area. enterMode comes last,
		// after the layout exists.
		selector.layout(textId);
		//Begin the show
		this.enterMode();

		return true;
	}//Of showPage

	public Paginator getSelector() {
		return selector;
	}//Of getSelector
	public void initPainter(byte mode) {
		if (mode == 1) {
			painter.setColor(0x13d858);
		} else {
			painter.setColor(0x13d858);
		}//Of if
		painter.setEffectColor(0x393939);
		painter.setCursorColor(0x808080);
		painter.setEffectMode(0);
	}//End initPainter
	private void applySelection() {
		// Set the painter
		TextLayout layout = selector.current();
		painter.setLayout(layout);
	}//Of applySelection
/*
 * Modes
 */
 	public boolean isActive(){
 		return state != 0 ? true : false;
 	}//Of isActive
	private void enterMode() {
		if (mode == 1)
			beginSlide();
		else if (mode == 2)
			resetToStart();
		else
			setStateOne();
	}//Of enterMode
	private void startMode() {
		if (mode == 1)
			beginFinish();
		else
			enterWaitState();
	}//Of startMode
	/**
	 * This is ignored when idle or already at state 4, so the exit cannot restart. Mode 1 slides
	 * out. Other modes go to state 4, and the next update resets.
	 */
	public void advance() {
		if (!this.isActive())
			return;

		if (state != 4) {
			startMode();
		}//Of if
	}//Of advance()
	public void reset() {
		selector.clear();
		this.state = 0;
	}//Of reset
/*
* Update
*/
	public void update() {
		if (!isActive())
			return;

		if (mode == 1) {
			stepState();
		} else if (mode == 2) {
			stepPage();
		} else {
			updateInput();
		}//Of if
	}//End of update
/*
* Paint
*/
	public void draw(Graphics g) {
		if (!this.isActive())
			return;
		if (mode == 1) {
			paintPage(g);
		} else if (mode == 2) {
			paintFullPage(g);
		} else {
			paintInputPanel(g);
			MainScreen.getInstance().drawSoftKey(g, (byte) 1, (byte) 3);
			MainScreen.getInstance().drawSoftKey(g, (byte) 2, (byte) 4);
		}//Of if
	}//End of paint
	public void setFirstIcon(boolean showIcon, byte kind, short flagIndex) {
		this.showFirstIcon = showIcon;
		this.firstIconKind = kind;
		this.firstIconId = flagIndex;
	}//End setFirstIcon
	public void setSecondIcon(boolean showIcon, byte kind, short flagIndex) {
		this.showSecondIcon = showIcon;
		this.secondIconKind = kind;
		this.secondIconId = flagIndex;
	}//End setSecondIcon
/*
 * Sliding slideshow
 */
	private void stepState() {
		// 1 slides in, 2 shows the text and polls keys, and 4 slides out. State 3 does nothing
		// here.
		switch (state) {
			case 1:
				slideIn();
				break; //slide in
			case 2:
				pollKeys();
				break;
			case 4:
				completeHide();
				break; //push out
		}//Of switch
	}//Of stepState
	private void paintPage(Graphics g) {
		int _y, _x;

		// Only x follows the slide. Anchor 20 is TOP|LEFT (16 + 4).
		_x = this.slideTracker.getPosX();
		_y = this.slideTracker.getStartY();
		Ui.getInstance().drawFrame(g, _x, _y, this.panelBox.width, this.panelBox.height);
		// Text is drawn only once the panel has come to rest.
		if (this.state == 2) {
			_x += this.textBox.x;
			_y += this.textBox.y;
			this.painter.draw(g, _x, _y, 20);
		}

		//Draw the panel frames
		if (showFirstIcon)
			MainScreen.getInstance().drawSoftKey(g, (byte) 1, this.firstIconKind);
		if (showSecondIcon)
			MainScreen.getInstance().drawSoftKey(g, (byte) 2, this.secondIconKind);//Of if the second icon is showing
	}//Of paintPage()
	private void beginSlide() {
		slideTracker.jumpUp(DisplayMode.screenWidth);
		state = 1;
	}//End beginSlide
	private void slideIn() {
		slideTracker.advance(true, (byte) 1);
		if (slideTracker.getDirection() == 1)
			finishSlide();
	}//End slideIn
	private void finishSlide() {
		// The snap to panelBox.x makes the resting position independent of where the slide
		// stopped.
		slideTracker.moveX(panelBox.x);
		applySelection();
		state = 2;
	}//End finishSlide
	/**
	 * Back is checked before select. Neither key changes state.
	 */
	private void pollKeys() {
		if (MainScreen.isBackPressed()) {
			GameCanvas.keys.clearKeys(KeyMap.fireKeys);
			//See if we're showing the first icon
			if (showFirstIcon)
				MainScreen.getInstance().getButton(this.firstIconKind).showItem(10);
		} else if (MainScreen.isSelectPressed()) {
			GameCanvas.keys.clearKeys(KeyMap.gameBCKeys);
			if (showSecondIcon)
				MainScreen.getInstance().getButton(this.secondIconKind).showItem(11);
		}//Of if
	}//Of pollKeys
	/**
	 * This ends the page at once and skips the slide-out.
	 */
	public void goBackFirst() {
		reset();
		LevelData.getInstance().hasFlag(this.firstIconId);
	}//End goBackFirst
	public void goBackSecond() {
		reset();
		LevelData.getInstance().hasFlag(this.secondIconId);
	}//End goBackSecond
	private void beginFinish() {
		slideTracker.jumpDown(this.textBox.width);
		state = 4;
	}//End beginFinish
	private void completeHide() {
		slideTracker.advance(true, (byte) 0);
		if (slideTracker.getDirection() == 0) {
			reset();
		}//Of if finished
	}//End completeHide
/*
 * Full Page version
 */
	private void stepPage() {
		// 1 applies the layout, 2 waits until the text is fully drawn, 3 counts down, and 4
		// resets.
		switch (state) {
			case 1:
				beginPhaseTwo();
				break;
			case 2:
				waitScroll();
				break;
			case 3:
				tickTimer();
				break;
			case 4:
				stopPaging();
				break;
		}//Of switch
	}//Of stepPage
	private void paintFullPage(Graphics g) {
		menuPanel.drawGrid(g);
		//Draw the inner box
		Rect layoutRect = menuPanel.getInnerBounds();
		Ui.drawFilled(g, layoutRect.x, layoutRect.y, layoutRect.width, layoutRect.height, 0, 60, true);
		// The grid and inner box draw in every active state. The sprite and text draw only in
		// states 2 and 3.
		if (state == 2 || state == 3) {
			if (currentPage.pageId != NO_ID) {
				// Animated pages force frame value 2 before each paint. nextFrame here ties
				// animation speed to the paint rate.
				if (currentPage.animated)
					currentSprite.setFrameValue(2);
				currentSprite.paintAt(g, spriteX, spriteY);
				currentSprite.nextFrame();
			}//Of if

			//Draw the text
			layoutRect = menuPanel.getContentBounds();
			painter.draw(g, layoutRect.x, layoutRect.y, 20);
		}//Of if
	}//Of paintFullPage

	private void resetToStart() {
		state = 1;
	}//End resetToStart
	private void beginPhaseTwo() {
		beginHold();
	}//End beginPhaseTwo
	private void beginHold() {
		applySelection();
		state = 2;
	}//End beginHold
	private void startTimer() {
		// The page holds for ten updates after its text finishes.
		timer = 10;
		state = 3;
	}//End startTimer
	private void tickTimer() {
		--timer;
		if (timer <= 0) {
			// With no further page, state goes to 4 and the menu closes on the next update.
			if (selector.hasNext()) {
				//Go on to the next
				selector.advance();

				//Lay out the next
				applySelection();

				//Start holding
				beginHold();
			} else
				enterWaitState();
		}//Of if
	}//End tickTimer
	private void waitScroll() {
		if (painter.isFinished())
			startTimer();
	}//End waitScroll
	private void enterWaitState() {
		state = 4;
	}//Of enterWaitState()
	private void stopPaging() {
		reset();
	}//End stopPaging
/*
* Input panel
*/
	private void updateInput() {
		// Keys are polled on every update, before the state step, even in state 1.
		checkInput();
		switch (state) {
			case 1:
				beginCursorMove();
				break; //First update
			case 2:
				checkInput();
				break;
			case 4:
				resetAndWait();
				break;
		}//Of switch
	}//Of updateInput()
	private void resetAndWait() {
		reset();
	}//End resetAndWait
	/**
	 * Back confirms. Select closes at once without passing through state 4.
	 */
	private void checkInput() {
		if (MainScreen.isBackPressed()) {
			handleConfirm();
		} else if (MainScreen.isSelectPressed()) {
			reset();
		}//Of if
		//Clear out the keypad
		GameCanvas.keys.reset();
	}//Of checkInput()
	private void beginCursorMove() {
		beginHoldState();
	}//End beginCursorMove
	private void setStateOne() {
		state = 1;
	}//End setStateOne
	private void beginHoldState() {
		applySelection();
		state = 2;
	}//End beginHoldState()
	/**
	 * The first press reveals the rest of the page, and the next press moves on. On the last page
	 * it calls advance, which leads to state 4.
	 */
	public void handleConfirm() {
		//See if we're at the end of the line or not yet
		GameCanvas.keys.clearKeys(KeyMap.fireKeys);
		if (painter.isFinished()) {
			if (selector.hasNext()) {
				selector.advance();
				//Apply the next selection
				applySelection();
			} else
				advance();
		} else {
			painter.revealAll();
		}//Of if we have more to show
	}//End handleConfirm

	private void paintInputPanel(Graphics g) {
		// The sprite is drawn before the inner fill, so the fill covers any part of it inside the
		// box.
		if (state == 2 || state == 3) {
			if (currentPage.pageId != NO_ID) {
				if (currentPage.animated)
					currentSprite.setFrameValue(2);
				currentSprite.paintAt(g, spriteX, spriteY);
				currentSprite.nextFrame();
			}//Of if

			//Fill the inner box
			Rect bounds = menuPanel.getInnerBounds();
			g.setColor(0x7201f);
			bounds.fill(g);

			//Draw the table grid's bounds
			menuPanel.drawGrid(g);

			//Draw the text
			Rect textBounds = menuPanel.getContentBounds();
			painter.draw(g, textBounds.x, textBounds.y, 20);

			//Draw the graphics for the text
			paintDecor(g, bounds.x + 2, bounds.y + bounds.height - 3);
		}//Of if
	}//End paintInputPanel

	/**
	 * Anchor 36 is BOTTOM|LEFT (32 + 4). Images run left to right with 1 px gaps, and the counter
	 * gets 18 px. The right image is raised by the inner height minus 12.
	 */
	private void paintDecor(Graphics g, int x, int y) {
		int _x = x;
		g.drawImage(leftImage, _x, y, 36);
		_x += leftImage.getWidth() + 1;
		g.drawImage(midImage, _x, y, 36);
		_x += midImage.getWidth() + 1;
		counter.paintAt(g, _x, y);
		counter.nextFrame();
		_x += 18;
		//Draw the right side
		g.drawImage(rightImage, _x, y - menuPanel.getInnerBounds().height + 12, 36);
	}//End paintDecor
	/**
	 * The first argument is the table key. The second becomes pageId, and NO_ID means no sprite.
	 */
	private void addPage(int textId, int pageId, int side, boolean animate, String spriteLabel) {
		Integer _key = new Integer(textId);

		PageInfo _info = new PageInfo();
		_info.pageId = pageId;
		_info.alignmentValue = side;
		_info.label = spriteLabel;
		_info.animated = animate;

		pageInfos.put(_key, _info);
	}//End addPage
	private PageInfo findPage(int textId) {
		Integer _key = new Integer(textId);

		return (PageInfo) pageInfos.get(_key);
	}//End findPage

	/**
	 * The hero's markers follow the page icons: the first icon is shown above it, the second below.
	 */
	public byte getMode() {
		return mode;
	}//End getMode
	public boolean hasUpperMarker() {
		return showFirstIcon;
	}//End hasUpperMarker
	public boolean hasLowerMarker() {
		return showSecondIcon;
	}//End hasLowerMarker

	private class PageInfo {
		private int pageId;
		private int alignmentValue;
		private boolean animated;
		private String label;
	}//End of local class
}//End of class
