/*
 * Runs the game's whole screen flow as a byte state machine on one canvas. setState runs each
 * state's entry work once. Every frame, draw first runs the CommandQueue, then updateByState and
 * drawByState, drawing either straight to the screen or into an offscreen image when fullScreen is
 * set. Loading is spread over many frames in steps of 5, and states 41 to 56 are slides that move
 * two screens through the shared sceneRoll and a gradient strip before switching state. Soft-key
 * presses go to Tooltip.showItem with the CommandQueue as listener, which acts on the public
 * methods here. Static helpers pair PathTracker objects with pending Node commands.
 */
package game;

import app.input.CanvasKeyMap;
import app.input.KeyMap;
import app.sprite.DisplayMode;
import app.sprite.Gauge;
import app.sprite.GameCanvas;
import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.MediaResource;
import app.sprite.Rect;
import app.sprite.ResourceLoader;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;
import app.sprite.TileSet;
import game.actor.BattleScene;
import game.scene.Checkpoint;
import game.widget.CircularIndex;
import game.widget.IntroScene;
import game.widget.ListLayout;
import game.widget.LogoScreen;
import game.widget.Node;
import game.widget.PathTracker;
import game.widget.PromptScreen;
import game.widget.Tooltip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores itself in the static instance, which the static isBackPressed and
 * isSelectPressed read through getInstance, so a MainScreen must exist before either is called.
 */
public final class MainScreen extends GameCanvas {
   private static MainScreen instance;
   /**
    * The current screen id. It is written only in setState, so entry work runs whenever it
    * changes. updateByState and drawByState dispatch on it each frame.
    */
   private byte state;
   Ui ui = Ui.getInstance();
   /**
    * Set by pauseGame when music was playing and may resume. resumeMusicIfNeeded keeps retrying
    * while it is set.
    */
   private boolean needResume;
   /**
    * While true, updateByState only watches the select key and drawByState shows the pause screen.
    * resume clears it.
    */
   private boolean paused;
   private LogoScreen introScreen;
   /**
    * Half the screen height, set in initDisplay. It is the splash scene's centre line and the line
    * where the ending's credits stop rising.
    */
   private static short midY;
   private IntroScene splashScreen;
   private Sprite buttonSprite;
   private Image openSoundImage;
   private Image openSoundSelectedImage;
   private PathTracker pathTracker = new PathTracker();
   /**
    * Maps each PathTracker to the Node to run when that tracker finishes. putState adds an entry
    * and clearState runs and removes it, so each Node fires at most once. A second putState for
    * the same tracker replaces the first Node.
    */
   private static Hashtable pendingNodes = new Hashtable();
   private Rect panelRect = new Rect();
   /**
    * The single slide driver shared by every transition state. Each slide start calls setSpeed and
    * startPath on it, so only one slide can run at a time.
    */
   private PathWalker sceneRoll = new PathWalker();
   /**
    * The 500-pixel gradient band drawn between the two screens during a slide. It is rebuilt by
    * every slide start except the game-menu slides, which do not draw it.
    */
   private Gauge sceneBuffer;
   private Rect menuArea;
   private boolean vibrationOn;
   /**
    * The volume step, kept in 0..5 by setSelectedIndex, which wraps it at both ends.
    */
   private byte selectedIndex;
   private CircularIndex optionCursor;
   private ListLayout optionMenu;
   /**
    * Row ids for the options list: 0 is the vibration row and 1 is the volume row. Only the rows
    * the device supports are present.
    */
   private byte[] optionValues;
   private Gauge optionsBuffer;
   private Sprite optionSprite;
   /**
    * Static, so loadSprites does its loading at most once per run, even across MainScreen
    * instances.
    */
   private static boolean spritesLoaded = false;
   /**
    * The help page shown, from 0 to helpSections.length - 1.
    */
   private byte selectedItem;
   private Gauge helpBuffer;
   private Sprite helpPanelSprite;
   private Sprite aboutPanelSprite;
   private Gauge aboutBuffer;
   public boolean menuOpen = false;
   public boolean confirming = false;
   /**
    * Cleared by GameFlow.resetGame and by CommandQueue commands 29 and 34; nothing reads them.
    */
   public boolean dirty;
   public boolean buttonsVisible;
   public boolean timerRunning;
   private static byte[] gameMenuItems;
   private CircularIndex gameMenuCursor;
   private ListLayout gameMenu;
   public Tooltip confirmButton;
   public Tooltip backButton;
   public Tooltip nextButton;
   public Tooltip prevButton;
   public Tooltip exitButton;
   public Tooltip yesButton;
   public Tooltip noButton;
   /**
    * Loading progress from 0 to 100 in steps of 5. It is both the step id in advanceLoading and
    * the progress bar percent.
    */
   private byte loadStep;
   private boolean dataLoaded = false;
   private boolean fontsLoaded = false;
   private boolean gameLoaded = false;
   /**
    * Starts true. The logo animation (state 26) plays only on the first finished load, after which
    * this becomes false.
    */
   private boolean firstLaunch;
   /**
    * The main-menu position the cursor starts on, 0 or 1. drawLogoMenu also uses it as the item
    * id.
    */
   private int startItem;
   /**
    * 1 while the logo's opening animation plays and 2 while the menu slides in under it.
    */
   private byte logoPhase;
   /**
    * The menu's slide-in distance during the logo animation. It starts at 30 and drops 4 per frame
    * (26, 22, ... 2, -2), then clamps to 0 on the eighth frame.
    */
   private int stageCounter;
   private static byte[] mainMenuItems;
   private CircularIndex menuCursor;
   private Sprite logoSprite;
   public TileSet menuItemTiles;
   private TileSet menuReflectionTiles;
   public Sprite upArrowSprite;
   public Sprite downArrowSprite;
   public TileSet numberTiles;
   private static Image helpTitleImage;
   private static Image aboutTitleImage;
   private static Image optionsTitleImage;
   private static TileSet optionLabels;
   private static Sprite volumeSprite;
   private static Sprite vibrationSprite;
   public boolean pendingMenu;
   public boolean fromGame;
   private Image arrowImage;
   private Image arrowShadowImage;
   private Rect menuRect;
   /**
    * 1 waits for input, 2 slides the ring right and 3 slides it left. Input is read only in phase
    * 1.
    */
   private byte menuPhase;
   private int menuY;
   private int menuLeftX;
   private int menuX;
   private int menuRightX;
   /**
    * The ring's horizontal shift during a slide, added to all three item positions. It returns to
    * 0 when the slide ends.
    */
   private int menuOffset;
   public Sprite cardSprite;
   private Sprite cardItemSprite;
   /**
    * The ending sequence step: 1 scrolls the end text and 2 rises the credits line.
    */
   private byte stage;
   private short stageSpeed = 60;
   /**
    * The y of the rising credits in ending step 2. It starts at screenHeight and stops at midY.
    */
   private short stageY;
   /**
    * A full-screen rect sized at construction, used as the ending text's layout and paint area.
    */
   private Rect clipRect = new Rect(0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight);
   private static short logoY = 69;
   /**
    * The soft-key touch areas, swapped when swapSoftKeys is set. They are read only through
    * isTouched.
    */
   public static Rect leftRect;
   public static Rect rightRect;
   public static Rect fullRect;
   private CircularIndex levelList;
   private Sprite buttonSheet;
   /**
    * The offscreen frame, with bufferGraphics drawing into it. It is created only when fullScreen
    * is set.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   private PromptScreen soundPrompt;
   public PromptScreen tipsScreen;
   private Rect tipsRect;
   /**
    * The health-tips dialog step read by updateTips and drawTips. tipsFade is its fade amount in
    * phase 2.
    */
   private byte tipsPhase;
   private int tipsFade;

   public MainScreen() {
      this.firstLaunch = true;
      instance = this;
      ResourceLoader.setCacheEnabled(true);
      GraphicsUtil.setFontSize(GraphicsUtil.defaultFontSize);
      GameConstants.resetState();
      this.initTouchAreas();
      this.initDisplay();
      this.loadButtons();
      SaveManager.loadOption();
      // The starting screen depends on GameConstants.state: 0, 5 and 6 go to the splash (16), 1
      // and 7 to the sound prompt (2), and 2 to the sound setup screen (32). Any other value
      // leaves state at 0, which neither dispatcher handles. loadButtons has already run, so state
      // 2's input handler can use confirmButton and backButton.
      switch(GameConstants.state) {
      case 0:
         this.setState((byte)16);
         break;
      case 1:
      case 7:
         this.setState((byte)2);
         break;
      case 2:
         this.setState((byte)32);
         break;
      case 5:
      case 6:
         this.setState((byte)16);
         break;
      default:
         break;
      }

   }

   /**
    * layoutMode 31 forces fullScreen, and fullScreen gets the offscreen buffer that draw renders
    * through. The order matters: the flag must be set before createBuffer is chosen.
    */
   private void initDisplay() {
      if (DisplayMode.layoutMode == 31) {
         GameConstants.fullScreen = true;
      }

      if (GameConstants.fullScreen) {
         this.createBuffer();
      }

      midY = (short)DisplayMode.halfScreenHeight;
   }

   public static MainScreen getInstance() {
      return instance;
   }

   /**
    * Pausing on hide happens here only when DisplayMode.pauseOnHide is set; otherwise onPause does
    * it.
    */
   protected void hideNotify() {
      if (DisplayMode.pauseOnHide) {
         this.pauseGame();
      }

   }

   /**
    * Stops input and sound and marks the screen paused. It remembers whether music should restart,
    * and drops queued commands so none run against the paused screen. If play is running (state 8)
    * with GameFlow in state two and the in-game menu closed, it also starts the menu slide-in, so
    * the player lands in the menu after resume.
    */
   private void pauseGame() {
      keys.reset();
      if (GameConstants.musicEnabled) {
         GameFlow.stopAllSound();
         if (this.shouldResumeMusic()) {
            this.needResume = true;
         }
      }

      this.markPaused();
      CommandQueue.getInstance().clear();
      if (!this.menuOpen && this.getState() == 8 && GameFlow.getInstance().isStateTwo()) {
         this.openGameMenu();
      }

   }

   private void markPaused() {
      this.paused = true;
   }

   private void updatePaused() {
      // The select key hands item 32 to prevButton's listener, which decides what resuming means.
      if (isSelectPressed()) {
         this.prevButton.showItem(32);
      }

   }

   private void drawPauseScreen(Graphics g) {
      GraphicsUtil.clearScreen(g);
      // The text is centred on the screen with anchor 65, which is BASELINE|HCENTER in Graphics.
      // The prev soft key sits on side 2.
      GraphicsUtil.drawOutlinedString(g, "\u6682\u505c", DisplayMode.halfScreenWidth, DisplayMode.halfScreenHeight, 15790136, 8402984, 65);
      this.drawSoftKey(g, (byte)2, (byte)4);
   }

   public void resume() {
      this.paused = false;
      if (GameConstants.musicEnabled) {
         this.resumeMusicIfNeeded();
      }

   }

   private void clearInput() {
      keys.reset();
      CommandQueue.getInstance().clear();
   }

   protected void showNotify() {
      if (DisplayMode.pauseOnHide) {
         this.clearInput();
      }

   }

   /**
    * Counterpart of showNotify for when DisplayMode.pauseOnHide is off.
    */
   public void start() {
      super.start();
      if (!DisplayMode.pauseOnHide) {
         this.clearInput();
      }

   }

   /**
    * Counterpart of hideNotify for when DisplayMode.pauseOnHide is off.
    */
   public void onPause() {
      if (!DisplayMode.pauseOnHide) {
         this.pauseGame();
      }

      // The canvas drops its gameThread reference here and in onDestroy.
      this.gameThread = null;
   }

   public void onDestroy() {
      this.gameThread = null;
   }

