/*
 * Runs the in-game half of the program as one lazily created singleton, driven by a byte state
 * that update and paint both switch on. setState runs each state's side effect before storing the
 * value, so entry work such as loading, popups, transitions and the codex happens once per change.
 * A stage loads over many frames in state 1, slides away in state 20 and then plays in state 2.
 * During play a phase byte chooses between world updates and scripted sequences run through the
 * runCommand and checkCommand pair. The class also holds the sound players, save and restart
 * paths, the countdown, the codex screen and the tutorial lessons.
 */
package game;

import app.graphics.MapRenderer;
import app.graphics.ScrollBuffer;
import app.graphics.TileGrid;
import app.graphics.Viewport;
import app.input.KeyMap;
import app.sprite.DisplayMode;
import app.sprite.GameCanvas;
import app.sprite.GameUtils;
import app.sprite.Gauge;
import app.sprite.GraphicsUtil;
import app.sprite.MediaResource;
import app.sprite.Rect;
import app.sprite.ResourceLoader;
import app.sprite.Rect2;
import app.sprite.SoundPlayer;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;
import app.sprite.TileSet;

import game.actor.Actor;
import game.actor.BattleScene;
import game.actor.FadeEffect;
import game.actor.LevelRecord;
import game.actor.Pickup;
import game.actor.Projectile;
import game.data.TextRecord;
import game.data.TriggerData;
import game.layout.QuadGrid;
import game.level.HintPopup;
import game.level.PathWalker2;
import game.level.Portal;
import game.level.Sensor;
import game.scene.Checkpoint;
import game.widget.CircularIndex;
import game.widget.ListLayout;
import game.widget.Node;
import game.widget.PathTracker;
import game.widget.RangeValue;
import game.widget.ScrollState;
import game.widget.ScrollText;
import game.widget.TableGrid;
import game.widget.Tooltip;

import app.board.InventoryScreen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance exists, created by getInstance; the constructor is private and the static
 * block starts the sound threads when the class is first loaded.
 */