   /**
    * needResume is cleared only when isMusicStopped reports false. While it reports true, the
    * music is replayed whenever shouldResumeMusic allows.
    */
   public void resumeMusicIfNeeded() {
      if (this.needResume) {
         if (GameFlow.isMusicStopped()) {
            if (this.shouldResumeMusic()) {
               GameFlow.replayMusic(-1);
            }
         } else {
            this.needResume = false;
         }
      }

   }

   /**
    * Music is never resumed for the track "die.mid", during the loading-type states listed in
    * isLoadingState, or while GameFlow is in state one. A null track name also blocks it.
    */
   private boolean shouldResumeMusic() {
      String musicName = GameFlow.getMusicName();
      return musicName != null && !musicName.equals("die.mid") && !this.isLoadingState() && !GameFlow.getInstance().isStateOne();
   }

   /**
    * States 1, 2, 4 and 16 are the intro, sound prompt, loading and splash screens.
    */
   private boolean isLoadingState() {
      boolean loading = false;
      switch(this.getState()) {
      case 1:
      case 2:
      case 4:
      case 16:
         loading = true;
         break;
      default:
         break;
      }

      return loading;
   }

   /**
    * The field is set before the entry work runs. States without a case here (8, 9, 10, 11, 23,
    * 27) only change the field. The slide pairs share one method and differ in colour: 43/44 and
    * 53/54 slide between help and the main menu or game menu, and 45/46 and 55/56 do the same for
    * options. 36414 is the main-menu colour and 2111576 the game-menu colour.
    */
   public void setState(byte newState) {
      this.state = newState;
      switch(this.state) {
      case 1:
         this.createIntroScreen();
         break;
      case 2:
         this.loadImages();
         break;
      case 4:
         this.resetLoadStep();
         break;
      case 5:
         this.openMenu();
         break;
      case 13:
         this.confirmExit();
         break;
      case 16:
         this.createSplashScreen();
         break;
      case 20:
         // Entering the ending wipes the stored progress and the save before the end text starts.
         GameFlow.getInstance().clearSaveState();
         SaveManager.clear();
         this.startEnding();
         break;
      case 22:
         this.createLevelList();
         break;
      case 25:
         this.initNewGameConfirm();
         break;
      case 26:
         this.startLogoAnimation();
         break;
      case 32:
         this.createSoundSetup();
         break;
      case 33:
         this.openTipsScreen();
         break;
      case 41:
         this.slideToAbout();
         break;
      case 42:
         this.slideFromAbout();
         break;
      case 43:
         this.startScroll(10350, 36414);
         break;
      case 44:
         this.startScrollAlt(10350, 36414);
         break;
      case 45:
         this.initOptions(36414, 6946816);
         break;
      case 46:
         this.initOptionsAlt(36414, 6946816);
         break;
      case 47:
         this.slideToGame();
         break;
      case 48:
         this.slideToTips();
         break;
      case 51:
         this.slideGameMenuIn();
         break;
      case 52:
         this.slideGameMenuOut();
         break;
      case 53:
         this.startScroll(10350, 2111576);
         break;
      case 54:
         this.startScrollAlt(10350, 2111576);
         break;
      case 55:
         this.initOptions(2111576, 6946816);
         break;
      case 56:
         this.initOptionsAlt(2111576, 6946816);
         break;
      case 60:
         this.showHealthTips();
         break;
      default:
         break;
      }

   }

   public byte getState() {
      return this.state;
   }

   protected void updateByState() {
      // While paused, music is not resumed and no screen logic runs.
      if (this.paused) {
         this.updatePaused();
      } else {
         if (GameConstants.musicEnabled) {
            this.resumeMusicIfNeeded();
         }

         switch(this.state) {
         case 1:
            this.updateIntroScreen();
            break;
         case 2:
            this.handleSoundPromptInput();
            break;
         case 4:
            this.advanceLoading();
            break;
         case 5:
            this.updateMenu();
            break;
         case 8:
            GameFlow.getInstance().update();
            break;
         case 9:
            this.handleOptionsInput();
            break;
         case 10:
            this.updateHelp();
            break;
         case 11:
            this.updateAbout();
            break;
         case 13:
            this.handleExitInput();
            break;
         case 16:
            this.updateSplashScreen();
            break;
         case 20:
            this.updateStage();
            break;
         case 22:
            this.updateLevelList();
            break;
         case 23:
            this.handleInfoInput();
            break;
         case 25:
            this.handleNewGameInput();
            break;
         case 26:
            this.updateLogoAnimation();
            break;
         case 27:
            this.updateNotice();
            break;
         case 32:
            this.updateSoundSetup();
            break;
         case 33:
            this.updateTipsScreen();
            break;
         // states 41-56 wait for the slide transition to finish before switching
         case 41:
            if (this.sceneRoll.advance()) {
               this.setState((byte)11);
            }
            break;
         case 42:
         case 44:
         case 46:
            if (this.sceneRoll.advance()) {
               this.setState((byte)5);
            }
            break;
         case 43:
            if (this.sceneRoll.advance()) {
               this.setState((byte)10);
            }
            break;
         case 45:
            if (this.sceneRoll.advance()) {
               this.setState((byte)9);
            }
            break;
         case 47:
            // Once the slide ends, play starts at the saved checkpoint. No setState follows here,
            // so the state stays 47 unless startStage changes it.
            if (this.sceneRoll.advance()) {
               Checkpoint checkpoint = SaveManager.getInstance().getCheckpoint();
               int chapter = checkpoint.chapter;
               int level = checkpoint.level;
               System.out.println(chapter + "****" + level);
               GameFlow.getInstance().startStage(chapter, level);
            }
            break;
         case 48:
            if (this.sceneRoll.advance()) {
               // The slide goes to the health tips (state 60). The logo and menu images are
               // released because neither the tips nor play draws the menu.
               this.setState((byte)60);
               this.releaseTitleImages();
            }
            break;
         case 51:
            if (this.sceneRoll.advance()) {
               this.setState((byte)8);
               // menuOpen changes only once the slide has finished, not when it starts.
               this.menuOpen = true;
            }
            break;
         case 52:
            if (this.sceneRoll.advance()) {
               this.setState((byte)8);
               this.menuOpen = false;
            }
            break;
         case 53:
            if (this.sceneRoll.advance()) {
               this.setState((byte)10);
            }
            break;
         case 54:
         case 56:
            if (this.sceneRoll.advance()) {
               this.setState((byte)8);
            }
            break;
         case 55:
            if (this.sceneRoll.advance()) {
               this.setState((byte)9);
            }
            break;
         case 60:
            this.updateTips();
            break;
         default:
            break;
         }

      }
   }

   private void updateNotice() {
      // The notice state 27 (continue with no save) returns to the main menu on the back key.
      if (isBackPressed()) {
         this.returnToMenu();
      }

   }

   /**
    * Each frame sets the font, runs the CommandQueue, then updates unless a command is still
    * running, then draws. The landscape check freezes all logic, so nothing updates while the
    * warning shows. The channel label is drawn over every screen when GameConstants.state is 5.
    */
   protected void draw(Graphics g) {
      Font font = GraphicsUtil.getFont();
      if (font != null) {
         g.setFont(font);
      }

      boolean landscape = false;
      // Only layoutMode 9 checks orientation; other modes never show the warning.
      if (DisplayMode.layoutMode == 9 && this.getWidth() > this.getHeight()) {
         landscape = true;
      }

      if (!landscape) {
         CommandQueue.getInstance().runAll();
         if (!CommandQueue.getInstance().running) {
            this.updateByState();
         }
      }

      if (landscape) {
         this.drawLandscapeWarning(g);
      } else if (GameConstants.fullScreen) {
         this.drawBuffered(g);
      } else {
         this.drawByState(g);
      }

      if (GameConstants.state == 5) {
         this.drawChannelLabel(g);
      }

   }

   private void drawLandscapeWarning(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      GraphicsUtil.saveClip(g);
      GraphicsUtil.setClip(g, 0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      String firstLine = "\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f";
      String secondLine = "\u8bf7\u5173\u95ed\u952e\u76d8\u7ad6\u5c4f\u6e38\u620f";
      int centerX = width >> 1;
      int centerY = height >> 1;
      int textColor = 15790136;
      int outlineColor = 8402984;
      // Anchor 33 (BOTTOM|HCENTER) puts the first line's bottom 2 px above centre. Anchor 17
      // (TOP|HCENTER) puts the second line's top 2 px below, so the two lines straddle the middle
      // with a 4 px gap.
      GraphicsUtil.drawOutlinedString(g, firstLine, centerX, centerY - 2, textColor, outlineColor, 33);
      GraphicsUtil.drawOutlinedString(g, secondLine, centerX, centerY + 2, textColor, outlineColor, 17);
      GraphicsUtil.restoreClip(g);
   }

   private void drawByState(Graphics g) {
      if (this.paused) {
         this.drawPauseScreen(g);
      } else {
         switch(this.state) {
         case 1:
            this.drawIntroScreen(g);
            break;
         case 2:
            this.drawSoundPrompt(g);
            break;
         case 4:
            this.drawLoading(g);
            break;
         case 5:
            this.drawMenu(g, 0, 0);
            break;
         case 8:
            GameFlow.getInstance().paint(g);
            break;
         case 9:
            this.drawOptions(g, 0, 0);
            break;
         case 10:
            this.drawHelp(g, 0, 0);
            break;
         case 11:
            this.drawAbout(g, 0, 0);
            break;
         case 13:
            this.drawExitScreen(g);
            break;
         case 16:
            this.drawSplashScreen(g);
            break;
         case 20:
            this.drawStage(g);
            break;
         case 22:
            this.drawLevelList(g);
            break;
         case 23:
            this.drawTestNotice(g);
            break;
         case 25:
            this.drawNewGameConfirm(g);
            break;
         case 26:
            this.drawLogoAnimation(g, 0, 0);
            break;
         case 27:
            this.drawNotice(g);
            break;
         case 32:
            this.drawSoundSetup(g);
            break;
         case 33:
            this.paintTipsScreen(g);
            break;
         case 41:
         case 42:
            // The menu is at the slide offset, the gradient band just below it, and the about
            // panel 500 px further down. startPath runs offsetY from 0 to -(screenHeight + 500),
            // so the about panel ends at y 0. With screenHeight 320, the end offset is -820 and
            // the panel is at -820 + 500 + 320 = 0.
            int offsetX = this.sceneRoll.getCurrentX();
            int offsetY = this.sceneRoll.getCurrentY();
            this.drawMenu(g, offsetX, offsetY);
            this.sceneBuffer.drawHorizontal(g, offsetX, offsetY + DisplayMode.screenHeight, DisplayMode.screenWidth, false);
            this.drawAbout(g, offsetX, offsetY + 500 + DisplayMode.screenHeight);
            break;
         case 43:
         case 44:
            // Help sits to the left of the menu, beyond the band. The path runs offsetX to
            // screenWidth + 500, so help ends at x 0. With width 240, the end is 740 and help is
            // at 740 - 500 - 240 = 0.
            offsetX = this.sceneRoll.getCurrentX();
            offsetY = this.sceneRoll.getCurrentY();
            this.drawMenu(g, offsetX, offsetY);
            this.sceneBuffer.drawVertical(g, offsetX - 500, offsetY, DisplayMode.screenHeight, false);
            this.drawHelp(g, offsetX - 500 - DisplayMode.screenWidth, offsetY);
            break;
         case 45:
         case 46:
            // Options sit to the right of the menu, beyond the band. The path runs offsetX to
            // -(screenWidth + 500), which brings options to x 0.
            offsetX = this.sceneRoll.getCurrentX();
            offsetY = this.sceneRoll.getCurrentY();
            GraphicsUtil.clearScreen(g);
            this.drawMenu(g, offsetX, offsetY);
            this.sceneBuffer.drawVertical(g, offsetX + DisplayMode.screenWidth, offsetY, DisplayMode.screenHeight, false);
            this.drawOptions(g, offsetX + 500 + DisplayMode.screenWidth, offsetY);
            break;
         case 47:
            // The game is drawn screenHeight + 500 above the menu here, and slideToGame rolls
            // downward by that same distance.
            offsetX = this.sceneRoll.getCurrentX();
            offsetY = this.sceneRoll.getCurrentY();
            this.drawMenuBackground(g, offsetX, offsetY);
            this.sceneBuffer.drawHorizontal(g, offsetX, offsetY - 500, DisplayMode.screenWidth, false);
            GameFlow.getInstance().drawLoadingScreen(g, offsetX, offsetY - 500 - DisplayMode.screenHeight);
            break;
         case 48:
            GraphicsUtil.clearScreen(g);
            // Only the menu and band are drawn. The path runs to screenHeight + 500, which pushes
            // both off the bottom and leaves the cleared screen once the slide ends.
            offsetX = this.sceneRoll.getCurrentX();
            offsetY = this.sceneRoll.getCurrentY();
            this.drawMenuBackground(g, offsetX, offsetY);
            this.sceneBuffer.drawHorizontal(g, offsetX, offsetY - 500, DisplayMode.screenWidth, false);
            break;
         case 51:
         case 52:
            // The game world stays still underneath while only the game menu moves. The path spans
            // screenHeight + 100 and no gradient band is drawn.
            offsetX = this.sceneRoll.getCurrentX();
            offsetY = this.sceneRoll.getCurrentY();
            GameFlow.getInstance().drawWorldLayer(g);
            this.drawGameMenu(g, offsetX, offsetY);
            break;
         case 53:
         case 54:
            // The same layout as the main-menu help and options slides, with the game menu in
            // place of the main menu.
            offsetX = this.sceneRoll.getCurrentX();
            offsetY = this.sceneRoll.getCurrentY();
            this.drawGameMenu(g, offsetX, offsetY);
            this.sceneBuffer.drawVertical(g, offsetX - 500, offsetY, DisplayMode.screenHeight, false);
            this.drawHelp(g, offsetX - 500 - DisplayMode.screenWidth, offsetY);
            break;
         case 55:
         case 56:
            offsetX = this.sceneRoll.getCurrentX();
            offsetY = this.sceneRoll.getCurrentY();
            this.drawGameMenu(g, offsetX, offsetY);
            this.sceneBuffer.drawVertical(g, offsetX + DisplayMode.screenWidth, offsetY, DisplayMode.screenHeight, false);
            this.drawOptions(g, offsetX + 500 + DisplayMode.screenWidth, offsetY);
            break;
         case 60:
            this.drawTips(g);
            break;
         default:
            break;
         }

      }
   }

   private void drawNotice(Graphics g) {
      this.drawMenuBackground(g, 0, 0);
      this.ui.drawAll(g);
      this.drawSoftKey(g, (byte)1, (byte)1);
   }

   private void initNewGameConfirm() {
   }

   private void handleNewGameInput() {
      // The items passed to showItem are handled by the CommandQueue listener and are not
      // interpreted here.
      if (isBackPressed()) {
         this.confirmButton.showItem(31);
      } else if (isSelectPressed()) {
         this.backButton.showItem(9);
      }

   }

   public void confirmNewGame() {
      SaveManager.clear();
      SaveManager.setHasRecord(false);
      SaveManager.saveHasRecord();
      this.setState((byte)48);
   }

   private void drawNewGameConfirm(Graphics g) {
      this.drawMenuBackground(g, 0, 0);
      Ui.getInstance().drawAll(g);
      this.drawSoftKey(g, (byte)1, (byte)1);
      this.drawSoftKey(g, (byte)2, (byte)2);
   }

   /**
    * Both dataDeploy.std and Deploy.std are read through type 12. Any type with no case in
    * loadByType is skipped.
    */
   private void loadDataFiles() {
      this.loadDataFile("system.std", (byte)1);
      this.loadDataFile("playerType.std", (byte)2);
      this.loadDataFile("propType.std", (byte)5);
      this.loadDataFile("package.std", (byte)6);
      this.loadDataFile("shotType.std", (byte)7);
      this.loadDataFile("weaponType.std", (byte)8);
      this.loadDataFile("dataDeploy.std", (byte)12);
      this.loadDataFile("Formula.std", (byte)13);
      this.loadDataFile("BuffData.std", (byte)14);
      this.loadDataFile("Knowledge.std", (byte)15);
      this.loadDataFile("packageGroup.std", (byte)16);
      this.loadDataFile("Deploy.std", (byte)12);
      this.loadDataFile("Task.std", (byte)17);
      // The enemy tables; a unit (9) looks its type (4) up while it is read.
      this.loadDataFile("enemyType.std", (byte)4);
      this.loadDataFile("enemy.std", (byte)9);
      this.loadDataFile("enemyGroup.std", (byte)10);
      this.loadDataFile("enemyWave.std", (byte)11);
   }

   /**
    * Each file is read whole from the "/r15" archive and parsed from memory. Any exception is
    * logged and not rethrown, so loading carries on with the next file.
    */
   public void loadDataFile(String name, byte type) {
      try {
         ResourceLoader loader = new ResourceLoader("/r15", false);
         MediaResource resource = loader.load(name);
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resource.getData()));
         this.loadByType(type, stream);
         stream.close();
         stream = null;
      } catch (Exception e) {
         GameUtils.logException(e);
      }

   }

   /**
    * Types 5, 6 and 16 go to GameDataManager, 17 goes to SaveData, and the rest go to GameData.
    * Type 3 and unknown types read nothing.
    */
   private void loadByType(byte type, DataInputStream stream) throws Exception {
      switch(type) {
      case 1:
         GameData.getInstance().readWorldHeader(stream);
         break;
      case 2:
         GameData.getInstance().readPlayerTypes(stream);
         break;
      case 4:
         GameData.getInstance().readEnemyTypes(stream);
         break;
      case 5:
         GameDataManager.getInstance().readTextRecords(stream);
         break;
      case 6:
         GameDataManager.getInstance().readHintRecords(stream);
         break;
      case 7:
         GameData.getInstance().readShotTypes(stream);
         break;
      case 8:
         GameData.getInstance().readWeaponTypes(stream);
         break;
      case 9:
         GameData.getInstance().readEnemies(stream);
         break;
      case 10:
         GameData.getInstance().readEnemyGroups(stream);
         break;
      case 11:
         GameData.getInstance().readEnemyWaves(stream);
         break;
      case 12:
         GameData.getInstance().readSpawns(stream);
         break;
      case 13:
         GameData.getInstance().readFormulas(stream);
         break;
      case 14:
         GameData.getInstance().readBuffs(stream);
         break;
      case 15:
         GameData.getInstance().readTexts(stream);
         break;
      case 16:
         GameDataManager.getInstance().readItemRecords(stream);
         break;
      case 17:
         SaveData.getInstance().loadRecords(stream);
         break;
      default:
         break;
      }

   }

   /**
    * The lists hold item ids, not positions. runSelectedItem and runMenuCommand act on the ids.
    * The ids also pick the cell in menuItemTiles and menuReflectionTiles and the tile pair in cardItemSprite. Id 2
    * appears only when DisplayMode enables vibration or GameConstants enables music, and id 6 only when
    * GameConstants.state is 2. Every list begins 0, 1, which resetMenuCursor relies on.
    */
   private void initMenuItems() {
      if (!DisplayMode.vibrateEnabled && !GameConstants.musicEnabled) {
         if (GameConstants.state != 2) {
            mainMenuItems = new byte[]{0, 1, 3, 4, 5};
         } else {
            mainMenuItems = new byte[]{0, 1, 6, 3, 4, 5};
         }

         gameMenuItems = new byte[]{0, 1, 3, 4};
      } else {
         if (GameConstants.state != 2) {
            mainMenuItems = new byte[]{0, 1, 2, 3, 4, 5};
         } else {
            mainMenuItems = new byte[]{0, 1, 6, 2, 3, 4, 5};
         }

         gameMenuItems = new byte[]{0, 1, 2, 3, 4};
      }

      // The cursor size must match the list chosen above. cardItemSprite must already be loaded to
      // give the row height.
      this.menuCursor = new CircularIndex(mainMenuItems.length);
      Rect dialogRect = Ui.createLayout(10, 20);
      this.gameMenu = new ListLayout(dialogRect, gameMenuItems.length, this.cardItemSprite.getBounds(0).height, 16);
      this.gameMenuCursor = this.gameMenu.getIndex();
   }

   /**
    * The main menu starts on position 1 (id 1) when a save exists, otherwise on position 0.
    * startItem is also drawn as an item id by drawLogoMenu. That works because the first two ids
    * equal their positions in every list.
    */
   private void resetMenuCursor() {
      if (SaveManager.hasSaveData()) {
         this.startItem = 1;
      } else {
         this.startItem = 0;
      }

      this.menuCursor.resetAndAdvance(this.startItem);
   }

   private void createIntroScreen() {
      // When the intro finishes, updateIntroScreen drops it and enters the splash screen.
      this.introScreen = new LogoScreen(2);
      this.introScreen.start();
   }

   private void updateIntroScreen() {
      this.introScreen.update();
      if (this.introScreen.isFinished()) {
         this.introScreen = null;
         this.setState((byte)16);
      }

   }

   private void drawIntroScreen(Graphics g) {
      this.introScreen.paint(g);
   }

   private void createSplashScreen() {
      this.splashScreen = new IntroScene();
   }

   /**
    * After the splash, the sound prompt (state 2) appears only when music is enabled. Otherwise
    * loading starts at once.
    */
   private void updateSplashScreen() {
      this.splashScreen.advancePhase();
      if (this.splashScreen.isFinished()) {
         this.splashScreen = null;
         if (GameConstants.musicEnabled) {
            this.setState((byte)2);
         } else {
            this.startLoading();
         }
      }

   }

   private void drawSplashScreen(Graphics g) {
      this.splashScreen.render(g, DisplayMode.halfScreenWidth, midY);
   }

   private void loadImages() {
      // These images are used only by the sound prompt and are released by releaseImages when
      // loading starts.
      ResourceLoader loader = new ResourceLoader("/r1", false);
      String[] names = new String[]{"200002.png", "200002.sprite", "openSound.png", "openSoundGood.png"};
      MediaResource[] resources = loader.loadAll(names);
      Image image = resources[0].createImage();
      SpriteLoader spriteLoader = new SpriteLoader(resources[1]);
      this.buttonSprite = new Sprite(image, spriteLoader);
      this.buttonSprite.setCurrentIndex(6);
      this.openSoundImage = resources[2].createImage();
      this.openSoundSelectedImage = resources[3].createImage();
   }

   private void handleSoundPromptInput() {
      if (isBackPressed()) {
         this.confirmButton.showItem(1);
      } else if (isSelectPressed()) {
         this.backButton.showItem(2);
      }

   }

   /**
    * A stored volume of 0 counts as unset and becomes 60. turnSoundOff stores 0.
    */
   public void turnSoundOn() {
      // For example, a first run with volume 0 sets it to 60 and applies it.
      if (SaveManager.volume == 0) {
         SaveManager.volume = 60;
      }

      GameFlow.setSoundVolume(SaveManager.volume);
   }

   public void turnSoundOff() {
      SaveManager.volume = 0;
      GameFlow.setSoundVolume(SaveManager.volume);
   }

   /**
    * Frees the sound-prompt images before entering the loading state.
    */
   public void startLoading() {
      this.releaseImages();
      this.setState((byte)4);
   }

   private void releaseImages() {
      this.buttonSprite = null;
      this.openSoundImage = null;
      this.openSoundSelectedImage = null;
   }

   private void drawSoundPrompt(Graphics g) {
      GraphicsUtil.clearScreen(g);
      int top = DisplayMode.halfScreenHeight;
      // The button sprite is drawn at the centre, with the two prompt images stacked 7 and 27 px
      // below it, top-anchored (17).
      int firstY = top + 7;
      int secondY = firstY + 20;
      this.buttonSprite.paintAt(g, DisplayMode.halfScreenWidth, top);
      g.drawImage(this.openSoundImage, DisplayMode.halfScreenWidth, firstY, 17);
      g.drawImage(this.openSoundSelectedImage, DisplayMode.halfScreenWidth, secondY, 17);
      this.drawSoftKey(g, (byte)1, (byte)1);
      this.drawSoftKey(g, (byte)2, (byte)2);
   }

   /**
    * Registers a Node to run when the tracker finishes. The Node waits in pendingNodes until
    * clearState sees the tracker's direction at 0.
    */
   public static final void putState(PathTracker tracker, byte type) {
      Node node = new Node(type);
      pendingNodes.put(tracker, node);
   }

   public static final void placePanel(PathTracker tracker, int x, int y) {
      tracker.setTarget(x, y);
   }

   /**
    * Directions 2/4 and 6/8 advance with the flag true or false and step 1. Directions 3/5 and 7/9
    * advance with step 0 and then call clearState, which runs the pending Node if that advance
    * left the direction at 0. Other directions do nothing.
    */
   public static final void updateState(PathTracker tracker) {
      switch(tracker.getDirection()) {
      case 2:
      case 4:
         tracker.advance(true, (byte)1);
         break;
      case 3:
      case 5:
         tracker.advance(true, (byte)0);
         clearState(tracker);
         break;
      case 6:
      case 8:
         tracker.advance(false, (byte)1);
         break;
      case 7:
      case 9:
         tracker.advance(false, (byte)0);
         clearState(tracker);
         break;
      default:
         break;
      }

   }

   private static void clearState(PathTracker tracker) {
      if (tracker.getDirection() == 0) {
         Node node = (Node)pendingNodes.get(tracker);
         if (node != null) {
            CommandQueue.getInstance().execute(node);
            pendingNodes.remove(tracker);
         }
      }

   }

   public static boolean isActive(PathTracker tracker) {
      return tracker.getDirection() == 1;
   }

   /**
    * Built once and cached. Resolution 12 gets a fixed 140-pixel-high area at y 60; otherwise it
    * starts at y 80 and fills all but 120 px, for example 200 px on a 320-pixel screen. Callers
    * that shift it copy it into panelRect first, so the cache is not moved.
    */
   private Rect getMenuRect() {
      if (this.menuArea == null) {
         this.menuArea = new Rect();
         if (DisplayMode.resolutionIndex == 12) {
            this.menuArea.set(DisplayMode.halfScreenWidth - 80, 60, 160, 140);
         } else {
            this.menuArea.set(DisplayMode.halfScreenWidth - 80, 80, 160, DisplayMode.screenHeight - 120);
         }
      }

      return this.menuArea;
   }

   /**
    * Commits the values chosen on the options screen to SaveManager.
    */
   private void applyOptions() {
      SaveManager.vibrationOn = this.vibrationOn;
      SaveManager.volume = (byte)this.indexToValue(this.selectedIndex);
   }

   /**
    * Commits the options, applies the volume, and slides back to wherever options were opened
    * from: 56 to the game menu and 46 to the main menu.
    */
   public void rollScene() {
      this.applyOptions();
      GameFlow.setSoundVolume(SaveManager.volume);
      if (this.fromGame) {
         this.setState((byte)56);
      } else {
         this.setState((byte)46);
      }

   }

   /**
    * Enabling vibrates the device once as feedback. Frame 0 of vibrationSprite shows on and frame
    * 1 shows off.
    */
   private void setVibrationOn(boolean enabled) {
      if (enabled) {
         vibrationSprite.setCurrentIndex(0);
         GameMidlet.getInstance().vibrate(500);
      } else {
         vibrationSprite.setCurrentIndex(1);
      }

      this.vibrationOn = enabled;
   }

   /**
    * Wraps rather than clamps: -1 becomes 5 and 6 becomes 0. The matching volume is applied at
    * once, so the player hears each step before it is committed.
    */
   private void setSelectedIndex(int index) {
      this.selectedIndex = (byte)index;
      if (this.selectedIndex < 0) {
         this.selectedIndex = 5;
      } else if (this.selectedIndex > 5) {
         this.selectedIndex = 0;
      }

      volumeSprite.setCurrentIndex(this.selectedIndex);
      GameFlow.setSoundVolume(this.indexToValue(this.selectedIndex));
   }

   /**
    * Maps a volume of 0..80 to a step of 0..5 with integer division. Round trips can lower the
    * value: 60 becomes 5 * 60 / 80 = 3, and indexToValue(3) gives 48.
    */
   private int valueToIndex(int value) {
      return 5 * value / 80;
   }

   private int indexToValue(int index) {
      return index * 80 / 5;
   }

   /**
    * Loads the stored settings into the sprites and the volume preview, then lays out one row per
    * supported option. The rect is moved to 0,0 because drawOptions adds the panel position to
    * each row itself. The slide runs left by screenWidth + 500, and the band fades from fromColor
    * to 0 and then to toColor. optionsBuffer is built only once.
    */
   private void initOptions(int fromColor, int toColor) {
      this.setVibrationOn(SaveManager.vibrationOn);
      this.setSelectedIndex(this.valueToIndex(SaveManager.volume));
      if (DisplayMode.vibrateEnabled && GameConstants.musicEnabled) {
         this.optionValues = new byte[]{0, 1};
      } else if (DisplayMode.vibrateEnabled && !GameConstants.musicEnabled) {
         this.optionValues = new byte[]{0};
      } else if (!DisplayMode.vibrateEnabled && GameConstants.musicEnabled) {
         this.optionValues = new byte[]{1};
      }

      Rect rect = new Rect();
      rect.copyFrom(this.getMenuRect());
      rect.x = 0;
      rect.y = 0;
      this.optionMenu = new ListLayout(rect, this.optionValues.length, 90, 10);
      this.optionCursor = this.optionMenu.getIndex();
      this.resetButtons();
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, 0, -DisplayMode.screenWidth - 500, 0);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 250, fromColor, 0);
      this.sceneBuffer.addGradient(250, 499, 0, toColor);
      if (this.optionsBuffer == null) {
         this.optionsBuffer = new Gauge(DisplayMode.screenWidth, true);
         this.optionsBuffer.setColors(6946816, 11206656);
      }

   }

   /**
    * Runs the options slide in reverse, from options back to the menu, with the same band.
    */
   private void initOptionsAlt(int fromColor, int toColor) {
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(-DisplayMode.screenWidth - 500, 0, 0, 0);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 250, fromColor, 0);
      this.sceneBuffer.addGradient(250, 499, 0, toColor);
   }

   /**
    * The select key hands item 5 to prevButton's listener.
    */
   private void handleOptionsInput() {
      if (keys.isPressed(KeyMap.upKeys)) {
         this.optionCursor.moveBackward(1);
      } else if (keys.isPressed(KeyMap.downKeys)) {
         this.optionCursor.moveForward(1);
      } else if (isSelectPressed()) {
         this.prevButton.showItem(5);
      }

      // Row id 0 toggles vibrationOn and row id 1 steps the volume. The switch reads the cursor after
      // any up or down move made in this same frame.
      switch(this.optionValues[this.optionCursor.getCurrent()]) {
      case 0:
         if (keys.isPressed(KeyMap.rightKeys) || keys.isPressed(KeyMap.leftKeys)) {
            this.setVibrationOn(!this.vibrationOn);
         }
         break;
      case 1:
         // Left raises the step and right lowers it.
         if (keys.isPressed(KeyMap.leftKeys)) {
            this.setSelectedIndex(this.selectedIndex + 1);
         } else if (keys.isPressed(KeyMap.rightKeys)) {
            this.setSelectedIndex(this.selectedIndex - 1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Only the cursor's visible rows are drawn. Each row's label cell is 40 px above the row, and
    * the sprites step one animation frame per draw. The yes/no pair straddles the list's middle,
    * 70 px either side of centre.
    */
   private void drawOptions(Graphics g, int offsetX, int offsetY) {
      this.optionsBuffer.drawVertical(g, offsetX, offsetY, DisplayMode.screenHeight, false);
      this.optionSprite.paintAt(g, offsetX, offsetY);
      this.panelRect.copyFrom(this.getMenuRect());
      this.panelRect.x += offsetX;
      this.panelRect.y += offsetY;
      g.drawImage(optionsTitleImage, this.panelRect.getCenterX(), this.panelRect.y - 10, 33);
      int first = this.optionCursor.getWindowStart();
      int last = this.optionCursor.getWindowEnd();
      int centerX = this.panelRect.getCenterX();

      for(int index = first; index <= last; ++index) {
         int rowY = this.optionMenu.getRowY(index) + this.panelRect.y + 20;
         if (this.optionValues[index] == 0) {
            optionLabels.drawCell(g, 0, 0, centerX, rowY - 40, 33);
            vibrationSprite.paintAt(g, centerX, rowY);
            vibrationSprite.nextFrame();
         } else {
            optionLabels.drawCell(g, 1, 0, centerX, rowY - 40, 33);
            volumeSprite.paintAt(g, centerX, rowY);
            volumeSprite.nextFrame();
         }
      }

      this.drawButtonPair(g, centerX - 70, centerX + 70, this.optionMenu.getMiddleY() + this.panelRect.y + 20, true, true);
      this.drawSoftKey(g, (byte)2, (byte)4);
   }

   /**
    * Loads group 20 from "/r1" in two passes with different id lists, and group 12 from "/r11",
    * then pulls the title images, option sprites, arrows, panels and card sprites out by id.
    * initMenuItems and initMenuSprites read cardItemSprite and sprite 5 from this group, which is
    * why this runs first.
    */
   private void loadSprites() {
      if (spritesLoaded) {
         return;
      }

      ImageCache.loadFallback("/r1", (byte)20, new short[]{2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 21, 22}, (byte)1);
      ImageCache.loadFallback("/r1", (byte)20, new short[]{2, 3, 5, 10, 11, 12, 13, 21, 22}, (byte)2);
      optionsTitleImage = ImageCache.getImage((byte)20, 6);
      helpTitleImage = ImageCache.getImage((byte)20, 7);
      aboutTitleImage = ImageCache.getImage((byte)20, 8);
      optionLabels = TileSet.create(ImageCache.getImage((byte)20, 9), 2, 1);
      volumeSprite = ImageCache.getSprite((byte)20, 2);
      vibrationSprite = ImageCache.getSprite((byte)20, 3);
      this.upArrowSprite = ImageCache.getSprite((byte)20, 10);
      // The up and down arrows come from the same sprite id and are set to frames 0 and 1.
      this.upArrowSprite.setCurrentIndex(0);
      this.downArrowSprite = ImageCache.getSprite((byte)20, 10);
      this.downArrowSprite.setCurrentIndex(1);
      this.aboutPanelSprite = ImageCache.getSprite((byte)20, 11);
      this.helpPanelSprite = ImageCache.getSprite((byte)20, 12);
      this.optionSprite = ImageCache.getSprite((byte)20, 13);
      this.cardSprite = ImageCache.getSprite((byte)20, 21);
      this.cardItemSprite = ImageCache.getSprite((byte)20, 22);
      ImageCache.loadFallback("/r11", (byte)12, GameDataManager.sequence, (byte)1);
      ImageCache.loadFallback("/r11", (byte)12, GameDataManager.sequence, (byte)2);
      spritesLoaded = true;
   }

   /**
    * Help always opens on the first page. The slide runs right by screenWidth + 500 so that help,
    * drawn to the left, comes into view. helpBuffer is built only once.
    */
   private void startScroll(int fromColor, int toColor) {
      this.selectedItem = 0;
      this.updateCursorText();
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, 0, DisplayMode.screenWidth + 500, 0);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 250, fromColor, 0);
      this.sceneBuffer.addGradient(250, 499, 0, toColor);
      if (this.helpBuffer == null) {
         this.helpBuffer = new Gauge(DisplayMode.screenWidth, true);
         this.helpBuffer.setColors(17288, 10350);
      }

   }

   private void startScrollAlt(int fromColor, int toColor) {
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(DisplayMode.screenWidth + 500, 0, 0, 0);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 250, fromColor, 0);
      this.sceneBuffer.addGradient(250, 499, 0, toColor);
   }

   /**
    * Pages are clamped, not wrapped. Every page change lays the new section out again through
    * updateCursorText. The select key hands item 4 to prevButton's listener.
    */
   private void updateHelp() {
      this.ui.update();
      if (keys.isPressed(KeyMap.leftKeys)) {
         if (this.selectedItem > 0) {
            --this.selectedItem;
            this.updateCursorText();
         }
      } else if (keys.isPressed(KeyMap.rightKeys) && this.selectedItem < GameConstants.helpSections.length - 1) {
         ++this.selectedItem;
         this.updateCursorText();
      }

      if (isSelectPressed()) {
         this.prevButton.showItem(4);
      }

   }

   /**
    * Returns to wherever help was opened from: 54 to the game menu and 44 to the main menu.
    */
   public void closeHelp() {
      if (this.fromGame) {
         this.setState((byte)54);
      } else {
         this.setState((byte)44);
      }

   }

   private void updateCursorText() {
      this.ui.setItemsLayout(GameConstants.helpSections[this.selectedItem], this.getMenuRect());
   }

   /**
    * The yes/no pair shows only toward pages that exist: on the first page only the right one is
    * drawn. The scroll arrows appear only when the ui reports more text, each on the side that can
    * still scroll.
    */
   public void drawHelp(Graphics g, int offsetX, int offsetY) {
      this.helpBuffer.drawVertical(g, offsetX, offsetY, DisplayMode.screenHeight, false);
      this.panelRect.copyFrom(this.getMenuRect());
      this.panelRect.x += offsetX;
      this.panelRect.y += offsetY;
      this.helpPanelSprite.paintAt(g, offsetX, offsetY);
      g.drawImage(helpTitleImage, this.panelRect.getCenterX(), this.panelRect.y - 20, 33);
      this.ui.paintList(g, this.panelRect);
      this.drawSoftKey(g, (byte)2, (byte)4);
      this.drawButtonPair(g, this.panelRect.x - 26, this.panelRect.x + this.panelRect.width + 26, this.panelRect.getCenterY() + offsetY, this.selectedItem > 0, this.selectedItem < GameConstants.helpSections.length - 1);
      if (this.ui.hasMoreBelow()) {
         if (this.ui.canScrollBack()) {
            this.upArrowSprite.paintAt(g, this.panelRect.getCenterX(), this.panelRect.y);
         }

         if (this.ui.canScrollForward()) {
            this.downArrowSprite.paintAt(g, this.panelRect.getCenterX(), this.panelRect.y + this.panelRect.height);
         }

         this.upArrowSprite.nextFrame();
         this.downArrowSprite.nextFrame();
      }

      this.drawPageCounter(g, this.selectedItem + 1, GameConstants.helpSections.length, this.panelRect.getCenterX(), this.panelRect.y + this.panelRect.height + 30);
   }

   public void drawPageCounter(Graphics g, int current, int total, int x, int y) {
      // digits drawn as "total / current", 10 being the separator cell
      int[] cells = new int[]{total, 10, current};
      // For page 2 of 5 the cells are {5, 10, 2}. The row is raised by one cell height from y.
      this.numberTiles.drawIndexed(g, cells, x, y - this.numberTiles.getCellHeight(), 0, 17);
   }

   /**
    * The about text is laid out before the slide so it is visible while moving. The slide goes up
    * by screenHeight + 500. aboutBuffer is built only once.
    */
   private void slideToAbout() {
      this.ui.setItemsLayout(GameConstants.infoLines, this.getMenuRect());
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, 0, 0, -DisplayMode.screenHeight - 500);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 250, 36414, 0);
      this.sceneBuffer.addGradient(250, 499, 0, 4927006);
      if (this.aboutBuffer == null) {
         this.aboutBuffer = new Gauge(DisplayMode.screenHeight, true);
         this.aboutBuffer.setColors(4927006, 8410687);
      }

   }

   private void slideFromAbout() {
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, -DisplayMode.screenHeight - 500, 0, 0);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 250, 36414, 0);
      this.sceneBuffer.addGradient(250, 499, 0, 4927006);
   }

   private void updateAbout() {
      // Calls ui.scrollTo(-2) every frame, the same call the ending text uses. The select key
      // hands item 3 to prevButton's listener.
      this.ui.scrollTo(-2);
      if (isSelectPressed()) {
         this.prevButton.showItem(3);
      }

   }

   public void closeAbout() {
      this.setState((byte)42);
   }

   private void drawAbout(Graphics g, int offsetX, int offsetY) {
      this.aboutBuffer.drawHorizontal(g, offsetX, offsetY, DisplayMode.screenWidth, false);
      this.panelRect.copyFrom(this.getMenuRect());
      this.panelRect.x += offsetX;
      this.panelRect.y += offsetY;
      this.aboutPanelSprite.paintAt(g, offsetX, offsetY);
      g.drawImage(aboutTitleImage, this.panelRect.getCenterX(), this.panelRect.y - 10, 33);
      this.ui.paintList(g, this.panelRect);
      this.drawSoftKey(g, (byte)2, (byte)4);
   }

   /**
    * Drops the menu images and clears the tips screen before play (state 8).
    */
   public void enterPlay() {
      this.releaseTitleImages();
      this.tipsScreen.clear();
      this.setState((byte)8);
   }

   /**
    * The cursor is reset after setState, and the menu starts on the first row each time it opens.
    */
   public void openGameMenu() {
      this.setState((byte)51);
      this.gameMenuCursor.reset();
      this.pendingMenu = false;
   }

   public void onHideDone(boolean shown) {
      this.confirming = false;
   }

   /**
    * While confirming, up and down are ignored, back goes to resetGame and select cancels the
    * question. Otherwise back runs the current row and select resumes play and slides the menu
    * out.
    */
   public void updateOverlay() {
      if (keys.isPressed(KeyMap.downKeys)) {
         if (!this.confirming) {
            this.gameMenuCursor.moveNextEnabled();
         }
      } else if (keys.isPressed(KeyMap.upKeys)) {
         if (!this.confirming) {
            this.gameMenuCursor.movePrevEnabled();
         }
      } else if (isBackPressed()) {
         if (this.confirming) {
            GameFlow.getInstance().resetGame();
         } else {
            this.runMenuCommand();
         }
      } else if (isSelectPressed()) {
         if (this.confirming) {
            this.confirming = false;
         } else {
            GameFlow.getInstance().resumePlay();
            this.setState((byte)52);
            this.menuOpen = false;
         }
      }

   }

   /**
    * Touch counts only in debugMode. leftRect and rightRect swap sides when swapSoftKeys is set.
    */
   public static boolean isBackPressed() {
      // The back check uses fireKeys and leftRect, while isSelectPressed uses gameBCKeys and
      // rightRect.
      return keys.isPressed(KeyMap.fireKeys) || getInstance().isTouched(leftRect, 0);
   }

   public static boolean isSelectPressed() {
      return keys.isPressed(KeyMap.gameBCKeys) || getInstance().isTouched(rightRect, 0);
   }

   /**
    * Reads the item id at the cursor position, not the position itself, so the same switch works
    * for both item lists. Id 4 only raises the confirmation; updateOverlay acts on the answer.
    */
   public void runMenuCommand() {
      int current = this.gameMenuCursor.getCurrent();
      switch(gameMenuItems[current]) {
      case 0:
         GameFlow.getInstance().resumePlay();
         this.setState((byte)52);
         this.menuOpen = false;
         break;
      case 1:
         GameFlow.getInstance().retryLevel();
         this.setState((byte)52);
         this.menuOpen = false;
         break;
      case 2:
         this.openOptions(true);
         break;
      case 3:
         this.openHelp(true);
         break;
      case 4:
         this.confirming = true;
         Ui.getInstance().setTitle("确定返回主菜单吗？");
         break;
      case 5:
         this.menuOpen = false;
         break;
      default:
         break;
      }

   }

   public void drawOverlay(Graphics g) {
      // The game menu is drawn over Ui.drawBackground with the amount 60. The confirmation dialog
      // is drawn on top only while it is open.
      Ui.drawBackground(g, 0, 60);
      this.drawGameMenu(g, 0, 0);
      if (this.confirming) {
         Ui.getInstance().drawAll(g);
      }

      this.drawSoftKey(g, (byte)1, (byte)1);
      this.drawSoftKey(g, (byte)2, (byte)4);
   }

   public void resetButtons() {
      this.yesButton.reset();
      this.noButton.reset();
   }

   /**
    * yesButton is drawn at leftX and noButton at rightX, each only if its flag is set.
    */
   public void drawButtonPair(Graphics g, int leftX, int rightX, int y, boolean showLeft, boolean showRight) {
      if (showLeft) {
         this.yesButton.render(g, leftX, y, 0);
      }

      if (showRight) {
         this.noButton.render(g, rightX, y, 0);
      }

   }

   private void resetLoadStep() {
      this.loadStep = 0;
   }

   /**
    * The guard flags make each step run once, so re-entering state 4 (as handleInfoInput does)
    * only replays the progress bar.
    */
   private void initData() {
      if (!this.dataLoaded) {
         this.loadDataFiles();
         this.dataLoaded = true;
      }

   }

   private void initFonts() {
      if (!this.fontsLoaded) {
         BattleScene.loadKeyCodes();
         this.ui.init();
         this.fontsLoaded = true;
      }

   }

   private void initGameState() {
      if (!this.gameLoaded) {
         GameFlow.getInstance().initGauge();
         this.initMenuItems();
         this.initMenuSprites();
         this.gameLoaded = true;
      }

   }

   /**
    * One step runs per frame: loadStep goes 0, 5, ... 95, and only 5, 20, 30, 40, 50, 55, 60 and
    * 90 do work. At 100, finishLoadStep switches state, so a full load takes 21 frames. Step 5
    * silences everything and, when music is on, loads the menu track and applies the stored
    * volume.
    */
   private void advanceLoading() {
      if (this.loadStep != 100) {
         switch(this.loadStep) {
         case 5:
            GameFlow.pauseAll();
            if (GameConstants.musicEnabled) {
               GameFlow.loadMusic("/r4", "menu.mid", 1);
               GameFlow.setSoundVolume(SaveManager.volume);
            }
            break;
         // Sprites must be loaded before step 60, because initMenuItems reads cardItemSprite and
         // initMenuSprites reads group 20 from ImageCache.
         case 20:
            this.loadSprites();
            break;
         case 30:
            this.initData();
            break;
         case 40:
            this.initFonts();
            break;
         // The logo assets must exist before finishLoadStep, because openMenu reads the menuItemTiles
         // cell sizes.
         case 50:
            this.loadLogoAssets();
            break;
         // The store is loaded before step 60 and before finishLoadStep, where resetMenuCursor asks
         // hasSaveData.
         case 55:
            SaveManager.load();
            break;
         // Builds the menu lists, GameFlow's gauge and the yes/no buttons, all after the sprites
         // and save store exist.
         case 60:
            this.initGameState();
            break;
         // The tips screen is created here, and newGame, enterPlay and runSelectedItem all rely on
         // it.
         case 90:
            this.initTipsScreen();
            break;
         default:
            break;
         }

         this.loadStep += 5;
      } else {
         this.finishLoadStep();
      }

   }

   public void drawLoading(Graphics g) {
      GraphicsUtil.clearScreen(g);
      this.drawProgressBar(g, this.loadStep);
   }

   /**
    * The loading screen at an offset with the bar full, for GameFlow's stage loading, which covers
    * the part of getLoadBarRect not yet loaded.
    */
   public void drawLoading(Graphics g, int dx, int dy) {
      g.translate(dx, dy);
      GraphicsUtil.clearScreen(g);
      this.drawProgressBar(g, 100);
      g.translate(-dx, -dy);
   }

   /**
    * Where drawProgressBar draws the bar: 120 x 2, centred, 52 px above the bottom.
    */
   public Rect getLoadBarRect() {
      return new Rect((DisplayMode.screenWidth - 120) / 2, DisplayMode.screenHeight - 52, 120, 2);
   }

   /**
    * The cursor is set before the menu opens. State 1 always goes straight to the menu, while
    * other builds show the logo animation once, on the first load.
    */
   private void finishLoadStep() {
      this.resetMenuCursor();
      if (GameConstants.state == 1) {
         this.setState((byte)5);
      } else if (this.firstLaunch) {
         this.setState((byte)26);
         this.firstLaunch = false;
      } else {
         this.setState((byte)5);
      }

   }

   /**
    * The filled width scales with percent: 45 gives 120 * 45 / 100 = 54 px.
    */
   private void drawProgressBar(Graphics g, int percent) {
      int barWidth = 120;
      int trackHeight = 2;
      int filledWidth = barWidth * percent / 100;
      int fillHeight = 2;
      int trackColor = 11305563;
      int fillColor = 14996656;
      int x = (DisplayMode.screenWidth - barWidth) / 2;
      int y = DisplayMode.screenHeight - 52;
      g.setColor(trackColor);
      g.fillRect(x, y, barWidth, trackHeight);
      g.setColor(fillColor);
      g.fillRect(x, y, filledWidth, fillHeight);
   }

   /**
    * openMenu runs first so the ring geometry exists. The logo then plays frame sequence 0, and
    * phase 1 waits for its last frame.
    */
   private void startLogoAnimation() {
      this.openMenu();
      this.logoSprite.setCurrentIndex(0);
      this.logoPhase = 1;
   }

   /**
    * Phase 1 waits for the logo animation to end, then shows frame 1 and starts the 30-pixel
    * slide-in. Phase 2 ends in the main menu. The logo advances one frame every update.
    */
   private void updateLogoAnimation() {
      switch(this.logoPhase) {
      case 1:
         if (this.logoSprite.isLastFrame()) {
            this.logoSprite.setCurrentIndex(1);
            this.logoPhase = 2;
            this.stageCounter = 30;
         }
         break;
      case 2:
         this.stageCounter -= 4;
         if (this.stageCounter <= 0) {
            this.stageCounter = 0;
            this.setState((byte)5);
         }
         break;
      default:
         break;
      }

      this.logoSprite.nextFrame();
   }

   /**
    * Resolution 12 raises the logo 30 px. The menu appears only after the logo's opening phase.
    */
   private void drawLogoAnimation(Graphics g, int offsetX, int offsetY) {
      g.setColor(36414);
      g.fillRect(offsetX, offsetY, DisplayMode.screenWidth, DisplayMode.screenHeight);
      int shift = 0;
      if (DisplayMode.resolutionIndex == 12) {
         shift = -30;
      }

      this.drawLogo(g, offsetX, offsetY + shift);
      if (this.logoPhase != 1) {
         this.drawLogoMenu(g);
      }

   }

   /**
    * Splits the screen at menuY. Above it, the item and arrows are drawn stageCounter px lower and
    * clipped, so they rise into view. Below it, the reflection and arrow shadows are drawn
    * stageCounter px higher and sink into place. At stageCounter 0 the positions match
    * drawOptionRing's.
    */
   private void drawLogoMenu(Graphics g) {
      int baseY = this.menuY;
      int rightX = this.menuRect.x + this.menuRect.width;
      int leftX = this.menuRect.x;
      GraphicsUtil.saveClip(g);
      GraphicsUtil.setClip(g, 0, 0, DisplayMode.screenWidth, this.menuY);
      this.menuItemTiles.drawCell(g, this.startItem, 0, this.menuX + this.menuOffset, this.menuY + this.stageCounter - this.menuItemTiles.getCellHeight(), 20);
      GraphicsUtil.drawTransformed(g, this.arrowImage, rightX, baseY + this.stageCounter, 36, 0);
      GraphicsUtil.drawTransformed(g, this.arrowImage, leftX, baseY + this.stageCounter, 40, 2);
      GraphicsUtil.setClip(g, 0, this.menuY, DisplayMode.screenWidth, DisplayMode.screenHeight - this.menuY);
      this.drawBar(g, this.menuX, this.menuY - this.stageCounter, this.startItem);
      GraphicsUtil.drawTransformed(g, this.arrowShadowImage, rightX, baseY + 3 - this.stageCounter, 20, 0);
      GraphicsUtil.drawTransformed(g, this.arrowShadowImage, leftX, baseY + 3 - this.stageCounter, 24, 2);
      GraphicsUtil.restoreClip(g);
   }

   private void openMenu() {
      // Menu music starts only when no music is playing.
      if (GameFlow.isMusicStopped()) {
         GameFlow.playMusic("menu.mid", -1);
      }

      this.resetButtons();
      // The ring geometry comes from the item cell size: the centre item is centred, and its
      // neighbours are one cell plus 10 px to each side. With width 240 and a 100-pixel cell,
      // menuX is 70, menuLeftX is -40 and menuRightX is 180. menuY is 58 px plus one cell height
      // above the bottom.
      this.menuX = DisplayMode.halfScreenWidth - this.menuItemTiles.getCellWidth() / 2;
      this.menuRect = new Rect(this.menuX, 0, this.menuItemTiles.getCellWidth(), DisplayMode.screenHeight);
      this.menuLeftX = this.menuX - this.menuItemTiles.getCellWidth() - 10;
      this.menuRightX = this.menuX + this.menuItemTiles.getCellWidth() + 10;
      this.menuY = DisplayMode.screenHeight - this.menuItemTiles.getCellHeight() - 58;
      this.menuPhase = 1;
      // logoSprite is null here when GameConstants.state is 1, or before the logo assets load.
      if (this.logoSprite != null) {
         this.logoSprite.setCurrentIndex(1);
      }

   }

   /**
    * Left starts phase 2, which shifts the ring right 8 px per frame until the centre item reaches
    * the right slot, then moves the cursor back one. Right mirrors this. With a 100-pixel cell the
    * slide is 110 px and takes 14 frames. Back hands item 17 to confirmButton.
    */
   public void updateMenu() {
      switch(this.menuPhase) {
      case 1:
         if (keys.isPressed(KeyMap.leftKeys)) {
            this.menuPhase = 2;
         } else if (keys.isPressed(KeyMap.rightKeys)) {
            this.menuPhase = 3;
         } else if (isBackPressed()) {
            this.confirmButton.showItem(17);
         }
         break;
      case 2:
         this.menuOffset += 8;
         if (this.menuX + this.menuOffset >= this.menuRightX) {
            this.menuOffset = 0;
            this.menuCursor.moveBackward(1);
            this.menuPhase = 1;
         }
         break;
      case 3:
         this.menuOffset -= 8;
         if (this.menuX + this.menuOffset <= this.menuLeftX) {
            this.menuOffset = 0;
            this.menuCursor.moveForward(1);
            this.menuPhase = 1;
         }
         break;
      default:
         break;
      }

      // logoSprite is never created when GameConstants.state is 1, so it is not advanced then.
      if (GameConstants.state != 1) {
         this.logoSprite.nextFrame();
      }

   }

   private void drawMenu(Graphics g, int offsetX, int offsetY) {
      this.drawMenuBackground(g, offsetX, offsetY);
      this.drawSoftKey(g, (byte)1, (byte)1);
   }

   private void drawMenuBackground(Graphics g, int offsetX, int offsetY) {
      g.setColor(36414);
      g.fillRect(offsetX, offsetY, DisplayMode.screenWidth, DisplayMode.screenHeight);
      if (GameConstants.state != 1) {
         int shift = 0;
         if (DisplayMode.resolutionIndex == 12) {
            shift = -30;
         }

         this.drawLogo(g, offsetX, offsetY + shift);
      }

      this.drawOptionRing(g, mainMenuItems, offsetX, offsetY);
   }

   /**
    * The positions come from menuCursor whatever list is passed; items only maps positions to ids.
    * The neighbours wrap around the list ends. The clip is one cell wide at menuX, so at rest only
    * the centre item shows and a neighbour is visible only while the ring slides.
    */
   public void drawOptionRing(Graphics g, byte[] items, int offsetX, int offsetY) {
      int count = this.menuCursor.getCount();
      int current = this.menuCursor.getCurrent();
      int next = current == count - 1 ? 0 : current + 1;
      int previous = current == 0 ? count - 1 : current - 1;
      byte currentItem = items[current];
      byte nextItem = items[next];
      byte previousItem = items[previous];
      GraphicsUtil.saveClip(g);
      g.setClip(this.menuRect.x + offsetX, this.menuRect.y + offsetY, this.menuRect.width, this.menuRect.height);
      this.menuItemTiles.drawCell(g, currentItem, 0, this.menuX + this.menuOffset + offsetX, this.menuY + offsetY - this.menuItemTiles.getCellHeight(), 20);
      this.drawBar(g, this.menuX + this.menuOffset + offsetX, this.menuY + offsetY, currentItem);
      this.menuItemTiles.drawCell(g, nextItem, 0, this.menuRightX + this.menuOffset + offsetX, this.menuY + offsetY - this.menuItemTiles.getCellHeight(), 20);
      this.drawBar(g, this.menuRightX + this.menuOffset + offsetX, this.menuY + offsetY, nextItem);
      this.menuItemTiles.drawCell(g, previousItem, 0, this.menuLeftX + this.menuOffset + offsetX, this.menuY + offsetY - this.menuItemTiles.getCellHeight(), 20);
      this.drawBar(g, this.menuLeftX + this.menuOffset + offsetX, this.menuY + offsetY, previousItem);
      GraphicsUtil.restoreClip(g);
      int arrowY = this.menuY + offsetY;
      int rightX = this.menuRect.x + this.menuRect.width + offsetX;
      int leftX = this.menuRect.x + offsetX;
      GraphicsUtil.drawTransformed(g, this.arrowImage, rightX, arrowY, 36, 0);
      GraphicsUtil.drawTransformed(g, this.arrowShadowImage, rightX, arrowY + 3, 20, 0);
      GraphicsUtil.drawTransformed(g, this.arrowImage, leftX, arrowY, 40, 2);
      GraphicsUtil.drawTransformed(g, this.arrowShadowImage, leftX, arrowY + 3, 24, 2);
   }

   /**
    * Draws the reflection cell with the same id, 2 px below y.
    */
   private void drawBar(Graphics g, int x, int y, int item) {
      this.menuReflectionTiles.drawCell(g, item, 0, x, y + 2, 20);
   }

   /**
    * The stage images are loaded and the timer reset before the slide. The slide runs down by
    * screenHeight + 500 and blends the game colour into the menu colour.
    */
   private void slideToGame() {
      GameFlow.getInstance().loadStageImages();
      GameFlow.getInstance().resetTimer();
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, 0, 0, DisplayMode.screenHeight + 500);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 250, 2111576, 0);
      this.sceneBuffer.addGradient(250, 499, 0, 36414);
   }

   /**
    * The band here blends from 0 into the menu colour over its full 500 px.
    */
   private void slideToTips() {
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, 0, 0, DisplayMode.screenHeight + 500);
      this.sceneBuffer = new Gauge(500, true);
      this.sceneBuffer.addGradient(0, 499, 0, 36414);
   }

   private void slideGameMenuIn() {
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, -DisplayMode.screenHeight - 100, 0, 0);
   }

   private void slideGameMenuOut() {
      this.sceneRoll.setSpeed(10, 30);
      this.sceneRoll.startPath(0, 0, 0, -DisplayMode.screenHeight - 100);
   }

   public void drawGameMenu(Graphics g, int offsetX, int offsetY) {
      this.drawGameMenuPanel(g, offsetX, offsetY);
      this.drawOptionRow(g, this.gameMenu, gameMenuItems, offsetX, offsetY);
   }

   /**
    * Box 0 of the card sprite, at the offset, is filled with the game-menu colour before the
    * sprite is painted over it.
    */
   public void drawGameMenuPanel(Graphics g, int offsetX, int offsetY) {
      this.cardSprite.setPosition(offsetX, offsetY);
      Rect bounds = this.cardSprite.getBox(0, 0);
      g.setColor(2111576);
      bounds.fill(g);
      this.cardSprite.paint(g);
   }

   /**
    * Each item owns two adjacent tiles in cardItemSprite: 2 * id for normal and 2 * id + 1 for the
    * current row. For example, id 3 uses tiles 6 and 7. Only the cursor's visible window is drawn,
    * top row first.
    */
   public void drawOptionRow(Graphics g, ListLayout layout, byte[] items, int offsetX, int offsetY) {
      CircularIndex index = layout.getIndex();
      int first = index.getWindowStart();
      int last = index.getWindowEnd();
      int current = index.getCurrent();
      int x = layout.getX() + offsetX;
      int y = layout.getY() + offsetY;
      int rowHeight = layout.getRowHeight();

      for(int row = first; row <= last; ++row) {
         byte item = items[row];
         if (row == current) {
            this.cardItemSprite.paintTiles(g, (item << 1) + 1, 0, x, y);
         } else {
            this.cardItemSprite.paintTiles(g, item << 1, 0, x, y);
         }

         y += rowHeight;
      }

   }

   /**
    * Acts on the item id at the cursor. Continue with no save shows a notice (state 27) instead.
    * With a save, it restores it and slides into play through state 47. When GameConstants.state
    * is 2, the exit item opens the tips screen (state 33) instead of the exit dialog.
    */
   public void runSelectedItem() {
      int current = this.menuCursor.getCurrent();
      switch(mainMenuItems[current]) {
      case 0:
         this.newGame();
         break;
      case 1:
         if (!SaveManager.hasSaveData()) {
            this.ui.setTitle("开始游戏后才能继续游戏");
            this.setState((byte)27);
         } else {
            SaveManager.getInstance().restore();
            this.setState((byte)47);
         }
         break;
      case 2:
         this.openOptions(false);
         break;
      case 3:
         this.openHelp(false);
         break;
      case 4:
         this.setState((byte)41);
         break;
      case 5:
         if (GameConstants.state != 2) {
            this.showExitDialog();
         } else {
            this.setState((byte)33);
            this.tipsScreen.select((byte)6);
         }
         break;
      case 6:
         this.tipsScreen.openExtra();
         break;
      default:
         break;
      }

   }

   /**
    * With a save, it asks first (state 25), because starting over wipes it. Without one, it clears
    * the tips and slides straight to the health tips.
    */
   private void newGame() {
      if (SaveManager.hasSaveData()) {
         Ui.getInstance().setTitle("新游戏会清空所有记录，是否继续？");
         this.setState((byte)25);
      } else {
         this.tipsScreen.clear();
         this.setState((byte)48);
      }

   }

   /**
    * fromGame records where options were opened from, so rollScene returns there. openHelp does
    * the same for closeHelp.
    */
   public void openOptions(boolean inGame) {
      this.fromGame = inGame;
      if (inGame) {
         this.setState((byte)55);
      } else {
         this.setState((byte)45);
      }

   }

   public void openHelp(boolean inGame) {
      this.fromGame = inGame;
      if (this.fromGame) {
         this.setState((byte)53);
      } else {
         this.setState((byte)43);
      }

   }

   private void showExitDialog() {
      this.setState((byte)13);
   }

   /**
    * Settings are saved and audio stopped before the application quits.
    */
   public void exitGame() {
      SaveManager.saveSettings();
      GameFlow.pauseAll();
      GameMidlet.getInstance().quit();
   }

   public void returnToMenu() {
      this.setState((byte)5);
   }

   /**
    * Step 1 lays out the last end message in the full-screen rect and places the list below it, so
    * it can scroll up from the bottom. Step 2 starts the credits at the bottom edge.
    */
   private void setStage(byte newStage) {
      switch(newStage) {
      case 1:
         this.ui.setTextLayout(GameConstants.endMessages[GameConstants.endMessages.length - 1], this.clipRect);
         this.ui.listPanel.placeBelow();
         break;
      case 2:
         this.stageY = (short)DisplayMode.screenHeight;
         break;
      default:
         break;
      }

      this.stage = newStage;
   }

   /**
    * Without a splash scene, as when GameConstants.state is 1, the credits step draws a single
    * text line instead.
    */
   private void startEnding() {
      if (GameConstants.state != 1) {
         this.splashScreen = new IntroScene();
      }

      this.setStage((byte)1);
   }

   private void updateStage() {
      switch(this.stage) {
      case 1:
         this.updateStageOne();
         break;
      case 2:
         this.updateStageTwo();
         break;
      default:
         break;
      }

   }

   /**
    * Step 2 begins once the text list has scrolled out above; the list keeps scrolling every
    * frame.
    */
   private void updateStageOne() {
      if (this.ui.listPanel.endsAbove()) {
         this.setStage((byte)2);
      }

      this.ui.scrollTo(-2);
   }

   /**
    * The credits rise 2 px per frame. Holding down makes it 4, and holding up gives -2 + 4 = +2,
    * moving them back down. They stop at midY. After that, any key clears the splash and resets
    * the game.
    */
   private void updateStageTwo() {
      if (this.stageY > midY) {
         int step = -2;
         if (keys.wasHeld(KeyMap.downKeys)) {
            step -= 2;
         } else if (keys.wasHeld(KeyMap.upKeys)) {
            step += 4;
         }

         this.stageY += step;
         if (this.stageY <= midY) {
            this.stageY = midY;
         }
      } else if (keys.anyPressed()) {
         this.clearSplash();
         GameFlow.getInstance().resetGame();
      }

   }

   private void clearSplash() {
      this.splashScreen = null;
   }

   /**
    * Step 1 paints the scrolling text. Step 2 draws the credits at stageY, on black when there is
    * no splash scene and on white when there is one.
    */
   private void drawStage(Graphics g) {
      switch(this.stage) {
      case 1:
         GraphicsUtil.clearScreen(g);
         this.ui.paintList(g, this.clipRect);
         break;
      case 2:
         if (this.splashScreen == null) {
            GraphicsUtil.fillScreen(g, 0);
            GraphicsUtil.drawOutlinedString(g, "\u795d\u60a8\u6e38\u620f\u6109\u5feb!", DisplayMode.halfScreenWidth, this.stageY, 16766720, 0, 33);
         } else {
            GraphicsUtil.fillScreen(g, 16777215);
            this.splashScreen.renderCredits(g, DisplayMode.halfScreenWidth, this.stageY);
         }
         break;
      default:
         break;
      }

   }

   private void confirmExit() {
      this.ui.setTitle("确定退出游戏吗？");
   }

   /**
    * On the exit screen, back quits and select returns to the menu.
    */
   private void handleExitInput() {
      if (isBackPressed()) {
         this.exitGame();
      } else if (isSelectPressed()) {
         this.returnToMenu();
      }

   }

   private void drawExitScreen(Graphics g) {
      this.drawMenuBackground(g, 0, 0);
      this.ui.drawAll(g);
      this.drawSoftKey(g, (byte)1, (byte)1);
      this.drawSoftKey(g, (byte)2, (byte)2);
   }

   /**
    * swapSoftKeys swaps sides: side 1 is the left corner normally and the right with swapSoftKeys.
    * Unknown sides or kinds draw nothing. Kind 1 is confirm, 2 back, 3 next, 4 prev, 5 exit.
    */
   public void drawSoftKey(Graphics g, byte side, byte kind) {
      int x = 0;
      boolean rightAligned = false;
      switch(side) {
      case 1:
         if (DisplayMode.swapSoftKeys) {
            x = DisplayMode.screenWidth - 0;
            rightAligned = true;
         } else {
            rightAligned = false;
            x = 0;
         }
         break;
      case 2:
         if (DisplayMode.swapSoftKeys) {
            x = 0;
            rightAligned = false;
         } else {
            x = DisplayMode.screenWidth - 0;
            rightAligned = true;
         }
         break;
      default:
         return;
      }

      int y = DisplayMode.screenHeight - 0;
      Tooltip button = null;
      switch(kind) {
      case 1:
         button = this.confirmButton;
         break;
      case 2:
         button = this.backButton;
         break;
      case 3:
         button = this.nextButton;
         break;
      case 4:
         button = this.prevButton;
         break;
      case 5:
         button = this.exitButton;
         break;
      default:
         return;
      }

      // 40 and 36 are the Graphics values for BOTTOM|RIGHT and BOTTOM|LEFT. The button is pinned
      // to the bottom corner of its side.
      button.render(g, x, y, rightAligned ? 40 : 36);
   }

   /**
    * Returns null for any other kind, including 5, whose exitButton drawSoftKey can draw.
    */
   public Tooltip getButton(byte kind) {
      Tooltip button = null;
      switch(kind) {
      case 1:
         button = this.confirmButton;
         break;
      case 2:
         button = this.backButton;
         break;
      case 3:
         button = this.nextButton;
         break;
      case 4:
         button = this.prevButton;
         break;
      default:
         break;
      }

      return button;
   }

   public void drawLogo(Graphics g, int offsetX, int offsetY) {
      this.logoSprite.paintAt(g, DisplayMode.halfScreenWidth + offsetX, logoY + offsetY);
   }

   /**
    * The 50x50 corner touch areas mirror the side swap used by drawSoftKey and loadButtons, so
    * each area lies under its drawn button.
    */
   private void initTouchAreas() {
      Rect bottomLeft = new Rect(0, DisplayMode.screenHeight - 50, 50, 50);
      Rect bottomRight = new Rect(DisplayMode.screenWidth - 50, DisplayMode.screenHeight - 50, 50, 50);
      if (DisplayMode.swapSoftKeys) {
         leftRect = bottomRight;
         rightRect = bottomLeft;
      } else {
         leftRect = bottomLeft;
         rightRect = bottomRight;
      }

      fullRect = new Rect(0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight);
   }

   /**
    * Action 0 means pressed, 1 dragged, 2 repeated, 3 held and 4 released. Any other action skips
    * the input check and tests only the position.
    */
   public boolean isTouched(Rect area, int action) {
      if (!DisplayMode.debugMode) {
         return false;
      } else if (action == 4) {
         if (!input.wasReleased(CanvasKeyMap.firstKey)) {
            return false;
         }
      } else if (action == 0) {
         if (!input.isPressed(CanvasKeyMap.firstKey)) {
            return false;
         }
      } else if (action == 1) {
         if (!input.isDragged(CanvasKeyMap.firstKey)) {
            return false;
         }
      } else if (action == 2) {
         if (!input.wasRepeated(CanvasKeyMap.firstKey)) {
            return false;
         }
      } else if (action == 3 && !input.wasHeld(CanvasKeyMap.firstKey)) {
         return false;
      }

      boolean touched = false;
      if (input.isInside(area)) {
         touched = true;
      }

      return touched;
   }

   /**
    * The list is built once over levelIndexTable, with a window of 12 rows.
    */
   private void createLevelList() {
      if (this.levelList == null) {
         this.levelList = new CircularIndex(GameConstants.levelIndexTable.length, 12);
      }

   }

   /**
    * The back key hands item 6 to confirmButton's listener. startSelectedLevel starts the chosen
    * entry.
    */
   private void updateLevelList() {
      if (keys.isPressed(KeyMap.upKeys)) {
         this.levelList.movePrevEnabled();
      } else if (keys.isPressed(KeyMap.downKeys)) {
         this.levelList.moveNextEnabled();
      } else if (isBackPressed()) {
         this.confirmButton.showItem(6);
      }

   }

   public void startSelectedLevel() {
      int current = this.levelList.getCurrent();
      byte chapter = GameConstants.levelIndexTable[current][0];
      byte level = GameConstants.levelIndexTable[current][1];
      GameFlow.getInstance().startStage(chapter, level);
   }

   /**
    * The window is centred on ui.getCenteredY(0), and each label reads chapter_level. Anchor 65 is
    * BASELINE|HCENTER.
    */
   private void drawLevelList(Graphics g) {
      GraphicsUtil.clearScreen(g);
      CircularIndex list = this.levelList;
      int rowHeight = 20;
      // The window's top sits half its height above the centre line: with a 12-row window, 12 * 20
      // / 2 = 120 px above. The current row is drawn in colour 65280 and the others in 16777215.
      int top = this.ui.getCenteredY(0) - list.getWindowSize() * rowHeight / 2;
      int first = list.getWindowStart();
      int last = list.getWindowEnd();
      int current = list.getCurrent();
      int centerX = DisplayMode.halfScreenWidth;

      for(int row = first; row <= last; ++row) {
         int y = top + (row - first) * rowHeight;
         int color = row == current ? 65280 : 16777215;
         byte chapter = GameConstants.levelIndexTable[row][0];
         byte level = GameConstants.levelIndexTable[row][1];
         String label = "" + chapter + "_" + level;
         g.setColor(color);
         g.drawString(label, centerX, y, 65);
      }

      this.drawSoftKey(g, (byte)1, (byte)1);
   }

   /**
    * The last Tooltip argument flips with swapSoftKeys, so every button sits on the mirrored side.
    * exitButton reuses prevButton's cells 6 and 7.
    */
   public void loadButtons() {
      ResourceLoader loader = new ResourceLoader("/r1", false);
      String[] names = new String[]{"button.png", "button.sprite"};
      MediaResource[] resources = loader.loadAll(names);
      Image image = resources[0].createImage();
      SpriteLoader spriteLoader = new SpriteLoader(resources[1]);
      this.buttonSheet = new Sprite(image, spriteLoader);
      CommandQueue queue = CommandQueue.getInstance();
      if (DisplayMode.swapSoftKeys) {
         this.confirmButton = new Tooltip(this.buttonSheet, 0, 1, true);
         this.backButton = new Tooltip(this.buttonSheet, 2, 3, false);
         this.nextButton = new Tooltip(this.buttonSheet, 4, 5, true);
         this.prevButton = new Tooltip(this.buttonSheet, 6, 7, false);
         this.exitButton = new Tooltip(this.buttonSheet, 6, 7, false);
      } else {
         this.confirmButton = new Tooltip(this.buttonSheet, 0, 1, false);
         this.backButton = new Tooltip(this.buttonSheet, 2, 3, true);
         this.nextButton = new Tooltip(this.buttonSheet, 4, 5, false);
         this.prevButton = new Tooltip(this.buttonSheet, 6, 7, true);
         this.exitButton = new Tooltip(this.buttonSheet, 6, 7, true);
      }

      this.confirmButton.setListener(queue);
      this.backButton.setListener(queue);
      this.nextButton.setListener(queue);
      this.prevButton.setListener(queue);
      this.exitButton.setListener(queue);
      // actionMenu and itemMenu flip sides when fullScreen or swapSoftKeys is set.
      if (!DisplayMode.fullScreen && !DisplayMode.swapSoftKeys) {
         GameFlow.getInstance().actionMenu = new Tooltip(this.buttonSheet, 8, 9, false);
         GameFlow.getInstance().itemMenu = new Tooltip(this.buttonSheet, 10, 11, true);
      } else {
         GameFlow.getInstance().actionMenu = new Tooltip(this.buttonSheet, 8, 9, true);
         GameFlow.getInstance().itemMenu = new Tooltip(this.buttonSheet, 10, 11, false);
      }

      GameFlow.getInstance().actionMenu.setListener(queue);
      GameFlow.getInstance().itemMenu.setListener(queue);
   }

   /**
    * Both buttons use frame 0 of sprite 5 from group 20, differing only in the last Tooltip flag.
    * That group is loaded by loadSprites before step 60 calls this.
    */
   public void initMenuSprites() {
      Sprite sprite = ImageCache.getSprite((byte)20, 5);
      CommandQueue queue = CommandQueue.getInstance();
      this.yesButton = new Tooltip(sprite, 0, 0, false);
      this.noButton = new Tooltip(sprite, 0, 0, true);
      this.yesButton.setListener(queue);
      this.noButton.setListener(queue);
   }

   /**
    * The indexes follow the names array. The logo sprite is skipped when GameConstants.state is 1.
    * menuItemTiles and menuReflectionTiles hold 7 cells, one per item id 0..6; numberTiles holds 13.
    */
   public void loadLogoAssets() {
      ResourceLoader loader = new ResourceLoader("/r1", false);
      String[] names = new String[]{"gameLogo.png", "gameLogo.sprite", "mainMenu.png", "nums.png", "mainMenuDaoYing.png", "mainMenuJianTou.png", "mainMenuJianTouDaoYing.png"};
      MediaResource[] resources = loader.loadAll(names);
      if (GameConstants.state != 1) {
         Image image = resources[0].createImage();
         SpriteLoader spriteLoader = new SpriteLoader(resources[1]);
         this.logoSprite = new Sprite(image, spriteLoader);
      }

      this.menuItemTiles = TileSet.create(resources[2].createImage(), 7, 1);
      this.numberTiles = TileSet.create(resources[3].createImage(), 1, 13);
      this.menuReflectionTiles = TileSet.create(resources[4].createImage(), 7, 1);
      this.arrowImage = resources[5].createImage();
      this.arrowShadowImage = resources[6].createImage();
   }

   /**
    * The main menu, logo animation and drawLogoMenu read these fields, so loadLogoAssets must run
    * again before those screens draw.
    */
   public void releaseTitleImages() {
      this.logoSprite = null;
      this.menuItemTiles = null;
      this.menuReflectionTiles = null;
      this.arrowImage = null;
      this.arrowShadowImage = null;
   }

   /**
    * Allocated once, at screen size.
    */
   private void createBuffer() {
      if (this.buffer == null) {
         this.buffer = Image.createImage(DisplayMode.screenWidth, DisplayMode.screenHeight);
         this.bufferGraphics = this.buffer.getGraphics();
      }

   }

   /**
    * The whole frame is drawn into the offscreen image and then copied at 0,0 with TOP|LEFT (20).
    */
   private void drawBuffered(Graphics g) {
      this.drawByState(this.bufferGraphics);
      g.drawImage(this.buffer, 0, 0, 20);
   }

   private void createSoundSetup() {
      this.soundPrompt = new PromptScreen(GameConstants.musicEnabled);
   }

   private void updateSoundSetup() {
      this.soundPrompt.update();
   }

   /**
    * The prompt's result is checked while drawing. Once it closes, the chosen sound setting is
    * applied, the prompt is dropped and loading begins.
    */
   private void drawSoundSetup(Graphics g) {
      this.soundPrompt.paint(g);
      if (this.soundPrompt.isClosed()) {
         if (this.soundPrompt.accepted) {
            this.turnSoundOn();
         } else {
            this.turnSoundOff();
         }

         this.soundPrompt = null;
         this.startLoading();
      }

   }

   /**
    * The tips screen fills the width and all but the bottom 24 px.
    */
   private void initTipsScreen() {
      Rect rect = new Rect();
      rect.x = 0;
      rect.width = DisplayMode.screenWidth;
      rect.y = 0;
      rect.height = DisplayMode.screenHeight - 24;
      this.tipsScreen = new PromptScreen(rect);
   }

   private void openTipsScreen() {
      this.tipsScreen.open();
   }

   private void updateTipsScreen() {
      this.tipsScreen.update();
   }

   private void paintTipsScreen(Graphics g) {
      this.tipsScreen.paint(g);
   }

   public void drawChannelLabel(Graphics g) {
      GraphicsUtil.drawShadowString(g, GameConstants.channelCode + "专用", DisplayMode.halfScreenWidth, DisplayMode.screenHeight - 2, 16766720, 0, 33);
   }

   /**
    * Back re-enters loading, which restarts the bar at 0. The guard flags skip the work already
    * done.
    */
   private void handleInfoInput() {
      if (isBackPressed()) {
         this.setState((byte)4);
      }

   }

   /**
    * Two lines are drawn above the centre and two below, all bottom-anchored (33), in two colours.
    */
   private void drawTestNotice(Graphics g) {
      GraphicsUtil.clearScreen(g);
      int centerX = DisplayMode.halfScreenWidth;
      int centerY = DisplayMode.halfScreenHeight;
      int lineHeight = GraphicsUtil.fontHeight + 2;
      int anchor = 33;
      g.setColor(16766720);
      g.drawString("此为星辰测试版本", centerX, centerY - 2 * lineHeight, anchor);
      g.drawString("只限于" + GameConstants.channelCode + "公司使用", centerX, centerY - lineHeight, anchor);
      g.setColor(16711680);
      g.drawString("如您从其它渠道获得", centerX, centerY + lineHeight, anchor);
      g.drawString("请勿转发，谢谢合作！", centerX, centerY + 2 * lineHeight, anchor);
      this.drawSoftKey(g, (byte)1, (byte)1);
   }

   /**
    * The dialog text goes into a rect inset 10 px at the sides, 5 px at the top and 30 px at the
    * bottom. It is shown in phase 1 of updateTips.
    */
   private void showHealthTips() {
      this.tipsRect = new Rect(10, 5, DisplayMode.screenWidth - 20, DisplayMode.screenHeight - 35);
      Ui.getInstance().setTextAndShow("\\y3\u5f15\u8a00\n\\y1\u7531\u4e8e\u5e94\u5bf9\u7a81\u53d1\u6027\u707e\u96be\u77e5\u8bc6\u666e\u53ca\u7387\u4e0d\u8db3\uff0c\u4eba\u4eec\u4e0d\u6e05\u695a\u8be5\u5982\u4f55\u81ea\u6551\u4e0e\u6025\u6551\u3002\u6bcf\u5f53\u707e\u96be\u964d\u4e34\uff0c\u603b\u4f1a\u6709\u4eba\u56e0\u4e3a\u7f3a\u4e4f\u8fd9\u4e9b\u77e5\u8bc6\u800c\u4ed8\u51fa\u751f\u547d\u3002\u6709\u9274\u4e8e\u6b64\uff0c\u5e0c\u671b\u672c\u6e38\u620f\u666e\u53ca\u7684\u8fd9\u4e9b\u77e5\u8bc6\u3002\u80fd\u4e3a\u60a8\u5e26\u6765\u5e2e\u52a9\u3002\n\\y2\u8981\u628a\u6025\u6551\u77e5\u8bc6\u666e\u53ca\u5230\u8001\u767e\u59d3\u4e4b\u4e2d\u53bb\u3002\n\u4e2d\u534e\u533b\u5e08\u534f\u4f1a\u4f1a\u957f\u2014\u6bb7\u5927\u594e", this.tipsRect);
      this.tipsPhase = 1;
   }

   /**
    * In phase 1, back closes the dialog. In phase 3, a second back starts the fade. In phase 2,
    * tipsFade climbs 5 per frame to 100 (20 frames) and the game begins.
    */
   private void updateTips() {
      switch(this.tipsPhase) {
      case 1:
         if (isBackPressed()) {
            this.ui.textPanel.revealAll();
            this.tipsPhase = 3;
         }
         break;
      case 2:
         this.tipsFade += 5;
         if (this.tipsFade >= 100) {
            this.tipsFade = 100;
            GameFlow.getInstance().startGameLevel(1);
         }
         break;
      case 3:
         if (isBackPressed()) {
            this.tipsFade = 0;
            this.tipsPhase = 2;
         }
         break;
      default:
         break;
      }

   }

   /**
    * During the fade, tipsFade is the overlay amount from 0 to 100; otherwise the next button is
    * shown.
    */
   private void drawTips(Graphics g) {
      GraphicsUtil.clearScreen(g);
      Ui.getInstance().paintList(g, this.tipsRect);
      if (this.tipsPhase == 2) {
         Ui.drawBackground(g, 0, this.tipsFade);
      } else {
         this.drawSoftKey(g, (byte)1, (byte)3);
      }

   }
}