public class GameFlow {
    /**
     * Set on the first getInstance call and never cleared here, so every caller shares one game
     * state.
     */
    private static GameFlow instance;
    /**
     * The screen state that update and paint dispatch on. It is assigned only inside setState,
     * after that state's side effect has run.
     */
    private byte state;
    /**
     * Raised by setState(19) and lowered again by resumeIfPending, so the result screen resumes at
     * most once per opening.
     */
    private boolean resumePending;
    private static TileSet tileSet;
    /**
     * Both players stay null when sound is disabled, and every sound helper below checks for null
     * first, so they all become no-ops.
     */
    private static SoundPlayer musicSound;
    private static SoundPlayer effectSound;
    /**
     * Cursor of the two-row list built by initMap and moved by handleMapInput.
     */
    private CircularIndex menuIndex;
    private ListLayout tableGrid;
    private static byte[] keyCodes;
    private String[] options = {"继续剧情", "跳过剧情"};
    /**
     * 1 lets the world update each frame and 2 hands the frame to ScriptRunner. prevPhase keeps
     * the value before the last setPhase.
     */
    private byte phase;
    private byte prevPhase;
    /**
     * Loading progress, 0 to 100 in steps of 5. updateLoading runs a load step for some of those
     * values, and drawLoadingScreen turns the value into the bar width.
     */
    private byte timer;
    /**
     * Moves the loading screen from 0,0 up to 0,-screenHeight while state 20 runs, and paint
     * offsets the screen by its current position.
     */
    private PathWalker walker;
    private Image anyKeyImage;
    private Sprite warningSprite;
    private Image continueImage;
    public Tooltip actionMenu;
    public Tooltip itemMenu;
    /**
     * The map file's optional focus actor. The four shorts below are read only when this flag is
     * true, and startLevel uses them only when the player is not on stage.
     */
    private boolean hasFocus;
    private short focusKind;
    private short focusSlot;
    private short focusId;
    private short focusPointId;
    /**
     * Name of the object file read by loadGameFile from /r2, or null when the map names none.
     */
    private String mapFileName;
    /**
     * Level file handed to LevelData.loadLevel, or null when absent.
     */
    private String gameFileName;
    /**
     * Page file for spriteMenu, or null; loadSpriteMenu skips all menu loading when it is null.
     */
    private String titleFileName;
    /**
     * Replaced by readTitleFileName on every map read and set to null by clearSpriteMenu, so it is
     * usable only between a map read and the next clear.
     */
    public SpriteMenu spriteMenu = new SpriteMenu();
    public String tileImageName;
    public String tileFileName;
    /**
     * Inclusive tile-row range for the scroll buffer, read from the map header and interpreted by
     * applyMap.
     */
    private short firstScrollRow;
    private short lastScrollRow;
    private TileSet mapTileSet;
    /**
     * First layer of the tile grid loaded in initRegions, shared with scrollPanel in applyMap.
     */
    private short[][] mapData;
    public ScrollPanel scrollPanel;
    private ScrollBuffer scrollBuffer;
    public Viewport viewport;
    /**
     * One shake renderer reused for the whole run; the ViewScroller made in startLevel receives it
     * so camera and shake work together.
     */
    private MapRenderer shaker = new MapRenderer();
    private boolean useViewState;
    private boolean hasViewState;
    private ImageEffect effect;
    private ImageEffect effect2;
    /**
     * Null after a clear or restart until startLevel builds a new one, so the camera commands and
     * updateWorld need a started level.
     */
    private ViewScroller scroller;
    /**
     * 0 means no stage is loaded, since clearSaveState zeroes both chapter and stage;
     * drawSavePopup and enterStage rely on this.
     */
    public byte chapter;
    public byte stage;
    private short activePortalId;
    /**
     * The record a level starts from. Every start path assigns it before enterStage, and
     * startLevel and several restarts read its spawnId and checkpointId.
     */
    public LevelRecord stageState;
    public int stageX;
    public int stageY;
    /**
     * Height in pixels of the black bars drawn top and bottom by drawFadeBars. Fade commands move
     * it toward their target.
     */
    private byte fadeAmount;
    private int flashColor;
    /**
     * Flash progress from 0 to 100, advanced by the step value of the flash command.
     */
    private byte flashPercent;
    private boolean flashActive;
    private boolean flashRising;
    /**
     * Frames left for the current wait command.
     */
    public int countdown;
    /**
     * Five script variables, named intVar1 to intVar5 by the hash of their names; see varIndex.
     */
    public static int[] intVars = new int[5];
    private Gauge gauge;
    private short gaugeAnim;
    /**
     * Built on first use by openSavePopup and reused for every later popup.
     */
    private PathTracker savePopup;
    /**
     * Pool of projectiles, starting empty and filled with 15 by initParticles. Every member is
     * updated and painted each frame along with the world.
     */
    private Vector screens = new Vector();
    private short currentCheckpointId;
    /**
     * Snapshot taken at the last checkpoint. restartFromCheckpoint builds the next stageState from
     * it.
     */
    private LevelRecord pendingState = new LevelRecord();
    /**
     * Mini map grid and its screen viewport, created by createMiniMap on each level start.
     */
    private MapTile overlayGrid;
    private Viewport hudViewport;
    private int colorA = 16052433;
    private int colorB = 16773191;
    private int colorC = 16725116;
    /**
     * Kind of the running transition: 2 reveals the world, while 3, 4 and 5 cover the screen and
     * then go on to a portal stage, the continue prompt or state 3.
     */
    private byte transitionType;
    private QuadGrid transition;
    /**
     * Stage title scroller, created by createStageTitle during loading and shown by startLevel.
     */
    private ScrollState scrollState;
    private ScrollText scrollText;
    /**
     * One cursor and one list per codex tab; each cursor belongs to the list built next to it in
     * initGrids.
     */
    private CircularIndex cursorA;
    private CircularIndex cursorB;
    private CircularIndex cursorC;
    private CircularIndex cursorD;
    private CircularIndex cursorE;
    private ListLayout gridA;
    private ListLayout gridB;
    private ListLayout gridC;
    private ListLayout gridD;
    private ListLayout gridE;
    /**
     * Each value is a codex entry id, used as an index into SaveData.flags and as the key for
     * findText. Its position in the array is its row in the tab.
     */
    public static final byte[] gridAKeys = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25};
    public static final byte[] gridBKeys = {26,27,28,29,30,31,32,33,34,35};
    public static final byte[] gridDKeys = {58,59,60,61,62,63,64,65,66,67,68};
    public static final byte[] gridCKeys = {49,50,51,52,53,54,55,56,57};
    public static final byte[] gridEKeys = {36,37,38,39,40,41,42,43,44,45,46,47,48};
    private TableGrid tableLayout;
    private Image rowLineImage;
    private Sprite cursorSprite;
    private Sprite tabMarker;
    private TileSet tileCells;
    private TileSet tabTitles;
    private TileSet tabIcons;
    private Image headerImage;
    private PathTracker collectionPanel = new PathTracker();
    private Rect listRect = new Rect();
    private Rect textRect = new Rect();
    private Gauge gaugeMain;
    /**
     * Selected codex tab, 0 to 4, wrapping at both ends in handleCollectionInput.
     */
    private byte selectIndex;
    /**
     * Cells of tabIcons drawn left to right, so the strip shows the cells in reverse order.
     */
    private static final int[] iconFrames = {4, 3, 2, 1, 0};
    private RangeValue rangeValue;
    /**
     * timerActive is false for levels whose countdown is 0 or less. timeUp latches once the time
     * runs out.
     */
    private boolean timerActive;
    private boolean timeUp;
    public Image hudImage;
    public TileSet hudDigits;
    /**
     * Frames left until the next second is removed; tickCountdown refills it to 8.
     */
    private int countdownFrames;
    /**
     * Cells for the HUD clock: slots 0 and 1 hold the second digits, slot 2 the fixed cell 10, and
     * slots 3 and 4 the minute digits.
     */
    private int[] countdownDigits = new int[5];
    /**
     * Tutorial hint texts. applyKeyTexts replaces all twelve with key-name wording on touch
     * devices outside keypad mode, and the replacement lasts for the rest of the run.
     */
    private static String hintSelectKnife = "请按6键选中小刀。";
    private static String hintPickKnife = "请按5键选择小刀。";
    private static String hintSelectCraft = "请按8键，选中合成项。";
    private static String hintConfirmItem = "请按5键选中当前项。";
    private static String hintSelectCloth = "请按6键，选中布料。";
    private static String hintCraftBandage = "请按5键合成绷带。";
    private static String hintCrouch = "按8键趴下。";
    private static String hintMove = "按6键移动。";
    private static String hintOpenDoor = "站立时，按5键可以开门。";
    private static String hintClimbWall = "在墙壁边缘，按2键爬墙。";
    private static String hintClimbUp = "抓住墙后，按2键爬上去。";
    private static String hintBreakBox = "在箱子前按5键，打破箱子";
    private Sprite hintSprite;
    private String currentText;
    /**
     * Selects the lesson run in state 9: 1 inventory, 2 move, 3 door, 4 climb. Each lesson keeps
     * its own step byte below.
     */
    private byte lessonType;
    private byte inventoryStep;
    private byte moveStep;
    private byte doorStep;
    private byte climbStep;
    /**
     * The hint popup that ControlAction level objects show and close.
     */
    public HintPopup popup = new HintPopup();

    static {
        // Runs once when the class is loaded, before the first instance exists.
        initStatics();
    }

    /**
     * Lazy creation with no locking, so the first call must come from the thread that drives the
     * game.
     */
    public static GameFlow getInstance() {
        if (instance == null) {
            instance = new GameFlow();
        }
        return instance;
    }

    private GameFlow() {
        // The viewport and scroll panel must exist before anything else, because Actor.map is set
        // to the panel here and clearMap and startLevel use both.
        initLayout();
        resumePending = false;
    }

    public byte getState() {
        return state;
    }

    /**
     * The side effect for the new state runs before the field is assigned, so handlers such as
     * openSavePopup or initCollection still see the previous state. Case 3 keeps chapter and stage
     * because clearSaveState zeroes them. Case 19 arms resumePending, which the next updateIntro
     * consumes exactly once.
     */
    public void setState(byte state) {
        // States with no case below, such as 2, 9, 14 and 16, only store the new value.
        switch (state) {
            case 1:
                resetTimer();
                break;
            case 3:
                // 重置挑战状态，保留章节和关卡
                byte savedChapter = this.chapter;
                byte savedStage = this.stage;
                clearSaveState();
                this.chapter = savedChapter;
                this.stage = savedStage;
                break;
            case 5:
                openSavePopup();
                break;
            case 6:
                initAliases();
                break;
            case 12:
                SceneController.getInstance().onShow();
                break;
            case 13:
                initTransition();
                break;
            case 18:
                initCollection();
                break;
            case 17:
                LevelController.getInstance().setState((byte) 1);
                break;
            case 20:
                initLoadingSlide();
                break;
            case 15:
                initMap();
                break;
            case 19:
                ResultScreen.getInstance().open();
                resumePending = true;
                break;
        }
        this.state = state;
    }

    /**
     * Called at the end of updateIntro, so the result screen resumes after one more world frame.
     * The clear also sets chapter to 0, which drawSavePopup later checks.
     */
    private void resumeIfPending() {
        if (resumePending) {
            resumePending = false;
            clearSaveState();
            ResultScreen.getInstance().resume();
        }
    }

    public void update(){
		// While the main menu overlay is open it takes the whole tick, and no state below is
		// updated.
		if (MainScreen.getInstance().menuOpen) {
			MainScreen.getInstance().updateOverlay();
		} else {
			// States with no case here, such as 3 and 14, do nothing per frame; 14 is only
			// painted.
			switch (state) {
                case 1:
                    updateLoading();
                    break;
				case 2:
					updateIntro();
					break;
                case 5:
                    updateSavePopup();
                    break;
                case 6:
                    updateContinuePrompt();
                    break;
                case 9:
                    updateLesson();
                    break;
                case 12:
                    SceneController.getInstance().onTick();
                    break;
                case 13:
                    updateTransitionState();
                    break;
                case 15:
                    handleMapInput();
                    break;
                case 16:
                    InventoryScreen.getInstance().update();
                    break;
                case 17:
                    LevelController.getInstance().update();
                    break;
                case 18:
                    handleCollectionInput();
                    break;
                case 19:
                    ResultScreen.getInstance().update();
                    break;
                case 20:
                    updateLoadingSlide();
                    break;
            }
		}
	}
    public void paint(Graphics g){
        boolean ok = true;
		// The state's picture is drawn under an open menu only when the display mode asks for it.
		if (MainScreen.getInstance().menuOpen && !DisplayMode.drawBehindOverlay) {
			ok = false;
		}
        if(ok){
            switch (state) {
                case 1:
                    drawLoadingScreen(g, 0, 0);
                    break;
				case 2:
					drawWorldLayer(g);
					break;
                case 5:
                    drawSavePopup(g);
                    break;
                case 6:
                    drawContinuePrompt(g);
                    break;
				case 9:
					drawLesson(g);
					break;
                case 12:
                    SceneController.getInstance().paintScene(g, SceneController.getInstance().currentScene);
                    break;
                case 13:
                    drawTransitionState(g);
                    break;
                case 14:
                    drawWorldLayer(g);
                    break;
                case 15:
                    drawMapState(g);
                    break;
                case 16:
                    InventoryScreen.getInstance().draw(g);
                    break;
                case 17:
                    LevelController.getInstance().draw(g);
                    break;
                case 18:
                    drawCollection(g);
                    break;
                case 19:
                    ResultScreen.getInstance().draw(g);
                    break;
                case 20:
                    GraphicsUtil.clearScreen(g);
                    // The walker's position shifts the whole loading screen, which makes it slide
                    // upward during state 20.
                    drawLoadingScreen(g, walker.getCurrentX(), walker.getCurrentY());
                    break;
            }
        }
        // The overlay is drawn only while the main screen is in its state 8.
        if (MainScreen.getInstance().menuOpen && MainScreen.getInstance().getState() == 8) {
            MainScreen.getInstance().drawOverlay(g);
        }
    }

    private static void initStatics() {
        // With sound off nothing is created, and every sound helper below sees null players.
        if (!GameConstants.soundEnabled) {
            return;
        }
        musicSound = new SoundPlayer(true);
        // Each player runs on its own thread, started once for the whole run.
        new Thread(musicSound).start();
        effectSound = new SoundPlayer(false);
        new Thread(effectSound).start();
    }

    /**
     * Loads the current stage's music and effect names from /r4, each with loop count 1, into the
     * two players, then reapplies the saved volume.
     */
    private void playStageMusic() {
        if (musicSound != null) {
            String[] names = musicNames(chapter, stage);
            int[] loops = new int[names.length];
            GameUtils.fillInts(loops, 1);
            musicSound.load("/r4", names, loops);
        }
        if (effectSound != null) {
            String[] names = effectNames(chapter, stage);
            int[] loops = new int[names.length];
            GameUtils.fillInts(loops, 1);
            effectSound.load("/r4", names, loops);
        }
        setSoundVolume(SaveManager.volume);
    }

    public static void setSoundVolume(int volume) {
        int musicVol = volume;
        // Effects play 20 louder than music whenever the volume is positive; volume 50 gives music
        // 50 and effects 70, while 0 stays 0 for both.
        int effectVol = volume > 0 ? volume + 20 : volume;
        if (musicSound != null) {
            musicSound.setVolume(musicVol);
        }
        if (effectSound != null) {
            effectSound.setVolume(effectVol);
        }
    }

    public static void stopAllSound() {
        stopMusic();
        stopEffects();
    }

    public static void stopMusic() {
        if (musicSound != null) {
            musicSound.stop();
        }
    }

    public static void stopEffects() {
        if (effectSound != null) {
            effectSound.stop();
        }
    }

    public static void pauseAll() {
        if (musicSound != null) {
            musicSound.pause();
        }
        if (effectSound != null) {
            effectSound.pause();
        }
    }

    /**
     * The stage is ignored. Chapter 4 reuses the chapter 3 track, any chapter outside 1 to 4
     * leaves the first name null, and "die.mid" is always second.
     */
    private static String[] musicNames(int chapter, int stage) {
        String music = null;
        if (chapter == 1) {
            music = "s1.mid";
        } else if (chapter == 2) {
            music = "s2.mid";
        } else if (chapter == 3) {
            music = "s3.mid";
        } else if (chapter == 4) {
            music = "s3.mid";
        }
        return new String[] { music, "die.mid" };
    }

    /**
     * Returns the same nine names whatever the chapter and stage.
     */
    private static String[] effectNames(int chapter, int stage) {
        return new String[] {
            "2.wav", "10.wav", "11.wav", "12.wav",
            "8.wav", "9.wav", "1.wav", "3.wav", "4.wav"
        };
    }

    public static void playEffect(String name, int loop) {
        if (effectSound != null) {
            effectSound.play(name, loop);
        }
    }

    public static void playMusic(String name, int loop) {
        if (musicSound != null) {
            musicSound.play(name, loop);
        }
    }

    /**
     * Reports stopped when there is no player, so callers waiting for music to end do not wait
     * forever with sound off.
     */
    public static boolean isMusicStopped() {
        if (musicSound != null) {
            return musicSound.isStopped();
        }
        return true;
    }

    public static void setMusicVolume(int volume) {
        if (musicSound != null) {
            musicSound.setVolume(volume);
        }
    }

    public static String getMusicName() {
        if (musicSound != null) {
            return musicSound.getCurrentName();
        }
        return null;
    }

    public static void playMusicSequence(String first, String second, int loop) {
        if (musicSound != null) {
            musicSound.playSequence(first, second, loop);
        }
    }

    /**
     * Chapter 3 while GameConstants.state is 5 leaves for the main screen's state 23 without
     * loading. Chapter 4 first calls resetGame, which zeroes chapter and stage, so the equality
     * check below always takes the full-load branch.
     */
    private void enterStage(int chapter, int stage) {
        if (chapter == 3) {
            switch (GameConstants.state) {
                case 5:
                    MainScreen.getInstance().setState((byte) 23);
                    return;
            }
        }
        if (chapter == 4) {
            resetGame();
        }
        if (chapter == 5) {
            MainScreen.getInstance().setState((byte) 20);
        }
        // The same chapter and stage restart in place and keep the loaded images. Any other pair
        // clears everything and reloads through state 1.
        if (this.chapter == chapter && this.stage == stage) {
            restartStage();
        } else {
            clearSaveState();
            this.chapter = (byte) chapter;
            this.stage = (byte) stage;
            // Needed before state 1 begins painting, because drawLoadingScreen uses the warning
            // sprite and the any-key image.
            loadStageImages();
            setState((byte) 1);
        }
    }

    /**
     * Loads the loading screen's any-key image and its warning sprite from /r12. The sprite takes
     * its image from the second resource and its frames from the third.
     */
    public void loadStageImages() {
        ResourceLoader loader = new ResourceLoader("/r12", false);
        MediaResource[] resources = loader.loadAll(new String[] {
            "anyKeyContinue.png", "jingBaoDeng.png", "jingBaoDeng.sprite"
        });
        anyKeyImage = resources[0].createImage();
        warningSprite = new Sprite(resources[1].createImage(), new SpriteLoader(resources[2]));
    }

    /**
     * Called once the slide into play ends, since these images are drawn only on the loading
     * screen.
     */
    private void releaseStageImages() {
        warningSprite = null;
        anyKeyImage = null;
    }

    /**
     * Uses the non-releasing clear(false) variants, so tile sets and images stay loaded; only
     * per-run state is dropped. loadScene re-reads the map, which recreates spriteMenu and the
     * file names that clearSpriteMenu set to null. initImageEffect, particles, layers and
     * objects are then rebuilt in the same order as the loading sequence.
     */
    private void restartStage() {
        clearMap(false);
        releaseImageEffect(false);
        GameData.getInstance().release(false, true);
        GameData.getInstance().reset(false);
        LevelData.getInstance().reload(false);
        GameDataManager.getInstance().reset(false);
        Scene.getInstance().clearAll(false);
        clearSpriteMenu(false);
        stopAllSound();
        releaseParticles();
        scroller = null;
        // Asks for collection after dropping the old stage objects and before the reload allocates
        // new ones.
        System.gc();
        loadScene();
        applyMap();
        initImageEffect();
        if (GameData.getInstance().worldLoaded) {
        }
        // loadScene made a new hero; it takes the player images kept from the first load.
        GameData.getInstance().attachWorldSprites();
        FloatingText.initPool();
        initParticles();
        LevelData.getInstance().initSprites();
        LevelData.getInstance().finishLoad();
        GameDataManager.getInstance().updateEntries();
        SaveManager.applySettings();
        loadSpriteMenu();
        startLevel();
    }

    /**
     * The world advances in every phase. The countdown and the soft-key menus advance only during
     * free play.
     */
    private void updateIntro() {
        updateWorld();
        if (isPlayingStory()) {
            tickCountdown();
            checkTutorialPrompt();
        }
        resumeIfPending();
    }

    /**
     * Soft keys work only when the player can open a menu. Under swapped soft keys or full screen
     * the left key opens item 28 and the right key item 27; otherwise the sides are reversed.
     */
    private void checkTutorialPrompt() {
        if (!GameData.getInstance().world.canOpenMenu()) {
            return;
        }
        if (GameCanvas.keys.isPressed(KeyMap.gameA) || MainScreen.getInstance().isTouched(MainScreen.leftRect, 0)) {
            if (DisplayMode.swapSoftKeys || DisplayMode.fullScreen) {
                itemMenu.showItem(28);
            } else {
                actionMenu.showItem(27);
            }
        } else if (GameCanvas.keys.isPressed(KeyMap.gameB) || MainScreen.getInstance().isTouched(MainScreen.rightRect, 0)) {
            if (DisplayMode.swapSoftKeys || DisplayMode.fullScreen) {
                actionMenu.showItem(27);
            } else {
                itemMenu.showItem(28);
            }
        }
    }

    /**
     * Anchor 36 is bottom-left and 40 is bottom-right, so each menu sits in one lower corner.
     * swapSoftKeys decides which menu goes left.
     */
    private void drawCommandBar(Graphics g) {
        int leftX = 0;
        int rightX = DisplayMode.screenWidth - leftX;
        int bottomY = DisplayMode.screenHeight;
        if (DisplayMode.swapSoftKeys) {
            itemMenu.render(g, leftX, bottomY, 36);
            actionMenu.render(g, rightX, bottomY, 40);
        } else {
            actionMenu.render(g, leftX, bottomY, 36);
            itemMenu.render(g, rightX, bottomY, 40);
        }
    }

    /**
     * The phase, static objects and floating texts advance even while a portal is busy. Everything
     * after the isBusy check freezes, including the camera and the HUD.
     */
    private void updateWorld() {
        updatePhase();
        LevelData.getInstance().updateStatics();
        FloatingText.updateAll();
        if (isBusy()) {
            return;
        }
        boolean ok = true;
        // A blocking sprite menu stops actors, particles, units and the scene, but the HUD and
        // camera below still update.
        if (spriteMenu.isActive()) {
            spriteMenu.update();
            if (spriteMenu.isBlocking()) {
                ok = false;
            }
        }
        if (ok) {
            Actor.updateAll(GameDataManager.getInstance().entries);
            Actor.resetList(screens);
            Actor.resetList(GameData.getInstance().units);
            Scene.getInstance().updateAll();
        }
        updateHudState();
        scroller.update();
        Actor.updateShadowCell(viewport.getRect());
    }

    /**
     * Painter's order: map, level objects, actors, units, particles and scene objects, then the
     * hero, then overlays. The world is drawn inside the saved clip, and the HUD, flash and bars
     * are drawn after it is restored, so they can cover the whole screen.
     */
    public void drawWorldLayer(Graphics g) {
        GraphicsUtil.saveClip(g);
        scrollPanel.paintAll(g);
        LevelData.getInstance().drawAll(g);
        Actor.paintAll(g, GameDataManager.getInstance().entries);
        GameData.getInstance().paintUnits(g);
        Actor.paintAll(g, screens);
        Scene.getInstance().drawOthers(g);
        if (!GameData.getInstance().world.isHidden()) {
            GameData.getInstance().world.draw(g);
        }
        LevelData.getInstance().drawExtras(g);
        Scene.getInstance().drawActive(g);
        LevelData.getInstance().drawOverlayList(g);
        FloatingText.paintAll(g, tileSet);
        GraphicsUtil.restoreClip(g);
        drawHud(g);
        drawFlash(g);
        if (isPlayingStory()) {
            drawCommandBar(g);
        }
        drawTransitionBars(g);
        // Scene controller output is painted last, on top of everything else.
        SceneController.getInstance().paintScene(g, SceneController.getInstance().currentScene);
    }

    private void drawTransitionBars(Graphics g) {
        // Only for resolution 13 in chapter 3 stage 6. The left bar covers x from -10 to 20 and
        // the right bar from screenWidth-20 to screenWidth+10.
        if (DisplayMode.resolutionIndex == 13 && chapter == 3 && stage == 6) {
            g.setColor(0);
            g.fillRect(-10, 0, 30, DisplayMode.screenHeight);
            g.fillRect(DisplayMode.screenWidth - 20, 0, 30, DisplayMode.screenHeight);
        }
    }

    /**
     * Nothing advances while a blocking sprite menu is open. In phase 2, once ScriptRunner.execute
     * returns true, the next frame is back in phase 1.
     */
    private void updatePhase() {
        if (spriteMenu.isActive() && spriteMenu.isBlocking()) {
            return;
        }
        byte phase = getPhase();
        if (phase == 1) {
            GameData.getInstance().world.update();
        } else if (phase == 2 && ScriptRunner.getInstance().execute()) {
            setPhase((byte) 1);
        }
    }

    /**
     * State 15 builds its list in initMap through setState.
     */
    public void requestPlay() {
        setState((byte) 15);
    }

    private void initMap() {
        // The two option codes kept for the list built next.
        keyCodes = new byte[] {9, 10};
        Rect menuRect = Ui.createLayout(0, 40);
        // Two rows, each one text line tall plus 8 pixels, inside a layout made by
        // Ui.createLayout.
        tableGrid = new ListLayout(menuRect, 2, GraphicsUtil.lineHeight + 8, 10);
        menuIndex = tableGrid.getIndex();
    }

    private void handleMapInput() {
        if (GameCanvas.keys.isPressed(KeyMap.upKeys)) {
            menuIndex.moveBackward(1);
        } else if (GameCanvas.keys.isPressed(KeyMap.downKeys)) {
            menuIndex.moveForward(1);
        } else if (MainScreen.isBackPressed()) {
            selectMenuItem();
        }
    }

    /**
     * Row 0 shows confirm button item 29 and row 1 item 43; any other row does nothing.
     */
    public void selectMenuItem() {
        switch (menuIndex.getCurrent()) {
            case 0:
                MainScreen.getInstance().confirmButton.showItem(29);
                break;
            case 1:
                MainScreen.getInstance().confirmButton.showItem(43);
                break;
        }
    }

    /**
     * Starts the stage's closing script and returns to play, so the script runs in state 2 on the
     * frames that follow.
     */
    public void finishStage() {
        finishStageChoice();
        resumePlay();
    }

    /**
     * Only the nine chapter and stage pairs listed start a script; every other stage starts none.
     */
    private void finishStageChoice() {
        if (chapter == 1 && stage == 1) {
            ScriptRunner.getInstance().run(43);
        } else if (chapter == 1 && stage == 3) {
            ScriptRunner.getInstance().run(22);
        } else if (chapter == 2 && stage == 4) {
            ScriptRunner.getInstance().run(28);
        } else if (chapter == 2 && stage == 5) {
            ScriptRunner.getInstance().run(10);
        } else if (chapter == 3 && stage == 5) {
            ScriptRunner.getInstance().run(16);
        } else if (chapter == 3 && stage == 6) {
            ScriptRunner.getInstance().run(6);
        } else if (chapter == 4 && stage == 5) {
            ScriptRunner.getInstance().run(23);
        } else if (chapter == 4 && stage == 6) {
            ScriptRunner.getInstance().run(9);
        } else if (chapter == 4 && stage == 7) {
            ScriptRunner.getInstance().run(29);
        }
    }

    /**
     * State 15 paints nothing from this class.
     */
    private void drawMapState(Graphics g) {}

    /**
     * True only in state 2, phase 1, with the main menu closed and no blocking sprite menu. The
     * countdown, soft keys, command bar and hero effects all depend on it.
     */
    public boolean isPlayingStory() {
        if (MainScreen.getInstance().menuOpen) {
            return false;
        }
        if (spriteMenu.isActive() && spriteMenu.isBlocking()) {
            return false;
        }
        if (state == 2 && phase == 1) {
            return true;
        }
        return false;
    }

    private void initAliases() {}

    /**
     * Back shows confirm item 40 and select shows back item 35; the player answers on those
     * buttons.
     */
    private void updateContinuePrompt() {
        if (MainScreen.isBackPressed()) {
            MainScreen.getInstance().confirmButton.showItem(40);
        } else if (MainScreen.isSelectPressed()) {
            MainScreen.getInstance().backButton.showItem(35);
        }
    }

    private void drawContinuePrompt(Graphics g) {
        GraphicsUtil.clearScreen(g);
        GraphicsUtil.setTextColor(0xFFFF00);
        // Anchor 17 centers the text horizontally with its top at screen mid-height.
        GraphicsUtil.drawText(g, "是否继续游戏？", DisplayMode.halfScreenWidth, DisplayMode.halfScreenHeight, 17);
        MainScreen.getInstance().drawSoftKey(g, (byte) 1, (byte) 1);
        MainScreen.getInstance().drawSoftKey(g, (byte) 2, (byte) 2);
    }

    /**
     * Runs every world frame, even while a sprite menu blocks the actors.
     */
    private void updateHudState() {
        updateStageText();
        ResultScreen.getInstance().updateHud();
    }

    private void drawHud(Graphics g) {
        LevelData.getInstance().renderAll(g);
        popup.paint(g);
        if (isPlayingStory()) {
            GameData.getInstance().world.effects.paint(g);
        }
        drawStageTitle(g);
        // The clock image is anchored top-right at x 100 and its digits start at x 100, so the two
        // meet there.
        drawCountdown(g, 100, 42);
        ResultScreen.getInstance().paintPanel(g, 0, 0);
        drawFadeBars(g);
        spriteMenu.draw(g);
        drawGaugeAnim(g);
    }

    /**
     * The previous phase is kept before the new one is stored.
     */
    public void setPhase(byte phase) {
        prevPhase = this.phase;
        this.phase = phase;
    }

    public byte getPhase() {
        return phase;
    }

    /**
     * Called when entering state 1, so each load begins its steps again from 5.
     */
    public void resetTimer() {
        timer = 0;
    }

    /**
     * Loading is spread over frames. timer rises by 5 on every call, so only case labels that are
     * multiples of 5 ever run, and it takes 20 calls to reach 100. The order of the cases matters.
     * loadScene reads the map header that initRegions, applyMap, initImageEffect and loadSpriteMenu
     * all depend on. createStageTitle creates the scrollState that startLevel and the HUD later
     * use. Once timer is 100 it stops moving, and the method only waits for a key or a tap before
     * switching to state 20.
     */
    private void updateLoading() {
        if (timer != 100) {
            switch (timer) {
                case 5:
                    pauseAll();
                    loadScene();
                    // Music is set up right after the map header is read, because the track names
                    // depend on chapter and stage and not on any later step.
                    if (GameConstants.soundEnabled) {
                        playStageMusic();
                        setSoundVolume(SaveManager.volume);
                    }
                    break;
                case 10:
                    initRegions();
                    break;
                case 15:
                    applyMap();
                    break;
                case 20:
                    Scene.buildResources();
                    initImageEffect();
                    break;
                case 30:
                    updateTransition();
                    initParticles();
                    break;
                case 35:
                    // The hero's images are loaded and attached here, before LevelData and the
                    // entries are built in later steps.
                    GameData.getInstance().loadPlayerImages(1);
                    GameData.getInstance().attachWorldSprites();
                    GameData.getInstance().loadBattleImages();
                    InventoryScreen.getInstance().reset();
                    InventoryScreen.getInstance().load();
                    break;
                case 40:
                    ResultScreen.getInstance().load();
                    break;
                case 50:
                    GameDataManager.getInstance().loadResources();
                    break;
                case 55:
                    LevelData.getInstance().init();
                    break;
                case 60:
                    LevelData.getInstance().initSprites();
                    LevelData.getInstance().finishLoad();
                    break;
                case 65:
                    FloatingText.initPool();
                    GameDataManager.getInstance().updateEntries();
                    break;
                case 70:
                    Hud.getInstance().load();
                    SaveManager.applySettings();
                    break;
                case 75:
                    createStageTitle();
                    break;
                case 80:
                    loadTutorial();
                    break;
                case 90:
                    GameDataManager.getInstance().updateEntries();
                    break;
                case 95:
                    loadSpriteMenu();
                    break;
            }
            // Steps between listed cases, such as 25, 45 and 85, only advance the bar.
            timer += 5;
        } else {
            // Any key or a touch on the full-screen rect starts the slide; the hero takes no input
            // meanwhile.
            if (GameCanvas.keys.anyPressed() || MainScreen.getInstance().isTouched(MainScreen.fullRect, 0)) {
                setState((byte) 20);
            }
        }
    }

    private void updateTransition() {
    }

    /**
     * dx and dy shift every element so the slide in state 20 moves the picture as a whole. Before
     * the load ends, the bar is drawn by blacking out its unfilled right part.
     */
    public void drawLoadingScreen(Graphics g, int dx, int dy) {
        MainScreen.getInstance().drawLoading(g, dx, dy);
        int keyY = DisplayMode.screenHeight - 50;
        int warningY = DisplayMode.halfScreenHeight;
        drawWarningSprite(g, DisplayMode.halfScreenWidth + dx, warningY + dy);
        int progress;
        if (timer >= 100) {
            Ui ui = Ui.getInstance();
            // The blink only advances while this screen is drawn, so its rhythm follows paint
            // calls.
            ui.tick();
            if (ui.isBlinkOn()) {
                // Anchor 33 places the image's bottom center 50 pixels above the bottom edge.
                g.drawImage(anyKeyImage, DisplayMode.halfScreenWidth + dx, keyY + dy, 33);
            }
        } else {
            Rect barBounds = MainScreen.getInstance().getLoadBarRect();
            // For example timer 40 with a bar 200 wide gives 80, so black covers x+80 to the end,
            // 120 pixels wide.
            progress = timer * barBounds.width / 100;
            Rect progressRect = new Rect(
                barBounds.x + progress, barBounds.y,
                barBounds.width - progress, barBounds.height);
            g.setColor(0);
            progressRect.fill(g);
        }
    }

    /**
     * Each paint also advances the sprite one frame, so its animation speed follows paint calls.
     */
    private void drawWarningSprite(Graphics g, int x, int y) {
        warningSprite.paintAt(g, x, y);
        warningSprite.nextFrame();
    }

    /**
     * A fresh walker each time, travelling from the origin to one screen height above it.
     */
    private void initLoadingSlide() {
        walker = new PathWalker();
        walker.setSpeed(10, 30);
        walker.startPath(
            0, 0,
            0, -DisplayMode.screenHeight);
    }

    private void updateLoadingSlide() {
        // When advance returns true the slide has ended: startLevel switches to state 2, then the
        // loading images are dropped and the HUD appears.
        if (walker.advance()) {
            startLevel();
            releaseStageImages();
            Hud.getInstance().show();
        }
    }

    /**
     * continueImage is loaded only once and kept until releaseTutorial. Group 0x21 equals 33, the
     * group read back below. tabTitles and tabIcons each get 5 frames, one per collection tab
     * and one per icon frame.
     */
    private void loadTutorial() {
        ResourceLoader loader = new ResourceLoader("/r12", false);
        MediaResource[] resources = loader.loadAll(new String[] {
            "continue.png", "jiaoCheng.png", "jiaoCheng.sprite"
        });
        // Kept from an earlier load so repeated loads do not create it again.
        if (continueImage == null) {
            continueImage = resources[0].createImage();
        }
        Image hintImage = resources[1].createImage();
        SpriteLoader hintLoader = new SpriteLoader(resources[2]);
        hintSprite = new Sprite(hintImage, hintLoader);
        // Loads group 33 frames for types 1 and 2 into the image cache; the getSprite and getImage
        // calls below read them back.
        ImageCache.loadPrimary("/r12", (byte) 0x21, new short[]{1, 2, 4, 5, 6, 7, 8, 9}, (byte) 1);
        ImageCache.loadPrimary("/r12", (byte) 0x21, new short[]{1, 4, 5}, (byte) 2);
        tableLayout = TableGrid.createFixed(
            ImageCache.getSprite((byte) 33, 1),
            240, 240, 40, 30, 10, 10);
        rowLineImage = ImageCache.getImage((byte) 33, 2);
        tabMarker = ImageCache.getSprite((byte) 33, 4);
        cursorSprite = ImageCache.getSprite((byte) 33, 5);
        headerImage = ImageCache.getImage((byte) 33, 6);
        // Eleven cells in one row.
        tileCells = TileSet.create(
            ImageCache.getImage((byte) 33, 7), 11, 1);
        tabIcons = TileSet.create(
            ImageCache.getImage((byte) 33, 8), 5, 1);
        tabTitles = TileSet.create(
            ImageCache.getImage((byte) 33, 9), 1, 5);
    }

    /**
     * Also drops anyKeyImage, which loadStageImages creates, so both screens must load their
     * images again after a clear.
     */
    public void releaseTutorial() {
        rowLineImage = null;
        cursorSprite = null;
        tableLayout = null;
        tabMarker = null;
        tileCells = null;
        tabTitles = null;
        tabIcons = null;
        headerImage = null;
        anyKeyImage = null;
        continueImage = null;
        hintSprite = null;
    }

    /**
     * The map file sets gameFileName and mapFileName, so it is read first and the two later loads
     * use the names it just stored. getMapFileName never returns null, so the map file is always
     * read.
     */
    private void loadSceneData() {
        String fileName = getMapFileName(chapter, stage);
        if (fileName != null) {
            loadMapFromName(fileName);
        }
        if (gameFileName != null) {
            LevelData.getInstance().loadLevel(gameFileName);
        }
        loadGameFile();
    }

    /**
     * Every reader consumes exactly its own part of the stream, in file order. Reordering, adding
     * or dropping a call shifts every read after it. The first int is the level countdown in
     * seconds, handed to initCountdown. On an IOException the error is only logged, so fields read
     * before the failure keep their new values and the rest keep the previous ones.
     */
    private void loadMapFromName(String fileName) {
        try {
            ResourceLoader loader = new ResourceLoader("/r5", false);
            MediaResource mr = loader.load(fileName);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(mr.getData()));
            // The first value in the stream must be the countdown, because initCountdown also
            // resets the HUD digits.
            initCountdown(dis.readInt());
            readTitleData(dis);
            ViewScroller.readLayout(dis);
            readSaveFlags(dis);
            readTitleFileName(dis);
            readGameFileName(dis);
            readMapName(dis);
            readFocus(dis);
            GameData.getInstance().readWorld(dis);
            GameData.getInstance().readUnits(dis);
            GameDataManager.getInstance().readEntries(dis);
            dis.close();
        } catch (IOException ex) {
            GameUtils.logException(ex);
        }
    }

    /**
     * Reads object lists, sprite definitions and marker definitions from /r2 in that fixed order.
     * Any exception is logged, and the sections read before it stay loaded.
     */
    private void loadGameFile() {
        if (mapFileName == null) {
            return;
        }
        try {
            ResourceLoader loader = new ResourceLoader("/r2", false);
            MediaResource mr = loader.load(mapFileName);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(mr.getData()));
            LevelData.getInstance().readObjectLists(dis);
            LevelData.getInstance().readSpriteDefs(dis);
            LevelData.getInstance().readMarkerDefs(dis);
            dis.close();
        } catch (Exception ex) {
            GameUtils.logException(ex);
        }
    }

    /**
     * Without the flag no shorts follow, and the old focus values remain but go unused because
     * hasFocus is false.
     */
    private void readFocus(DataInputStream dis) throws IOException {
        hasFocus = dis.readBoolean();
        if (hasFocus) {
            focusKind = dis.readShort();
            focusSlot = dis.readShort();
            focusId = dis.readShort();
            focusPointId = dis.readShort();
        }
    }

    private void readMapName(DataInputStream dis) throws IOException {
        // The short only marks whether a string follows: a value of 0 or less means no UTF string
        // is in the stream and the field becomes null.
        mapFileName = dis.readShort() > 0 ? dis.readUTF() : null;
    }

    private void readGameFileName(DataInputStream dis) throws IOException {
        gameFileName = dis.readShort() > 0 ? dis.readUTF() : null;
    }

    /**
     * Besides titleFileName, this creates a fresh SpriteMenu. clearSpriteMenu sets spriteMenu
     * to null on every clear and restart, so reading a map is what makes the menu usable again. It
     * must therefore run before loadSpriteMenu, updateWorld or playPage touch it.
     */
    private void readTitleFileName(DataInputStream dis) throws IOException {
        titleFileName = dis.readShort() > 0 ? dis.readUTF() : null;
        spriteMenu = new SpriteMenu();
    }

    /**
     * Pages come from /r13, then sprites, then the wrapper and painter; play needs all four.
     */
    private void loadSpriteMenu() {
        if (titleFileName == null) {
            return;
        }
        spriteMenu.loadPages("/r13", titleFileName);
        spriteMenu.loadSprites();
        spriteMenu.setTextWrapper(Ui.textWrapper);
        spriteMenu.setPainter(Ui.getInstance().msgPanel);
    }

    /**
     * The menu is released only when clear is true, but the reference and titleFileName are always
     * dropped. A new menu comes only from readTitleFileName.
     */
    private void clearSpriteMenu(boolean clear) {
        if (clear && spriteMenu != null) {
            spriteMenu.release();
        }
        spriteMenu = null;
        titleFileName = null;
    }

    /**
     * Needs a map read since the last clear, because spriteMenu is null between clearSpriteMenu
     * and readTitleFileName. The text wrapper is set again before each play.
     */
    public boolean playPage(int pageId, byte mode) {
        spriteMenu.setTextWrapper(Ui.textWrapper);
        return spriteMenu.play(pageId, mode);
    }

    public void clearPending() {
        // Unlike playPage, this tolerates the cleared state.
        if (spriteMenu != null) {
            spriteMenu.advance();
        }
    }

    /**
     * The full release path: every clear uses true, caches and tutorial images are dropped, sound
     * stops, and chapter and stage become 0, which marks that no stage is loaded.
     */
    public void clearSaveState() {
        clearMap(true);
        releaseImageEffect(true);
        GameData.getInstance().release(true, true);
        GameData.getInstance().reset(true);
        releaseParticles();
        LevelData.getInstance().reload(true);
        GameDataManager.getInstance().reset(true);
        Scene.getInstance().clearAll(true);
        ImageCache.clear();
        releaseTutorial();
        clearSpriteMenu(true);
        stopAllSound();
        ResourceLoader.clearCache();
        Hud.getInstance().release();
        ResultScreen.getInstance().release();
        InventoryScreen.getInstance().reset();
        scroller = null;
        chapter = 0;
        stage = 0;
        System.gc();
    }

    /**
     * Chapter 2, stage 5 gives "2_5".
     */
    public static String makeKey(int chapter, int stage) {
        StringBuffer sb = new StringBuffer();
        sb.append(chapter);
        sb.append('_');
        sb.append(stage);
        return sb.toString();
    }

    /**
     * Chapter 2, stage 5 gives "m2_5.gdf".
     */
    public static String getMapFileName(int chapter, int stage) {
        StringBuffer sb = new StringBuffer();
        sb.append("m");
        sb.append(makeKey(chapter, stage));
        sb.append(".gdf");
        return sb.toString();
    }

    /**
     * Covers the full screen with 16 by 16 tiles. Actor.map is static, so every actor draws and
     * collides against this one panel.
     */
    private void initLayout() {
        viewport = new Viewport(0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight);
        scrollPanel = new ScrollPanel(16, 16);
        scrollPanel.setViewport(viewport);
        Actor.map = scrollPanel;
    }

    /**
     * Two UTF strings followed by two shorts, which loadMapFromName expects in exactly this order.
     */
    private void readTitleData(DataInputStream dis) throws IOException {
        tileImageName = dis.readUTF();
        tileFileName = dis.readUTF();
        firstScrollRow = dis.readShort();
        lastScrollRow = dis.readShort();
    }

    /**
     * Needs the names from readTitleData. The tile image is cut into 16 by 16 cells, and only the
     * first layer of the loaded grid is kept.
     */
    private void initRegions() {
        ResourceLoader loader = new ResourceLoader("/r5", false);
        MediaResource[] resources = loader.loadAll(new String[] { tileImageName, tileFileName });
        mapTileSet = TileSet.createByCellSize(
            resources[0].createImage(), 16, 16);
        short[][][] tiles = TileGrid.loadTiles(resources[1]);
        mapData = tiles[0];
    }

    /**
     * firstScrollRow and lastScrollRow bound the scroll rows. Both negative means no scroll
     * buffer. Both zero means the whole map, rows 0 to rowCount-1, and that range is written back
     * into the fields.
     */
    private void applyMap() {
        scrollPanel.setData(mapTileSet, mapData);
        if (firstScrollRow < 0 && lastScrollRow < 0) {
            scrollPanel.setListener(null);
        } else {
            int bufferW = DisplayMode.screenWidth;
            if (firstScrollRow == 0 && lastScrollRow == 0) {
                firstScrollRow = 0;
                lastScrollRow = (short) (scrollPanel.getRowCount() - 1);
            }
            // Rows 2 to 5 with 16-pixel tiles give 4 × 16 = 64 pixels, capped at screen height.
            int bufferH = Math.min((lastScrollRow - firstScrollRow + 1) * scrollPanel.getTileHeight(), DisplayMode.screenHeight);
            scrollBuffer = new ScrollBuffer(bufferW, bufferH);
            scrollPanel.setListener(scrollBuffer);
            scrollPanel.setRange(firstScrollRow, lastScrollRow);
        }
    }

    /**
     * With false the map data and buffer stay for a restart. The viewport returns to the origin in
     * both cases.
     */
    private void clearMap(boolean clear) {
        if (clear) {
            mapTileSet = null;
            mapData = null;
            scrollPanel.release();
            scrollBuffer = null;
        }
        viewport.reset(0, 0);
    }

    /**
     * Only resolutions 12 and 13 adjust the view. A map narrower or shorter than the screen gets a
     * view that size, centered; a 200-wide map on a 240-wide screen gives width 200 at x 20.
     */
    public void fitViewport() {
        if (DisplayMode.resolutionIndex == 13 || DisplayMode.resolutionIndex == 12) {
            int viewX = 0;
            int viewY = 0;
            int maxW = DisplayMode.screenWidth;
            int maxH = DisplayMode.screenHeight;
            // The width counts only from the panel's minimum x, not from 0.
            int mapW = scrollPanel.getPixelWidth() - scrollPanel.getMinX();
            if (mapW < maxW) {
                maxW = mapW;
                viewX = (DisplayMode.screenWidth - maxW) / 2;
            }
            int mapH = scrollPanel.getPixelHeight();
            if (mapH < maxH) {
                maxH = mapH;
                viewY = (DisplayMode.screenHeight - maxH) / 2;
            }
            viewport.setPosition(viewX, viewY);
            viewport.setSize(maxW, maxH);
        }
    }

    /**
     * The values read keep the stream position right. Afterwards the fields are set to true and
     * false whatever was read, so initImageEffect creates no effect after a map load.
     */
    private void readSaveFlags(DataInputStream dis) throws IOException {
        useViewState = dis.readBoolean();
        if (useViewState) {
            hasViewState = dis.readBoolean();
        }
        useViewState = true;
        hasViewState = false;
    }

    /**
     * An effect is created only when both flags are true; otherwise the effect fields stay null.
     */
    private void initImageEffect() {
        if (!useViewState) {
            return;
        }
        if (hasViewState) {
            effect = ImageEffect.create(viewport.getHeight());
        }
    }

    /**
     * Images are released only on a full clear, but both effect references are always dropped.
     */
    private void releaseImageEffect(boolean clear) {
        if (clear) {
            ImageEffect.releaseImages();
        }
        effect = null;
        effect2 = null;
    }

    /**
     * stageState must be set before this runs (startStage, retryLevel, the restart methods and
     * enterPortalStage do so). The camera is created before anything follows it. When the player
     * is not on stage, it is parked at -100,-100 and the camera follows the actor given by the
     * map's focus fields. fitViewport runs after following and before the mini map, which reads
     * viewport and map size. One updateIntro frame settles positions before the first paint.
     * Progress is saved on every level start, and the state becomes 2 last.
     */
    private void startLevel() {
        SaveData.getInstance().reset();
        GameCanvas.keys.reset();
        resetFade();
        stopFlash();
        stopGaugeAnim();
        stopShake();
        ScriptRunner.getInstance().reset();
        // The checkpoint saved in the record becomes current, and its sensor is marked finished so
        // it does not fire again on entry.
        currentCheckpointId = stageState.checkpointId;
        Sensor checkpoint = getCheckpoint();
        if (checkpoint != null) {
            checkpoint.finish();
        }
        activePortalId = 0;
        phase = 1;
        prevPhase = 1;
        scroller = new ViewScroller(viewport, scrollPanel, shaker);
        BattleScene player = GameData.getInstance().world;
        boolean playerOnStage = GameData.getInstance().worldLoaded;
        // The hero is restored from the record before the camera decides whom to follow.
        player.restore(stageState, playerOnStage);
        player.effects.reset();
        if (playerOnStage) {
            scroller.follow(player, true);
        } else {
            player.setPosition(-100, -100);
            if (hasFocus) {
                // The focus actor moves to the map's focus point and the camera snaps to it.
                Actor focus = GameData.getInstance().getActor(focusKind, focusSlot, focusId);
                focus.placeAt(focusPointId);
                scroller.follow(focus, true);
            }
        }
        player.init();
        GameData.getInstance().startUnits();
        fitViewport();
        initMiniMap();
        scroller.update();
        Actor.updateShadowCell(viewport.getRect());
        Actor.globalShadowDirty = true;
        updateIntro();
        scrollPanel.clampAll();
        // The first music name plays with loop -1; the second name is the death track.
        playMusic(musicNames(chapter, stage)[0], -1);
        showStageText();
        saveProgress();
        setState((byte) 2);
    }

    /**
     * Compares against the loaded stage, which is 0,0 after a clear.
     */
    public boolean isStage(int chapter, int stage) {
        if (this.chapter == chapter && this.stage == stage) {
            return true;
        }
        return false;
    }

    public boolean isStateOne() {
        if (getState() == 1) {
            return true;
        }
        return false;
    }

    public boolean isStateTwo() {
        if (getState() == 2) {
            return true;
        }
        return false;
    }

    public void shakeScreen(int strength, boolean vibrate) {
        shake(shaker, viewport, strength, vibrate);
    }

    /**
     * The vibration lasts the shake's duration in frames times the frame length; 10 frames at 50
     * ms each would give 500 ms.
     */
    public static void shake(MapRenderer shaker, Viewport view, int strength, boolean vibrate) {
        shaker.setViewport(view);
        shaker.setStrength(strength);
        shaker.start();
        if (vibrate) {
            vibrate(MapRenderer.getDuration() * GameCanvas.targetFrameMillis);
        }
    }

    public void stopShake() {
        shaker.stop();
    }

    /**
     * Respects the saved vibration setting.
     */
    public static void vibrate(int duration) {
        if (SaveManager.vibrationOn) {
            GameMidlet.getInstance().vibrate(duration);
        }
    }

    /**
     * activePortalId holds the id of the portal being used. While it is non-zero,
     * updateWorld skips actors, the scene and the camera. A portal id of 0 cannot be told apart
     * from no portal.
     */
    public boolean isBusy() {
        if (activePortalId > 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks up a level object of kind 14 with the active id, and returns null when none exists.
     */
    public Portal getPortal() {
        return (Portal) LevelData.getInstance().findObject(14, activePortalId);
    }

    /**
     * The portal id is stored first because getPortal reads it back from activePortalId. Within the
     * same stage the player is only moved and activePortalId is cleared at once. For another stage
     * activePortalId stays set through the save popup and the transition, so enterPortalStage can still
     * find the portal. startLevel sets it back to 0.
     */
    public void requestMap(short portalId) {
        this.activePortalId = portalId;
        Portal portal = getPortal();
        int targetChapter = portal.getGroupId();
        int targetStage = portal.getVariant();
        GameData data = GameData.getInstance();
        if (isStage(targetChapter, targetStage)) {
            int targetId = portal.getSpawnId();
            data.world.placeAt(targetId);
            this.activePortalId = 0;
        } else {
            saveAndUnlock();
            showSavePopup();
        }
    }

    /**
     * Puts the main screen in state 8 and the game back into free play.
     */
    public void resumePlay() {
        MainScreen.getInstance().setState((byte) 8);
        setState((byte) 2);
    }

    /**
     * Clears the game, closes every main screen menu flag, and hands control to the main screen's
     * state 4.
     */
    public void resetGame() {
        clearSaveState();
        MainScreen.getInstance().pendingMenu = false;
        MainScreen.getInstance().confirming = false;
        MainScreen.getInstance().menuOpen = false;
        MainScreen.getInstance().dirty = false;
        MainScreen.getInstance().setState((byte) 4);
    }

    public void setStageState(LevelRecord stageState) {
        this.stageState = stageState;
    }

    /**
     * The record comes from the saved player data with health, bonus and lives zeroed, no spawn
     * point (-1) and no checkpoint.
     */
    public void startStage(int chapter, int stage) {
        MainScreen.getInstance().enterPlay();
        LevelRecord saveState = SaveManager.getInstance().loadPlayerData();
        saveState.health = 0;
        saveState.bonus = 0;
        saveState.lives = 0;
        saveState.spawnId = -1;
        saveState.checkpointId = 0;
        setStageState(saveState);
        enterStage(chapter, stage);
    }

    public void enterPortalStage() {
        Portal portal = getPortal();
        // After the result screen the stage and its portal are cleared: on to the ending, where
        // the last stage's portal leads.
        if (portal == null) {
            MainScreen.getInstance().setState((byte) 20);
            return;
        }
        int targetChapter = portal.getGroupId();
        int targetStage = portal.getVariant();
        int targetId = portal.getSpawnId();
        LevelRecord saveState = SaveManager.getInstance().loadPlayerData();
        saveState.health = 0;
        saveState.bonus = 0;
        saveState.lives = 0;
        // The portal's spawn id becomes the entry point of the new stage.
        saveState.spawnId = (short) targetId;
        saveState.checkpointId = 0;
        setStageState(saveState);
        // Chapters 2 and 3, stage 1, are game levels rather than map stages, so the stage load is
        // skipped.
        if (targetChapter == 2 && targetStage == 1) {
            getInstance().startGameLevel(2);
            return;
        }
        if (targetChapter == 3 && targetStage == 1) {
            getInstance().startGameLevel(3);
            return;
        }
        enterStage(targetChapter, targetStage);
    }

    /**
     * Like startStage, but it keeps the current stage's spawn point and reapplies settings before
     * reloading the same stage.
     */
    public void retryLevel() {
        MainScreen.getInstance().setState((byte) 8);
        LevelRecord saveState = SaveManager.getInstance().loadPlayerData();
        saveState.health = 0;
        saveState.bonus = 0;
        saveState.lives = 0;
        saveState.spawnId = stageState.spawnId;
        saveState.checkpointId = 0;
        setStageState(saveState);
        SaveManager.applySettings();
        enterStage(chapter, stage);
    }

    /**
     * A life is taken first, so both restart paths store the lower count. A missing checkpoint
     * sensor means a restart from the stage entry.
     */
    public void loseLife() {
        BattleScene.lives.decrement(1);
        if (getCheckpoint() == null) {
            restartFromStart();
        } else {
            restartFromCheckpoint();
        }
    }

    public void restartFromStart() {
        LevelRecord saveState = SaveManager.getInstance().loadPlayerData();
        // Progress made in this attempt becomes the saved progress before restarting.
        saveState.savedProgress = saveState.progress;
        saveState.health = 0;
        saveState.bonus = 0;
        saveState.lives = BattleScene.lives.getValue();
        saveState.spawnId = stageState.spawnId;
        saveState.checkpointId = 0;
        setStageState(saveState);
        enterStage(chapter, stage);
    }

    private void restartFromCheckpoint() {
        // Carries all checkpoint fields from the snapshot and updates only the lives.
        LevelRecord saveState = new LevelRecord(pendingState);
        saveState.lives = BattleScene.lives.getValue();
        setStageState(saveState);
        enterStage(chapter, stage);
    }

    /**
     * Differs from saveProgress in two ways: it stores the full player state and unlocks the stage
     * that nextStage names.
     */
    public void saveAndUnlock() {
        SaveManager.setHasRecord(true);
        SaveManager.saveSettings();
        SaveManager.saveHasRecord();
        SaveManager.saveRecords();
        storeState(true);
        writeStageState();
        unlockNext();
    }

    public void saveProgress() {
        SaveManager.setHasRecord(true);
        SaveManager.saveSettings();
        SaveManager.saveHasRecord();
        SaveManager.saveRecords();
        storeState(false);
        writeStageState();
    }

    public void storePlayerState() {
        storeState(false);
    }

    /**
     * full is passed to createSaveState; saveAndUnlock asks for the full state and the other
     * callers do not.
     */
    private void storeState(boolean full) {
        LevelRecord saveState = GameData.getInstance().world.createSaveState(full);
        SaveManager.getInstance().savePlayerData(saveState);
    }

    /**
     * The stage record is edited in memory and then saved once, so all fields are stored together.
     */
    private void writeStageState() {
        BattleScene player = GameData.getInstance().world;
        LevelRecord saveState = SaveManager.getInstance().getStageState(chapter, stage);
        saveState.lives = BattleScene.lives.getValue();
        saveState.health = player.health.getValue();
        saveState.stageX = stageX;
        saveState.stageY = stageY;
        saveState.primaryCount = player.itemCounter.getValue();
        saveState.secondaryCount = player.ammoCounter.getValue();
        SaveManager.getInstance().saveLevelOver();
    }

    /**
     * The reverse of writeStageState for the two item counters only.
     */
    public void restoreStageItems() {
        BattleScene player = GameData.getInstance().world;
        LevelRecord saveState = SaveManager.getInstance().getStageState(chapter, stage);
        player.itemCounter.setValue(saveState.primaryCount);
        player.ammoCounter.setValue(saveState.secondaryCount);
    }

    /**
     * Unlocks the pair returned by nextStageOf for the current stage.
     */
    private void unlockNext() {
        int[] next = nextStage();
        SaveManager.getInstance().unlockStage(next[0], next[1]);
    }

    public void loadScene() {
        loadSceneData();
    }

    /**
     * Script command protocol: runCommand runs once, then checkCommand runs every frame until
     * it returns true. Fade types 1 and 2 have no start step and read their arguments in each
     * update. Types with no case here do nothing.
     */
    public void runCommand(Node command) {
        switch (command.type) {
            case 3:
                startFlash(command);
                break;
            case 5:
                startStory(command);
                break;
            case 6:
                startWait(command);
                break;
            case 7:
                startAction(command);
                break;
            case 10:
                startEvent(command);
                break;
            case 12:
                startSpawnAt(command);
                break;
            case 13:
                startSpawnOn(command);
                break;
            case 14:
                startFollow(command);
                break;
            case 15:
                startPan(command);
                break;
            case 16:
                startPanTo(command);
                break;
            case 18:
                startProjectile(command);
                break;
            case 19:
                startStandIn(command);
                break;
            case 20:
                startVisibility(command);
                break;
            case 21:
                startStorePos(command);
                break;
            case 22:
                startAddVar(command);
                break;
            case 23:
                startEnableAi(command);
                break;
            case 24:
                startRemove(command);
                break;
            case 25:
                startNoop(command);
                break;
            case 28:
                unlockEntry(command);
                break;
            case 29:
                grantReward(command);
                break;
            default:
                break;
        }
    }

    /**
     * Types 28 and 29 finish in the frame they start, and unknown types also report done, so no
     * script stalls on them.
     */
    public boolean checkCommand(Node command) {
        boolean done;
        switch (command.type) {
            case 1:
                done = stepFadeIn(command);
                break;
            case 2:
                done = stepFadeOut(command);
                break;
            case 3:
                done = stepFlash(command);
                break;
            case 5:
                done = stepStory(command);
                break;
            case 6:
                done = stepWait(command);
                break;
            case 7:
                done = stepAction(command);
                break;
            case 10:
                done = stepEvent(command);
                break;
            case 12:
                done = stepSpawnAt(command);
                break;
            case 13:
                done = stepSpawnOn(command);
                break;
            case 14:
                done = stepFollow(command);
                break;
            case 15:
                done = stepPan(command);
                break;
            case 16:
                done = stepPanTo(command);
                break;
            case 18:
                done = stepProjectile(command);
                break;
            case 19:
                done = stepStandIn(command);
                break;
            case 20:
                done = stepVisibility(command);
                break;
            case 21:
                done = stepStorePos(command);
                break;
            case 22:
                done = stepAddVar(command);
                break;
            case 23:
                done = stepEnableAi(command);
                break;
            case 24:
                done = stepRemove(command);
                break;
            case 25:
                done = stepNoop(command);
                break;
            case 28:
                done = true;
                break;
            default:
                done = true;
                break;
        }
        return done;
    }

    /**
     * values[0] is the target bar height and values[1] the amount added each frame.
     */
    public Node cmdFadeIn(int target, int step) {
        Node command = new Node();
        command.type = 1;
        command.values = new int[2];
        command.values[0] = target;
        command.values[1] = step;
        return command;
    }

    /**
     * Target 40 with step 8 goes 8, 16, 24, 32, 40 and finishes on the fifth call; an overshoot is
     * clamped to the target.
     */
    private boolean stepFadeIn(Node command) {
        int target = command.values[0];
        int step = command.values[1];
        fadeAmount += step;
        if (fadeAmount >= target) {
            fadeAmount = (byte) target;
            return true;
        }
        return false;
    }

    public Node cmdFadeOut(int target, int step) {
        Node command = new Node();
        command.type = 2;
        command.values = new int[2];
        command.values[0] = target;
        command.values[1] = step;
        return command;
    }

    /**
     * The mirror of stepFadeIn: subtracts the step until the height is at or below the target,
     * then clamps.
     */
    private boolean stepFadeOut(Node command) {
        int target = command.values[0];
        int step = command.values[1];
        fadeAmount -= step;
        if (fadeAmount <= target) {
            fadeAmount = (byte) target;
            return true;
        }
        return false;
    }

    private void resetFade() {
        fadeAmount = 0;
    }

    /**
     * The top bar runs from y 0 to the viewport top plus the fade, and the bottom bar from the
     * viewport bottom minus the fade to the screen's bottom. With the viewport at 0 and full
     * height, fade 20 gives two 20-pixel bars.
     */
    private void drawFadeBars(Graphics g) {
        if (fadeAmount > 0) {
            int top = viewport.getOffsetY();
            int bottom = top + viewport.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, DisplayMode.screenWidth, fadeAmount + top);
            g.fillRect(0, bottom - fadeAmount, DisplayMode.screenWidth, fadeAmount + DisplayMode.screenHeight - bottom);
        }
    }

    /**
     * Argument 0 is the flash colour, argument 1 is the per-frame step read in stepFlash, and
     * argument 2 chooses rising or falling.
     */
    private void startFlash(Node command) {
        flashColor = command.values[0];
        flashRising = Node.toBoolean(command.values[2]);
        flashPercent = 0;
        flashActive = true;
    }

    /**
     * Step 25 gives 25, 50, 75 and 100, so the flash finishes on the fourth call and drawing stops
     * with it.
     */
    private boolean stepFlash(Node command) {
        int step = command.values[1];
        flashPercent += step;
        if (flashPercent >= 100) {
            flashPercent = 100;
            flashActive = false;
            return true;
        }
        return false;
    }

    private void stopFlash() {
        flashActive = false;
    }

    /**
     * The percent passed to drawBackground runs from 0 to 100 when rising and from 100 to 0 otherwise.
     */
    private void drawFlash(Graphics g) {
        if (flashActive) {
            Ui.drawBackground(g, flashColor, flashRising ? flashPercent : 100 - flashPercent);
        }
    }

    /**
     * A story command: values[0] is the page id played by startStory.
     */
    public Node createBlockingCommand(int storyId) {
        Node command = new Node();
        command.type = 5;
        command.values = new int[1];
        command.values[0] = storyId;
        return command;
    }

    /**
     * Plays the story through the sprite menu in mode 3; stepStory finishes when the menu is
     * no longer active.
     */
    private void startStory(Node command) {
        playPage(command.values[0], (byte) 3);
    }

    /**
     * The command steps the sprite menu itself, because a blocking menu stops the world update
     * from doing so.
     */
    private boolean stepStory(Node command) {
        spriteMenu.update();
        return !spriteMenu.isActive();
    }

    /**
     * A wait command: values[0] is the number of frames.
     */
    public Node createIdCommand(int ticks) {
        Node command = new Node();
        command.type = 6;
        command.values = new int[1];
        command.values[0] = ticks;
        return command;
    }

    /**
     * The wait uses the shared countdown field, so only one wait can run at a time.
     */
    private void startWait(Node command) {
        countdown = command.values[0];
    }

    /**
     * The count is decremented before the check, so a wait of 0 or 1 finishes on the first update
     * and a wait of 3 on the third.
     */
    private boolean stepWait(Node command) {
        boolean done = false;
        countdown--;
        if (countdown <= 0) {
            done = true;
        }
        return done;
    }

    /**
     * values[0] chooses the action and values[1] is its argument; only action 3 reads the
     * argument.
     */
    public Node createTypedCommand(short action, int value) {
        Node command = new Node();
        command.type = 7;
        command.values = new int[2];
        command.values[0] = action;
        command.values[1] = value;
        return command;
    }

    /**
     * 1 hands control to the main screen's state 20, 2 opens the result screen, 3 starts the
     * lesson named by the argument, and 4 enters the level controller. Other values do nothing.
     */
    private void startAction(Node command) {
        short action = (short) command.values[0];
        if (action == 1) {
            MainScreen.getInstance().setState((byte) 20);
        } else if (action == 2) {
            setState((byte) 19);
        } else if (action == 3) {
            startTutorial((byte) command.values[1]);
        } else if (action == 4) {
            setState((byte) 17);
        }
    }

    private boolean stepAction(Node command) {
        return true;
    }

    public Node createLinkedCommand(int entryId) {
        Node command = new Node(28);
        command.values = new int[1];
        command.values[0] = entryId;
        return command;
    }

    /**
     * An id with no record is ignored.
     */
    public void grantReward(Node command) {
        int rewardId = command.values[0];
        TriggerData reward = SaveData.getInstance().getRecord(rewardId);
        if (reward != null) {
            reward.trigger();
        }
    }

    /**
     * The id indexes SaveData.flags directly.
     */
    public void unlockEntry(Node command) {
        int entryId = command.values[0];
        SaveData.getInstance().flags[entryId] = true;
    }

    public void startNoop(Node command) {}

    private boolean stepNoop(Node command) {
        return true;
    }

    /**
     * values[0] is the event id.
     */
    public Node createIndexCommand(int eventId) {
        Node command = new Node();
        command.type = 10;
        command.values = new int[1];
        command.values[0] = eventId;
        return command;
    }

    private void startEvent(Node command) {
        int eventId = command.values[0];
        LevelData.getInstance().hasFlag(eventId);
    }

    private boolean stepEvent(Node command) {
        return true;
    }

    /**
     * values holds kind, id, x, y, variant and count in that order; stepSpawnAt reads kind, id and
     * count back.
     */
    public Node createPlacementCommand(int kind, int id, int x, int y, int variant, int count) {
        Node command = new Node();
        command.type = 12;
        command.values = new int[6];
        command.values[0] = kind;
        command.values[1] = id;
        command.values[2] = x;
        command.values[3] = y;
        command.values[4] = variant;
        command.values[5] = count;
        return command;
    }

    private void startSpawnAt(Node command) {
        int kind = command.values[0];
        int id = command.values[1];
        int x = command.values[2];
        int y = command.values[3];
        int variant = command.values[4];
        int count = command.values[5];
        // A count of 0 gives the object a timer of 1, but isSpawnDone still reads the original 0
        // from the command.
        if (count == 0) {
            count = 1;
        }
        System.out.println(kind);
        FadeEffect enemy = Scene.getInstance().createObject((byte) kind, (byte) variant, x, y);
        enemy.setId(id);
        enemy.setTimer(count);
    }

    private boolean stepSpawnAt(Node command) {
        return isSpawnDone(command);
    }

    /**
     * Counts of 0 and -1 finish at once. Any other count keeps the script waiting until no scene
     * object of that kind and id remains; count 3 waits for the spawned object to be gone.
     */
    private boolean isSpawnDone(Node command) {
        int count = command.values[5];
        if (count != -1 && count != 0) {
            int kind = command.values[0];
            int id = command.values[1];
            if (Scene.getInstance().findObject(kind, id) == null) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Like the placement command, but the object is placed on an actor given by group, type and
     * index.
     */
    public Node createMultiValueCommand(int kind, int id, int group, int type, int index, int variant, int count) {
        Node command = new Node();
        command.type = 13;
        command.values = new int[7];
        command.values[0] = kind;
        command.values[1] = id;
        command.values[2] = group;
        command.values[3] = type;
        command.values[4] = index;
        command.values[5] = variant;
        command.values[6] = count;
        return command;
    }

    private void startSpawnOn(Node command) {
        int kind = command.values[0];
        int id = command.values[1];
        int group = command.values[2];
        int type = command.values[3];
        int index = command.values[4];
        int variant = command.values[5];
        int count = command.values[6];
        if (count == 0) {
            count = 1;
        }
        Actor anchor = GameData.getInstance().getActor(group, type, index);
        FadeEffect enemy = Scene.getInstance().createObject((byte) kind, (byte) variant, anchor);
        enemy.setId(id);
        enemy.setTimer(count);
    }

    private boolean stepSpawnOn(Node command) {
        return isSpawnDone(command);
    }

    /**
     * Hides every scene object of the given kind and id and finishes in the same frame.
     */
    private void startRemove(Node command) {
        int kind = command.values[0];
        int id = command.values[1];
        Scene.getInstance().hideObjects(kind, id);
    }

    private boolean stepRemove(Node command) {
        return true;
    }

    /**
     * The three values name an actor through findActor.
     */
    public Node createTripleCommand(int group, int type, int index) {
        Node command = new Node();
        command.type = 14;
        command.values = new int[3];
        command.values[0] = group;
        command.values[1] = type;
        command.values[2] = index;
        return command;
    }

    /**
     * The camera snaps to the actor and keeps following it.
     */
    private void startFollow(Node command) {
        Actor target = findActor(command.values, 0);
        scroller.follow(target, true);
    }

    private boolean stepFollow(Node command) {
        return true;
    }

    /**
     * x, y and speed for a camera pan; the command finishes when the scroller arrives.
     */
    public Node createPointCommand(int x, int y, int speed) {
        Node command = new Node();
        command.type = 15;
        command.values = new int[3];
        command.values[0] = x;
        command.values[1] = y;
        command.values[2] = speed;
        return command;
    }

    private void startPan(Node command) {
        int x = command.values[0];
        int y = command.values[1];
        int speed = command.values[2];
        scroller.moveTo(x, y, speed, false);
    }

    private boolean stepPan(Node command) {
        return scroller.hasArrived();
    }

    public Node createQuadCommand(int group, int type, int index, int speed) {
        Node command = new Node();
        command.type = 16;
        command.values = new int[4];
        command.values[0] = group;
        command.values[1] = type;
        command.values[2] = index;
        command.values[3] = speed;
        return command;
    }

    /**
     * Pans to where the camera would rest over the actor. On arrival stepPanTo switches to
     * following that actor, so the view does not jump back.
     */
    private void startPanTo(Node command) {
        int speed = command.values[3];
        Actor target = findActor(command.values, 0);
        int targetX = scroller.getTargetPosition(target);
        int targetY = scroller.centerScroll(target);
        scroller.moveTo(targetX, targetY, speed, false);
    }

    private boolean stepPanTo(Node command) {
        boolean arrived = scroller.hasArrived();
        if (arrived) {
            Actor target = findActor(command.values, 0);
            scroller.follow(target, true);
        }
        return arrived;
    }

    /**
     * Reads group, type and index from three consecutive values starting at offset.
     */
    public Actor findActor(int[] args, int offset) {
        int pos = offset;
        int group = args[pos];
        pos++;
        int type = args[pos];
        pos++;
        int index = args[pos];
        return GameData.getInstance().getActor(group, type, index);
    }

    /**
     * Ten values. x and y go through resolveValue, so a script may pass a variable name's hash
     * instead of a number. Grid positions are converted to pixels unless values[5] says pixels.
     */
    private void startProjectile(Node command) {
        int id = command.values[0];
        int kind = command.values[1];
        int x = resolveValue(command.values[2]);
        int y = resolveValue(command.values[3]);
        byte direction = (byte) command.values[4];
        boolean inPixels = Node.toBoolean(command.values[5]);
        boolean mirrored = Node.toBoolean(command.values[6]);
        boolean looping = Node.toBoolean(command.values[7]);
        int delay = command.values[8];
        int range = command.values[9];
        if (!inPixels) {
            x = Actor.gridToPixelX(x);
            y = Actor.gridToPixelY(y);
        }
        Pickup projectile = GameDataManager.getInstance().addEntry(kind, x, y, direction, 0, 0, mirrored, looping);
        projectile.setId(id);
        // The delay and range values are stored as the entry's trigger id and page id.
        projectile.setTriggerId(delay);
        projectile.setPageId(range);
    }

    private boolean stepProjectile(Node command) {
        return true;
    }

    private void startStandIn(Node command) {
        int group = command.values[0];
        int type = command.values[1];
        int index = command.values[2];
        int action = command.values[3];
        BattleScene player = GameData.getInstance().world;
        Actor standIn = GameData.getInstance().getActor(group, type, index);
        player.setActive(false);
        byte direction = player.getDirection();
        int x = player.getX();
        int y = player.getY();
        standIn.setDirs((byte) action, direction);
        standIn.setGridPos(x, y);
        standIn.setVisible(true);
        scroller.follow(standIn, false);
    }

    private boolean stepStandIn(Node command) {
        return true;
    }

    private void startVisibility(Node command) {
        int group = command.values[0];
        int type = command.values[1];
        int index = command.values[2];
        Actor actor = GameData.getInstance().getActor(group, type, index);
        boolean visible;
        // A value of 2 toggles the current visibility; other values are read as a boolean. A
        // missing actor is skipped.
        if (command.values[3] == 2) {
            visible = actor != null && !actor.isVisible();
        } else {
            visible = Node.toBoolean(command.values[3]);
        }
        if (actor != null) {
            actor.setVisible(visible);
        }
    }

    private boolean stepVisibility(Node command) {
        return true;
    }

    /**
     * The two name hashes must match intVar1 to intVar5, because a miss makes varIndex return -1
     * and indexing with it throws. The values stored are pixel or tile coordinates, as values[3]
     * chooses.
     */
    private void startStorePos(Node command) {
        int group = command.values[0];
        int type = command.values[1];
        int index = command.values[2];
        boolean inPixels = Node.toBoolean(command.values[3]);
        int xVar = command.values[4];
        int yVar = command.values[5];
        Actor actor = GameData.getInstance().getActor(group, type, index);
        int xSlot = varIndex(xVar);
        int ySlot = varIndex(yVar);
        if (inPixels) {
            intVars[xSlot] = actor.getX();
            intVars[ySlot] = actor.getY();
        } else {
            intVars[xSlot] = actor.getTileX();
            intVars[ySlot] = actor.getTileY();
        }
    }

    private boolean stepStorePos(Node command) {
        return true;
    }

    /**
     * Adds values[1] to the named variable; the name must resolve, as for startStorePos.
     */
    private void startAddVar(Node command) {
        int slot = varIndex(command.values[0]);
        int amount = command.values[1];
        intVars[slot] += amount;
    }

    private boolean stepAddVar(Node command) {
        return true;
    }

    /**
     * Path walkers are enabled or disabled, a BattleScene is switched on or off, and any other
     * actor type is left as it is.
     */
    private void startEnableAi(Node command) {
        int group = command.values[0];
        int type = command.values[1];
        int index = command.values[2];
        boolean enabled = Node.toBoolean(command.values[3]);
        Actor actor = GameData.getInstance().getActor(group, type, index);
        if (actor != null) {
            if (actor instanceof PathWalker2) {
                if (enabled) {
                    ((PathWalker2) actor).enable();
                } else {
                    ((PathWalker2) actor).disable();
                }
            } else if (actor instanceof BattleScene) {
                ((BattleScene) actor).setActive(enabled);
            }
        }
    }

    private boolean stepEnableAi(Node command) {
        return true;
    }

    // Maps the hash of a name "intVar1".."intVarN" to its slot in intVars, or -1.
    public static int varIndex(int nameHash) {
        for (int i = 0; i < intVars.length; i++) {
            // The name is rebuilt and hashed on every pass; String.hashCode is fixed by the Java
            // specification, so a script tool can compute the same value.
            if (new StringBuffer().append("intVar").append(i + 1).toString().hashCode() == nameHash) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A number equal to one of the five name hashes is replaced by that variable's value, and any
     * other number is returned unchanged.
     */
    public static int resolveValue(int value) {
        int slot = varIndex(value);
        int result;
        if (slot == -1) {
            result = value;
        } else {
            result = intVars[slot];
        }
        return result;
    }

    /**
     * Any value above 0 starts the animation in drawGaugeAnim.
     */
    public void startGaugeAnim() {
        gaugeAnim = 1;
    }

    public void stopGaugeAnim() {
        gaugeAnim = 0;
    }

    /**
     * A gauge 6 pixels thick, used for the animated screen border.
     */
    public void initGauge() {
        int innerColor = 14845474;
        int outerColor = 16760140;
        gauge = new Gauge(6, true);
        gauge.setColors(innerColor, outerColor);
    }

    /**
     * The four borders start near the screen edges and move one pixel further outward on each
     * paint. With size 6 they are drawn at offsets 1 to 5, and the animation then stops.
     */
    private void drawGaugeAnim(Graphics g) {
        if (gaugeAnim > 0) {
            int size = gauge.getSize();
            int topY = -gaugeAnim;
            int bottomY = DisplayMode.screenHeight - size + gaugeAnim;
            int leftX = -gaugeAnim;
            int rightX = DisplayMode.screenWidth - size + gaugeAnim;
            gauge.drawHorizontal(g, 0, topY, DisplayMode.screenWidth, false);
            gauge.drawHorizontal(g, 0, bottomY, DisplayMode.screenWidth, true);
            gauge.drawVertical(g, leftX, 0, DisplayMode.screenHeight, false);
            gauge.drawVertical(g, rightX, 0, DisplayMode.screenHeight, true);
            gaugeAnim++;
            if (gaugeAnim >= size) {
                gaugeAnim = 0;
            }
        }
    }

    /**
     * setState(5) opens the popup through openSavePopup.
     */
    public void showSavePopup() {
        setState((byte) 5);
    }

    /**
     * The popup starts at the horizontal screen center, and each showing reopens the same tracker.
     */
    private void openSavePopup() {
        if (savePopup == null) {
            savePopup = new PathTracker();
            savePopup.setStartX(DisplayMode.halfScreenWidth);
        }
        savePopup.open();
    }

    /**
     * Direction 4 advances toward 1 and then sets a delay of 10, direction 1 advances toward 5 and
     * finishes, and direction 5 advances toward 0 and then starts the portal transition. Other
     * directions leave the popup untouched.
     */
    private void updateSavePopup() {
        switch (savePopup.getDirection()) {
            case 1:
                savePopup.advance(true, (byte) 5);
                if (savePopup.getDirection() == 5) {
                    savePopup.finish();
                }
                break;
            case 4:
                savePopup.advance(true, (byte) 1);
                if (savePopup.getDirection() == 1) {
                    savePopup.setDelay(10);
                }
                break;
            case 5:
                savePopup.advance(true, (byte) 0);
                if (savePopup.getDirection() == 0) {
                    startPortalTransition();
                }
                break;
            default:
                break;
        }
    }

    private void drawSavePopup(Graphics g) {
        // After the result screen the stage is cleared, so the popup shows on a plain background.
        if (chapter == 0) {
            GraphicsUtil.clearScreen(g);
        } else {
            drawWorldLayer(g);
        }
        String text = "关卡已记录";
        Font font = g.getFont();
        int centerX = savePopup.getPosX();
        // The box is 32 pixels wider than the text and 20 taller than the font. The text's top is
        // placed so it sits centered vertically, and anchor 17 centers it on the popup's x.
        int boxW = font.stringWidth(text) + 32;
        int boxX = centerX - boxW / 2;
        int fontH = font.getHeight();
        int boxH = fontH + 20;
        int boxY = Ui.getInstance().getCenteredY(boxH);
        int textY = boxY + (boxH - fontH) / 2;
        Ui.getInstance().drawFrame(g, boxX, boxY, boxW, boxH);
        GraphicsUtil.drawOutlinedString(g, text, centerX, textY, 16766038, 5913891, 17);
    }

    /**
     * A fixed pool of 15; findFreeParticle never grows it.
     */
    private void initParticles() {
        screens = new Vector(15);
        for (int i = 0; i < 15; i++) {
            Projectile particle = new Projectile();
            screens.addElement(particle);
        }
    }

    /**
     * Searches from the end of the pool. If none is free it returns the element at index 0, and
     * with an empty pool it returns null.
     */
    public Projectile findFreeParticle() {
        Projectile particle = null;
        int size = screens.size();
        while (--size >= 0) {
            particle = (Projectile) screens.elementAt(size);
            if (particle.isFree()) {
                return particle;
            }
        }
        return particle;
    }

    /**
     * Frees every busy particle whose owner kind differs from group; particles owned by that group
     * keep running.
     */
    public void releaseParticlesExcept(byte group) {
        int size = screens.size();
        for (int i = 0; i < size; i++) {
            Projectile particle = (Projectile) screens.elementAt(i);
            if (!particle.isFree() && particle.getOwnerKind() != group) {
                particle.setFree(true);
            }
        }
    }

    public void releaseParticles() {
        int size = screens.size();
        for (int i = 0; i < size; i++) {
            ((Projectile) screens.elementAt(i)).setFree(true);
        }
    }

    /**
     * The checkpoint sensor must exist for the id, since its notify call needs it. The snapshot
     * taken here is what restartFromCheckpoint later uses.
     */
    public void activateCheckpoint(short checkpointId) {
        this.currentCheckpointId = checkpointId;
        getCheckpoint().notifyActive();
        saveCheckpoint();
    }

    /**
     * Looks up a level object of kind 16 with the current id, and returns null when none exists.
     */
    public Sensor getCheckpoint() {
        return (Sensor) LevelData.getInstance().findObject(16, currentCheckpointId);
    }

    public void storePending(LevelRecord saveState) {
        pendingState.copyFrom(saveState);
    }

    /**
     * The hero's full state is combined with the current health, lives and checkpoint and with the
     * stage's original spawn point.
     */
    private void saveCheckpoint() {
        BattleScene player = GameData.getInstance().world;
        LevelRecord saveState = player.createSaveState(true);
        saveState.health = player.health.getValue();
        saveState.lives = BattleScene.lives.getValue();
        saveState.checkpointId = currentCheckpointId;
        saveState.spawnId = stageState.spawnId;
        storePending(saveState);
    }

    public int[] nextStage() {
        return nextStageOf(chapter, stage);
    }

    /**
     * Three pairs cross chapters: 1-2 to 2-1, 2-4 to 3-1 and 3-2 to 4-1. Any other stage moves to
     * the next stage number, so 3,4 gives 3,5.
     */
    public static int[] nextStageOf(int chapter, int stage) {
        int nextChapter = chapter;
        int nextStage;
        if (chapter == 1 && stage == 2) {
            nextChapter = 2;
            nextStage = 1;
        } else if (chapter == 2 && stage == 4) {
            nextChapter = 3;
            nextStage = 1;
        } else if (chapter == 3 && stage == 2) {
            nextChapter = 4;
            nextStage = 1;
        } else {
            nextStage = stage + 1;
        }
        int[] next = new int[2];
        next[0] = nextChapter;
        next[1] = nextStage;
        return next;
    }

    /**
     * The grid is created, bound to the panel and centered on the player, in that order, because
     * centering uses the grid's scales.
     */
    protected void initMiniMap() {
        createMiniMap();
        bindMiniMap();
        refreshMiniMap();
    }

    protected void refreshMiniMap() {
        centerMiniMap();
    }

    /**
     * A 48 by 48 map drawn 9 pixels from the right edge at y 15, or y 25 on resolution 13.
     */
    private void createMiniMap() {
        overlayGrid = new MapTile(4, 4);
        int mapW = 48;
        int mapH = 48;
        int mapX = DisplayMode.screenWidth - mapW - 9;
        int mapY = 15;
        if (DisplayMode.resolutionIndex == 13) {
            mapY = 25;
        }
        hudViewport = new Viewport(mapX, mapY, mapW, mapH);
        overlayGrid.setViewport(hudViewport);
    }

    private void bindMiniMap() {
        overlayGrid.update(scrollPanel);
    }

    /**
     * The player's map position is scaled into mini map coordinates and becomes the mini map
     * view's offset, then the grid is refreshed.
     */
    private void centerMiniMap() {
        Actor player = GameData.getInstance().world;
        Rect2 scaleX = overlayGrid.getScaleX();
        Rect2 scaleY = overlayGrid.getScaleY();
        int x = scaleX.apply(player.getX());
        int y = scaleY.apply(player.getY());
        hudViewport.setOffset(x, y);
        overlayGrid.update(scrollPanel);
    }

    /**
     * Type 3 covers the screen and then enters the portal's stage.
     */
    public void startPortalTransition() {
        transitionType = 3;
        setState((byte) 13);
    }

    /**
     * Type 4 covers the screen and then opens the continue prompt.
     */
    public void startContinueTransition() {
        transitionType = 4;
        setState((byte) 13);
    }

    /**
     * A full-screen grid of 24 by 24 cells, made new for each transition.
     */
    private void createTransition() {
        transition = new QuadGrid(0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight);
        transition.setCellSize(24, 24);
    }

    /**
     * Type 2 plays backward at speed 10, types 3 to 5 play forward, and other types leave the grid
     * at its initial setting.
     */
    private void initTransition() {
        createTransition();
        int speed = 10;
        switch (transitionType) {
            case 2:
                transition.setBackward(speed);
                break;
            case 3:
            case 4:
            case 5:
                transition.setForward(speed);
                break;
            default:
                break;
        }
    }

    /**
     * Waits until the grid is done, then does the type's follow-up once; the new state stops these
     * calls.
     */
    private void updateTransitionState() {
        if (transition.isDone()) {
            switch (transitionType) {
                case 2:
                    showStageText();
                    setState((byte) 2);
                    break;
                case 3:
                    enterPortalStage();
                    break;
                case 4:
                    setState((byte) 6);
                    break;
                case 5:
                    setState((byte) 3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only type 2 draws the world under the grid; the other types draw the grid alone.
     */
    private void drawTransitionState(Graphics g) {
        switch (transitionType) {
            case 2:
                drawWorldLayer(g);
                break;
            default:
                break;
        }
        drawTransition(g);
    }

    private void drawTransition(Graphics g) {
        g.setColor(0);
        GraphicsUtil.setBlendColor(Integer.MIN_VALUE);
        // The grid advances here, inside paint, so its speed follows paint calls.
        transition.step();
        transition.draw(g);
    }

    /**
     * Titles are indexed by chapter-1 and stage-1, so both must be at least 1. For an empty title
     * the method returns before the scroller objects are created.
     */
    private void createStageTitle() {
        String text = GameConstants.eventTitles[chapter - 1][stage - 1];
        if (text == "") {
            return;
        }
        scrollState = new ScrollState();
        scrollText = new ScrollText(scrollState);
        scrollText.setText(text, GraphicsUtil.getFont());
    }

    private void showStageText() {
        scrollState.show();
    }

    private void updateStageText() {
        scrollState.update();
    }

    /**
     * Anchor 33 sets the text's bottom center just above mid-screen. The text style goes back to 0
     * afterwards so later drawing is plain.
     */
    private void drawStageTitle(Graphics g) {
        if (!scrollState.isVisible()) {
            return;
        }
        GraphicsUtil.setTextStyle(2);
        GraphicsUtil.setTextColor(16766038);
        GraphicsUtil.setOutlineColor(5913891);
        int x = DisplayMode.halfScreenWidth;
        int y = DisplayMode.halfScreenHeight - 4;
        scrollText.draw(g, x, y, 33);
        GraphicsUtil.setTextStyle(0);
    }

    /**
     * All five grids share listRect. Tabs map to codex ids as: A 1-25, B 26-35, C 49-57, D
     * 58-68, E 36-48. Tab order is therefore not id order.
     */
    private void initGrids() {
        gridA = new ListLayout(listRect, gridAKeys.length, GraphicsUtil.lineHeight, 4);
        cursorA = gridA.getIndex();
        gridB = new ListLayout(listRect, gridBKeys.length, GraphicsUtil.lineHeight, 4);
        cursorB = gridB.getIndex();
        gridC = new ListLayout(listRect, gridCKeys.length, GraphicsUtil.lineHeight, 4);
        cursorC = gridC.getIndex();
        gridD = new ListLayout(listRect, gridDKeys.length, GraphicsUtil.lineHeight, 4);
        cursorD = gridD.getIndex();
        gridE = new ListLayout(listRect, gridEKeys.length, GraphicsUtil.lineHeight, 4);
        cursorE = gridE.getIndex();
    }

    /**
     * Returns null for a tab outside 0 to 4; currentGrid and currentKeys follow the same mapping.
     */
    private CircularIndex currentCursor() {
        CircularIndex cursor = null;
        switch (selectIndex) {
            case 0:
                cursor = cursorA;
                break;
            case 1:
                cursor = cursorB;
                break;
            case 2:
                cursor = cursorC;
                break;
            case 3:
                cursor = cursorD;
                break;
            case 4:
                cursor = cursorE;
                break;
            default:
                break;
        }
        return cursor;
    }

    private ListLayout currentGrid() {
        ListLayout grid = null;
        switch (selectIndex) {
            case 0:
                grid = gridA;
                break;
            case 1:
                grid = gridB;
                break;
            case 2:
                grid = gridC;
                break;
            case 3:
                grid = gridD;
                break;
            case 4:
                grid = gridE;
                break;
            default:
                break;
        }
        return grid;
    }

    private byte[] currentKeys() {
        byte[] keys = null;
        switch (selectIndex) {
            case 0:
                keys = gridAKeys;
                break;
            case 1:
                keys = gridBKeys;
                break;
            case 2:
                keys = gridCKeys;
                break;
            case 3:
                keys = gridDKeys;
                break;
            case 4:
                keys = gridEKeys;
                break;
            default:
                break;
        }
        return keys;
    }

    /**
     * Locked entries show an empty text area, so the description stays hidden until the flag is
     * set.
     */
    private void updateEntryText() {
        CircularIndex cursor = currentCursor();
        byte entryId = currentKeys()[cursor.getCurrent()];
        TextRecord info = GameData.getInstance().findText(entryId);
        if (SaveData.getInstance().flags[entryId]) {
            Ui.getInstance().setTextLayout(info.description, textRect);
        } else {
            Ui.getInstance().setTextLayout("", textRect);
        }
        Ui.getInstance().setTextColors(0, 3750201, (byte) 0);
    }

    /**
     * Needs tableLayout and the images from loadTutorial. layoutCollection must run before
     * initGrids, because the grids take listRect when built.
     */
    private void initCollection() {
        int offsetX = 0;
        int offsetY = 0;
        // Resolution 12 moves the panel 40 right and 37 up, and resolution 13 moves it 60 right.
        if (DisplayMode.resolutionIndex == 12) {
            offsetX = 40;
            offsetY = -37;
        } else if (DisplayMode.resolutionIndex == 13) {
            offsetX = 60;
        }
        MainScreen.placePanel(collectionPanel, 0 + offsetX, 37 + offsetY);
        collectionPanel.open();
        gaugeMain = new Gauge(30, true);
        gaugeMain.setColors(16119285, 8223868);
        selectIndex = 0;
        layoutCollection();
        initGrids();
        updateEntryText();
    }

    /**
     * The list takes the left half minus 10 pixels and loses 30 pixels of height for the icon row.
     * The text takes the right half from the centre plus 5. With an inner width of 220 both get
     * 100 pixels, and the text starts 115 in.
     */
    private void layoutCollection() {
        listRect = tableLayout.getInnerBounds();
        listRect.width = listRect.width / 2 - 10;
        listRect.height -= 30;
        textRect = tableLayout.getInnerBounds();
        textRect.x += textRect.width / 2 + 5;
        textRect.width = textRect.width / 2 - 10;
    }

    private void handleCollectionInput() {
        // Input is read only while the panel is active; select closes it and passes 29 to the main
        // screen.
        MainScreen.updateState(collectionPanel);
        if (MainScreen.isActive(collectionPanel)) {
            Ui.getInstance().scrollTo(-2);
            // Taken before selectIndex changes, so switching tabs resets the tab being left. The
            // new tab keeps its own cursor.
            CircularIndex cursor = currentCursor();
            if (MainScreen.isSelectPressed()) {
                collectionPanel.finish();
                MainScreen.putState(collectionPanel, (byte) 29);
            } else if (GameCanvas.keys.isPressed(KeyMap.upKeys)) {
                cursor.moveBackward(1);
                updateEntryText();
            } else if (GameCanvas.keys.isPressed(KeyMap.downKeys)) {
                cursor.moveForward(1);
                updateEntryText();
            } else if (GameCanvas.keys.isPressed(KeyMap.leftKeys)) {
                selectIndex--;
                if (selectIndex < 0) {
                    selectIndex = 4;
                }
                cursor.reset();
                updateEntryText();
            } else if (GameCanvas.keys.isPressed(KeyMap.rightKeys)) {
                selectIndex++;
                if (selectIndex > 4) {
                    selectIndex = 0;
                }
                cursor.reset();
                updateEntryText();
            }
        }
    }

    /**
     * The row image is repeated across the width and clipped to it. Width 100 with a 30-pixel
     * image gives four copies, the last cut at 10 pixels.
     */
    private void drawRowLine(Graphics g, int x, int y, int width) {
        int tileW = rowLineImage.getWidth();
        GraphicsUtil.saveClip(g);
        GraphicsUtil.setClip(g, x, 0, width, DisplayMode.screenHeight);
        int drawX = x;
        for (int i = 0; i * tileW < width; i++) {
            g.drawImage(rowLineImage, drawX, y, 20);
            drawX += tileW;
        }
        GraphicsUtil.restoreClip(g);
    }

    private void drawEntries(Graphics g, ListLayout grid, byte[] keys) {
        CircularIndex cursor = grid.getIndex();
        int first = cursor.getWindowStart();
        int last = cursor.getWindowEnd();
        int selected = cursor.getCurrent();
        int y = listRect.y;
        int rowHeight = grid.getRowHeight();
        for (int i = first; i <= last; i++) {
            byte entryId = keys[i];
            boolean unlocked = SaveData.getInstance().flags[entryId];
            TextRecord info = GameData.getInstance().findText(entryId);
            g.setColor(255);
            String label;
            if (unlocked) {
                label = new StringBuffer().append(entryId).append(".").append(info.name).toString();
            } else {
                label = new StringBuffer().append(entryId).append(".").append("？？？").toString();
            }
            g.drawString(label, listRect.x, y, 20);
            int rowY = y;
            y += rowHeight;
            drawRowLine(g, listRect.x, y - 2, listRect.width);
            if (i == selected) {
                cursorSprite.paintAt(g, listRect.x, rowY);
            }
        }
    }

    /**
     * setState(18) builds the codex through initCollection.
     */
    public void openCollection() {
        setState((byte) 18);
    }

    private void drawCollection(Graphics g) {
        drawWorldLayer(g);
        tableLayout.setPosition(collectionPanel.getPosX(), collectionPanel.getPosY());
        Rect bounds = tableLayout.getBounds();
        g.setColor(16119285);
        bounds.fill(g);
        tableLayout.draw(g);
        // Laid out again on every paint because the panel position can change while it opens.
        layoutCollection();
        int divider = bounds.getCenterX();
        gaugeMain.drawVertical(g, divider - 30, bounds.y, bounds.height, false);
        gaugeMain.drawVertical(g, divider, bounds.y, bounds.height, true);
        g.setColor(0);
        g.drawLine(divider, bounds.y, divider, bounds.height + bounds.y);
        drawEntries(g, currentGrid(), currentKeys());
        tabTitles.drawCell(g, selectIndex, 0, listRect.getCenterX(), listRect.y - 10, 33);
        int gap = 3;
        int rowY = listRect.y + listRect.height;
        int iconsX = listRect.x + headerImage.getWidth();
        int cellH = tabIcons.getCellHeight();
        int cellW = tabIcons.getCellWidth();
        int headerY = rowY + (cellH - headerImage.getHeight()) / 2;
        g.drawImage(headerImage, listRect.x, headerY, 20);
        // The copy on the far side is drawn with transform 2 just past the last icon.
        GraphicsUtil.drawTransformed(g, headerImage, iconsX + (cellW + gap) * iconFrames.length - gap, headerY, 20, 2);
        tabIcons.drawIndexed(g, iconFrames, iconsX, rowY, gap, 20);
        // Centres the marker under the selected icon: with 20-pixel cells, gap 3 and tab 2 it sits
        // 46 + 10 = 56 pixels after iconsX.
        int markerX = iconsX + selectIndex * (cellW + gap) + cellW / 2;
        int markerY = listRect.y + listRect.height - 6;
        tabMarker.paintAt(g, markerX, markerY);
        Ui.getInstance().paintList(g, textRect);
        MainScreen.getInstance().drawSoftKey(g, (byte) 2, (byte) 4);
    }

    /**
     * Seconds of 0 or less switch the clock off for this level, and any earlier time-up is
     * cleared.
     */
    private void initCountdown(int seconds) {
        rangeValue = new RangeValue();
        rangeValue.setValue(seconds);
        updateDigits(seconds);
        timerActive = seconds > 0;
        timeUp = false;
    }

    /**
     * One second is removed every 8 calls. countdownFrames is not reset by initCountdown, and it starts at
     * 0, so the first call drops a second at once. It only runs while isPlayingStory is true, so
     * menus pause it. The player is damaged only once, because timeUp stops further ticks.
     */
    private void tickCountdown() {
        if (timerActive) {
            if (timeUp) {
                return;
            }
            countdownFrames--;
            if (countdownFrames <= 0) {
                countdownFrames = 8;
                rangeValue.decrement(1);
                int remaining = rangeValue.getValue();
                updateDigits(remaining);
                if (remaining <= 0) {
                    timeUp = true;
                    onTimeUp();
                }
            }
        }
    }

    private void drawCountdown(Graphics g, int x, int y) {
        if (timerActive) {
            g.drawImage(hudImage, x, y, 24);
            hudDigits.drawIndexed(g, countdownDigits, x, y + 3, 2, 20);
        }
    }

    /**
     * Negative values show as zero. 125 seconds give minutes 2 and seconds 5, each padded to two
     * digits.
     */
    private void updateDigits(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int minutes = seconds / 60;
        int[] secondDigits = GameUtils.digitsPadded(seconds % 60, 2);
        int[] minuteDigits = GameUtils.digitsPadded(minutes, 2);
        countdownDigits[0] = secondDigits[0];
        countdownDigits[1] = secondDigits[1];
        countdownDigits[2] = 10;
        countdownDigits[3] = minuteDigits[0];
        countdownDigits[4] = minuteDigits[1];
    }

    /**
     * Damage equal to the maximum health.
     */
    private void onTimeUp() {
        BattleScene player = GameData.getInstance().world;
        player.damage(player.health.getMax());
    }

    /**
     * Loads "g<level>.gst" from /r17, then starts its script 2000 from step 0 before switching to
     * state 17.
     */
    public void startGameLevel(int level) {
        MainScreen.getInstance().setState((byte) 8);
        loadGameStage(level);
        LevelController.getInstance().load(level);
        LevelData.getInstance().findSpriteDef(2000).activate(0);
        setState((byte) 17);
    }

    /**
     * Level 3 reads "g3.gst" from /r17 with the same three sections as loadGameFile. Errors are
     * logged and the load goes on.
     */
    private void loadGameStage(int level) {
        try {
            MediaResource mr = new ResourceLoader("/r17", false).load(new StringBuffer().append("g").append(level).append(".gst").toString());
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(mr.getData()));
            LevelData.getInstance().readObjectLists(dis);
            LevelData.getInstance().readSpriteDefs(dis);
            LevelData.getInstance().readMarkerDefs(dis);
            dis.close();
        } catch (Exception ex) {
            GameUtils.logException(ex);
        }
    }

    /**
     * Runs on every lesson start, but it only ever writes the same texts, so repeated calls change
     * nothing.
     */
    private static final void applyKeyTexts() {
        if (DisplayMode.touchEnabled && !GameConstants.keypadMode) {
            hintSelectKnife = "请按右键选中小刀。";
            hintPickKnife = "请按确认键选择小刀。";
            hintSelectCraft = "请按下键，选中合成项。";
            hintConfirmItem = "请按确认键选中当前项。";
            hintSelectCloth = "请按右键，选中布料。";
            hintCraftBandage = "请按确认键合成绷带。";
            hintCrouch = "按下键趴下。";
            hintMove = "按右键移动。";
            hintOpenDoor = "站立时，按确认键可以开门。";
            hintClimbWall = "在墙壁边缘，按上键爬墙。";
            hintClimbUp = "抓住墙后，按上键爬上去。";
            hintBreakBox = "在箱子前按确认键，打破箱子";
        }
    }

    /**
     * The lesson type must be stored before initTutorial, which reads it.
     */
    public void startTutorial(byte lessonType) {
        applyKeyTexts();
        this.lessonType = lessonType;
        setState((byte) 9);
        initTutorial();
    }

    private void initTutorial() {
        switch (lessonType) {
            case 1:
                setInventoryStep((byte) 1);
                break;
            case 2:
                setMoveStep((byte) 1);
                break;
            case 3:
                setDoorStep((byte) 1);
                break;
            case 4:
                setClimbStep((byte) 1);
                break;
            default:
                break;
        }
        setState((byte) 9);
    }

    private void updateLesson() {
        switch (lessonType) {
            case 1:
                updateInventoryLesson();
                break;
            case 2:
                updateMoveLesson();
                break;
            case 3:
                updateDoorLesson();
                break;
            case 4:
                updateClimbLesson();
                break;
            default:
                break;
        }
    }

    private void drawLesson(Graphics g) {
        switch (lessonType) {
            case 1:
                drawInventoryLesson(g);
                break;
            case 2:
                drawMoveLesson(g);
                break;
            case 3:
                drawDoorLesson(g);
                break;
            case 4:
                drawClimbLesson(g);
                break;
            default:
                break;
        }
    }

    /**
     * The text is kept for the inventory lesson's message and also set as the Ui title that
     * drawHintPanel shows.
     */
    private void setHint(String text) {
        currentText = text;
        Ui.getInstance().setTitle(currentText);
    }

    /**
     * Steps with no case, such as 3, 6, 9 and 12, keep the previous hint and sprite frame.
     */
    private void setInventoryStep(byte inventoryStep) {
        this.inventoryStep = inventoryStep;
        switch (this.inventoryStep) {
            case 1:
                InventoryScreen.getInstance().openFresh();
                break;
            case 2:
                setHint(hintSelectKnife);
                hintSprite.setCurrentIndex(3);
                break;
            case 4:
                setHint(hintPickKnife);
                hintSprite.setCurrentIndex(2);
                break;
            case 5:
                setHint(hintSelectCraft);
                hintSprite.setCurrentIndex(4);
                break;
            case 7:
                setHint(hintConfirmItem);
                hintSprite.setCurrentIndex(2);
                break;
            case 8:
                setHint(hintSelectCloth);
                hintSprite.setCurrentIndex(3);
                break;
            case 10:
                setHint(hintCraftBandage);
                hintSprite.setCurrentIndex(2);
                break;
            case 11:
                InventoryScreen.getInstance().showMainMenuHelp();
                break;
            default:
                break;
        }
    }

    /**
     * The expected input advances the step, and any other input is cleared before the inventory
     * screen updates, so the player can only do what the hint asks. The path runs 1, 2, 3, 4, 5,
     * 6, 7, 8, 10, 12 and then 9, where select shows the main menu help.
     */
    private void updateInventoryLesson() {
        switch (inventoryStep) {
            case 1:
                if (InventoryScreen.getInstance().isInputPressed()) {
                    setInventoryStep((byte) 2);
                }
                break;
            case 2:
                if (GameCanvas.keys.isActive(KeyMap.rightKeys)) {
                    setInventoryStep((byte) 3);
                    break;
                }
                GameCanvas.keys.reset();
                GameCanvas.input.reset();
                break;
            case 3:
                // Right is allowed through to move the inventory cursor; the check after the
                // screen update leaves this step.
                if (!GameCanvas.keys.isActive(KeyMap.rightKeys)) {
                    GameCanvas.keys.reset();
                    GameCanvas.input.reset();
                }
                break;
            case 4:
                if (!GameCanvas.keys.isActive(KeyMap.fireKeys) && !MainScreen.getInstance().isTouched(MainScreen.leftRect, 0)) {
                    GameCanvas.keys.reset();
                    GameCanvas.input.reset();
                    break;
                }
                setInventoryStep((byte) 5);
                break;
            case 5:
                if (GameCanvas.keys.isActive(KeyMap.downKeys)) {
                    setInventoryStep((byte) 6);
                    break;
                }
                GameCanvas.keys.reset();
                GameCanvas.input.reset();
                break;
            case 6:
                if (!GameCanvas.keys.isActive(KeyMap.downKeys)) {
                    GameCanvas.keys.reset();
                    GameCanvas.input.reset();
                }
                break;
            case 7:
                if (!GameCanvas.keys.isActive(KeyMap.fireKeys) && !MainScreen.getInstance().isTouched(MainScreen.leftRect, 0)) {
                    GameCanvas.keys.reset();
                    GameCanvas.input.reset();
                    break;
                }
                setInventoryStep((byte) 8);
                break;
            case 8:
                if (GameCanvas.keys.isActive(KeyMap.rightKeys)) {
                    setInventoryStep((byte) 10);
                    break;
                }
                GameCanvas.keys.reset();
                GameCanvas.input.reset();
                break;
            case 9:
                if (MainScreen.isSelectPressed()) {
                    InventoryScreen.getInstance().showMainMenuHelp();
                }
                break;
            case 10:
                if (!GameCanvas.keys.isActive(KeyMap.fireKeys) && !MainScreen.getInstance().isTouched(MainScreen.leftRect, 0)) {
                    GameCanvas.keys.reset();
                    GameCanvas.input.reset();
                    break;
                }
                setInventoryStep((byte) 12);
                break;
            case 12:
                if (!GameCanvas.keys.isActive(KeyMap.fireKeys) && !MainScreen.getInstance().isTouched(MainScreen.leftRect, 0)) {
                    GameCanvas.keys.reset();
                    GameCanvas.input.reset();
                    break;
                }
                setInventoryStep((byte) 9);
                break;
            default:
                break;
        }
        InventoryScreen.getInstance().update();
        // The cursor must rest on a non-empty cell whose occupant id is 7 before the lesson goes
        // on.
        if (inventoryStep == 3) {
            if (!InventoryScreen.getInstance().model.isCurrentEmpty() && InventoryScreen.getInstance().model.getCurrentCell().getOccupantId() == 7) {
                setInventoryStep((byte) 4);
            }
        } else if (inventoryStep == 6 && InventoryScreen.getInstance().getCurrentAction() == 2) {
            setInventoryStep((byte) 7);
        }
    }

    /**
     * The world is dimmed at 60 before the inventory is drawn; the hint and message appear only on
     * the steps listed.
     */
    private void drawInventoryLesson(Graphics g) {
        drawWorldLayer(g);
        Ui.drawBackground(g, 0, 60);
        InventoryScreen.getInstance().paintContents(g);
        switch (inventoryStep) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
                hintSprite.paintAt(g, DisplayMode.halfScreenWidth, DisplayMode.screenHeight - 30);
                hintSprite.nextFrame();
                InventoryScreen.getInstance().setMessage(currentText);
                break;
            default:
                break;
        }
    }

    /**
     * The hint sprite sits at screen center and the title text in a 100-pixel frame below
     * mid-height.
     */
    private void drawHintPanel(Graphics g) {
        Ui.drawBackground(g, 0, 60);
        hintSprite.paintAt(g, DisplayMode.halfScreenWidth, DisplayMode.halfScreenHeight);
        hintSprite.nextFrame();
        Ui.getInstance().drawFrame(g, 0, DisplayMode.halfScreenHeight, DisplayMode.screenWidth, 100);
        Ui.getInstance().drawTitle(g, 0, DisplayMode.halfScreenHeight, DisplayMode.screenWidth, 100);
    }

    private void setMoveStep(byte moveStep) {
        this.moveStep = moveStep;
        switch (this.moveStep) {
            case 1:
                setHint(hintCrouch);
                hintSprite.setCurrentIndex(4);
                break;
            case 3:
                setHint(hintMove);
                hintSprite.setCurrentIndex(3);
                break;
            default:
                break;
        }
    }

    /**
     * Step 1 waits for down, step 2 waits until the hero is crouching, and step 3 waits for right
     * and then returns to free play. Keys are cleared otherwise, so the hero's update only sees
     * the requested key.
     */
    private void updateMoveLesson() {
        switch (moveStep) {
            case 1:
                if (GameCanvas.keys.isPressed(KeyMap.downKeys)) {
                    setMoveStep((byte) 2);
                    break;
                }
                GameCanvas.keys.reset();
                break;
            case 3:
                if (GameCanvas.keys.isPressed(KeyMap.rightKeys)) {
                    resumePlay();
                    break;
                }
                GameCanvas.keys.reset();
                break;
            default:
                break;
        }
        GameData.getInstance().world.update();
        if (moveStep == 2 && GameData.getInstance().world.getAction() == BattleScene.CROUCH) {
            setMoveStep((byte) 3);
        }
    }

    private void drawMoveLesson(Graphics g) {
        drawWorldLayer(g);
        switch (moveStep) {
            case 1:
            case 3:
                drawHintPanel(g);
                break;
            default:
                break;
        }
    }

    private void setDoorStep(byte doorStep) {
        this.doorStep = doorStep;
        switch (this.doorStep) {
            case 1:
                setHint(hintOpenDoor);
                hintSprite.setCurrentIndex(2);
                break;
            default:
                break;
        }
    }

    /**
     * The action key returns to free play; any other key is cleared before the hero updates.
     */
    private void updateDoorLesson() {
        switch (doorStep) {
            case 1:
                if (GameCanvas.keys.isPressed(BattleScene.KEY_ACTION)) {
                    resumePlay();
                    break;
                }
                GameCanvas.keys.reset();
                break;
            default:
                break;
        }
        GameData.getInstance().world.update();
    }

    private void drawDoorLesson(Graphics g) {
        drawWorldLayer(g);
        switch (doorStep) {
            case 1:
                drawHintPanel(g);
                break;
            default:
                break;
        }
    }

    private void setClimbStep(byte climbStep) {
        this.climbStep = climbStep;
        switch (this.climbStep) {
            case 1:
                setHint(hintClimbWall);
                hintSprite.setCurrentIndex(0);
                break;
            case 3:
                setHint(hintClimbUp);
                hintSprite.setCurrentIndex(0);
                break;
            case 5:
                setHint(hintBreakBox);
                hintSprite.setCurrentIndex(2);
                break;
            default:
                break;
        }
    }

    /**
     * Step 1 starts the jump itself when up is pressed and still clears the keys, so the hero's
     * update does not react to up again. Step 2 waits until the hero hangs, step 3 waits for up,
     * step 4 waits until the hero stands, and step 5 waits for the action key.
     */
    private void updateClimbLesson() {
        BattleScene player = GameData.getInstance().world;
        switch (climbStep) {
            case 1:
                if (GameCanvas.keys.isPressed(KeyMap.upKeys)) {
                    player.setPose(BattleScene.JUMP);
                    player.startMove(5, player.speed);
                    setClimbStep((byte) 2);
                }
                GameCanvas.keys.reset();
                break;
            case 3:
                if (GameCanvas.keys.isPressed(KeyMap.upKeys)) {
                    setClimbStep((byte) 4);
                    break;
                }
                GameCanvas.keys.reset();
                break;
            case 5:
                if (GameCanvas.keys.isPressed(BattleScene.KEY_ACTION)) {
                    resumePlay();
                    break;
                }
                GameCanvas.keys.reset();
                break;
            default:
                break;
        }
        player.update();
        if (climbStep == 2) {
            if (player.getAction() == BattleScene.HANG) {
                setClimbStep((byte) 3);
            }
        } else if (climbStep == 4 && player.getAction() == BattleScene.STAND) {
            setClimbStep((byte) 5);
        }
    }

    private void drawClimbLesson(Graphics g) {
        drawWorldLayer(g);
        switch (climbStep) {
            case 1:
            case 3:
            case 5:
                drawHintPanel(g);
                break;
            default:
                break;
        }
    }

    /**
     * Loads one track into the music player, which then plays it by name.
     */
    public static void loadMusic(String pack, String name, int loop) {
        if (musicSound != null) {
            musicSound.load(pack, new String[] { name }, new int[] { loop });
        }
    }

    /**
     * Plays the current music track again from its start.
     */
    public static void replayMusic(int loop) {
        // With sound off the name is null, and playMusic returns at once because there is no
        // player.
        playMusic(getMusicName(), loop);
    }

    /**
     * "Continue" on the continue prompt (state 6) does what the main menu's continue does: the
     * saved progress is restored and its stage starts.
     */
    public void continueGame() {
        SaveManager.restore();
        // The checkpoint's chapter and level select the stage, and startStage zeroes health, bonus
        // and lives as usual.
        Checkpoint checkpoint = SaveManager.getInstance().getCheckpoint();
        startStage(checkpoint.chapter, checkpoint.level);
    }
}
