/*
 * Drives two displays from one shared singleton. The first is an in-game panel: load fills sprites
 * and digit tiles from "/r12", buildRanks turns world values into digit arrays and a gauge width,
 * updateHud steps the animations and paintPanel draws the panel. The second is an end-of-game rank
 * screen: open computes eight slot values and a rank tier, resume builds the widgets and starts
 * phase 1, and update moves through phases 1 to 6 while draw adds layers for the current phase. In
 * phase 6, once back is pressed, the widgets are dropped and GameFlow state becomes 6 for the top
 * rank, otherwise 5.
 */
package game;

import app.sprite.DisplayMode;
import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.Gauge;
import app.sprite.MediaResource;
import app.sprite.Rect;
import app.sprite.ResourceLoader;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;
import app.sprite.TileSet;

import game.actor.BattleScene;
import game.actor.Mover;
import game.widget.SlotCard;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultScreen {
  
  // ================================================================
  //  SINGLETON
  // ================================================================
  
  private static ResultScreen instance;
  
  /**
   * Created on the first call. Every caller then shares this one instance and the fields below.
   */
  public static ResultScreen getInstance() {
    if (instance == null) {
      instance = new ResultScreen();
    }
    
    return instance;
  }
  
  private ResultScreen() {
  }

  // ================================================================
  //  RESULT DASHBOARD
  // ================================================================
  
  public void load() {
    // The first index list is exactly the set read below, 1 to 5 and 8 to 12.
    ImageCache.loadPrimary("/r12", (byte)16, new short[]{1, 2, 3, 4, 5, 8, 9, 10, 11, 12}, (byte)1);
    ImageCache.loadPrimary("/r12", (byte)16, new short[]{1, 2, 3, 9, 12}, (byte)2);
    
    this.background = ImageCache.getSprite((byte)16, 1);
    this.levelBadge = ImageCache.getSprite((byte)16, 2);
    this.scoreLabel = ImageCache.getSprite((byte)16, 3);
    // Twelve cells. buildRanks puts cell 10 at the front of powerDigits and cell 11 into
    // progressDigits, beside the plain digit values.
    this.scoreDigits = TileSet.create(ImageCache.getImage((byte)16, 4), 1, 12);
    this.timeDigits = TileSet.create(ImageCache.getImage((byte)16, 5), 1, 10);
    this.coinIcon = ImageCache.getImage((byte)16, 8);
    this.pointsIcon = ImageCache.getSprite((byte)16, 9);
    // These HUD parts live on GameFlow rather than here, which is why release clears them there
    // too.
    GameFlow.getInstance().hudImage = ImageCache.getImage((byte)16, 10);
    Image digitsImage = ImageCache.getImage((byte)16, 11);
    GameFlow.getInstance().hudDigits = TileSet.create(digitsImage, 1, 11);
    this.upperMarker = ImageCache.getSprite((byte)16, 12);
    // Same source as upperMarker. Starting one frame ahead keeps the two from showing the same
    // frame.
    this.lowerMarker = ImageCache.getSprite((byte)16, 12);
    this.lowerMarker.setCurrentIndex(1);
  }
  
  /**
   * After this, load must run again before paintPanel or updateHud. This also clears the
   * HUD fields held by GameFlow.
   */
  public void release() {
    GameFlow.getInstance().hudDigits = null;
    GameFlow.getInstance().hudImage = null;
    this.background = null;
    this.levelBadge = null;
    this.scoreLabel = null;
    this.scoreDigits = null;
    this.timeDigits = null;
    this.coinIcon = null;
    this.pointsIcon = null;
    this.upperMarker = null;
    this.lowerMarker = null;
  }
  
  /**
   * Each sprite that has reached its last frame is rewound before nextFrame, so the animations
   * loop. pointsIcon and scoreLabel restart at 0, but levelBadge restarts at the index given by
   * the world's health value. For example, a health of 2 makes it resume from index 2.
   */
  public void updateHud() {
    Mover world = GameData.getInstance().world;
    if (this.pointsIcon.isLastFrame()) {
      this.pointsIcon.setCurrentIndex(0);
    }

    if (this.levelBadge.isLastFrame()) {
      int frame = world.health.getValue();
      this.levelBadge.setCurrentIndex(frame);
    }

    if (this.scoreLabel.isLastFrame()) {
      this.scoreLabel.setCurrentIndex(0);
    }

    this.pointsIcon.nextFrame();
    this.levelBadge.nextFrame();
    this.scoreLabel.nextFrame();
  }
  
  /**
   * Sets pointsIcon to index 1. The next updateHud carries on from there, and the animation only
   * wraps back to 0 after its last frame.
   */
  public void showCounter() {
    this.pointsIcon.setCurrentIndex(1);
  }
  
  public void paintPanel(Graphics g, int x, int y) {
    // Any other resolutionIndex keeps every offset at 0, which is the base layout.
    int timeOffset = 0;
    int badgeOffset = 0;
    int scoreOffset = 0;
    int coinOffset = 0;

    // Resolutions 13 and 12 widen the gaps. Example: at 13 the coin icon sits at x+196+115 =
    // x+311.
    if (DisplayMode.resolutionIndex == 13) {
      timeOffset = 22;
      badgeOffset = 28;
      scoreOffset = 98;
      coinOffset = 115;
    } else if (DisplayMode.resolutionIndex == 12) {
      timeOffset = 20;
      badgeOffset = 26;
      scoreOffset = 67;
      coinOffset = 78;
    }

    this.background.setPosition(x, y);
    this.background.paint(g);
    this.pointsIcon.paintAt(g, x + 5, y + 3);
    // displayedScore holds the lives value copied in updateDisplayedScore, so it only changes when
    // that method or buildRanks runs.
    this.timeDigits.drawCell(g, this.displayedScore, 0, x + 54 + timeOffset,y + 5, 20);
    this.levelBadge.paintAt(g, x + 75 + badgeOffset, y + 17);
    this.scoreLabel.paintAt(g, x + 163 + scoreOffset, y + 30);
    this.scoreDigits.drawIndexed(g, this.progressDigits, x + 170 + scoreOffset,y + 17, 0, 20);
    // The gauge was built at the full box width, and the clip cuts it to the scaled width. When
    // power is 0 the width becomes 0 and the gauge is skipped.
    if (this.panelRect.width > 0) {
      GraphicsUtil.saveClip(g);
      GraphicsUtil.clipToRect(g, this.panelRect);
      this.panelBackground.drawVertical(g, this.panelRect.x,this.panelRect.y, this.panelRect.height, false);
      GraphicsUtil.restoreClip(g);
    }
    g.drawImage(this.coinIcon, x + 196 + coinOffset, y + 26, 20);
    this.scoreDigits.drawIndexed(g, this.powerDigits, x + 216 + coinOffset,y + 11, 0, 17);
    // Drawn last, so the markers sit above the panel.
    this.paintMarkers(g);
  }
  
  public void updateDisplayedScore() {
    this.displayedScore = GameData.getInstance().world.lives.getValue();
  }
  
  /**
   * The combined power is capped at 100, so digitsOf yields at most three digits and the three
   * length checks copy all of them after cell 10. For example, power 45 gives powerDigits {10, 4,
   * 5}.
   */
  public void buildRanks() {
    BattleScene arena = GameData.getInstance().world;
    int power = arena.bonusScore.getValue() + arena.scoreBoard.getValue();
    if (power > 100) {
      power = 100;
    }

    int[] digits = GameUtils.digitsOf(power);
    this.powerDigits = new int[digits.length + 1];
    this.powerDigits[0] = 10;
    if (this.powerDigits.length > 1) {
      this.powerDigits[1] = digits[0];
    }

    if (this.powerDigits.length > 2) {
      this.powerDigits[2] = digits[1];
    }

    if (this.powerDigits.length > 3) {
      this.powerDigits[3] = digits[2];
    }

    // The Gauge must be created from the unscaled width before that width is scaled. For example,
    // a 200-wide box with power 45 leaves panelRect 90 wide while the gauge stays 200.
    this.panelRect = this.background.getBox(0, 0);
    this.panelBackground = new Gauge(this.panelRect.width, true);
    this.panelBackground.setColors(11482678, 3969019);
    this.panelRect.width = this.panelRect.width * power / 100;
    // Capped at 99 before padding to three entries, whose third entry is then replaced with cell
    // 11.
    int progress = arena.progressBar.getValue();
    if (progress > 99) {
      progress = 99;
    }

    this.progressDigits = GameUtils.digitsPadded(progress, 3);
    this.progressDigits[2] = 11;
    // Refreshes displayedScore in the same pass, so the panel shows current lives along with the
    // new ranks.
    this.updateDisplayedScore();
  }
  
  /**
   * scoreLabel jumps to index 1, and updateHud rewinds it to 0 only after its last frame.
   */
  public void startReveal() {
    this.scoreLabel.setCurrentIndex(1);
    this.buildRanks();
  }
  
  /**
   * Markers show only while an active dialog reports mode 1. The lower marker sits 10 below the
   * world position and the upper one 10 above its top edge. For example, a y of 200 and a height
   * of 40 place the upper marker at 150. Frames advance only when this runs past both checks, so
   * the markers pause otherwise.
   */
  public void paintMarkers(Graphics g) {
    BattleScene world = GameData.getInstance().world;
    if (world.activeDialog == null) {
      return;
    }
    
    if (world.activeDialog.getMode() != 1) {
      return;
    }
    
    if (world.activeDialog.hasLowerMarker()) {
      this.lowerMarker.paintAt(g, world.getX(), world.getY() + 10);
    }
    if (world.activeDialog.hasUpperMarker()) {
      this.upperMarker.paintAt(g, world.getX(), world.getY() - world.getBounds().height - 10);
    }
    this.lowerMarker.nextFrame();
    this.upperMarker.nextFrame();
  }
  
  public int[] progressDigits;
  public int[] powerDigits;
  /**
   * buildRanks replaces this with the box of the background sprite and then scales its width.
   */
  private Rect panelRect = new Rect();
  private Gauge panelBackground;
  
  private Sprite background;
  private Sprite levelBadge;
  private Sprite scoreLabel;
  private TileSet scoreDigits;
  private TileSet timeDigits;
  private Image coinIcon;
  private Sprite pointsIcon;
  private int displayedScore;
  
  private Sprite upperMarker;
  private Sprite lowerMarker;

  // ================================================================
  //  RANK WIDGETS
  // ================================================================
  
  private Sprite introSprites;
  private PathWalker introSlide;
  private PathWalker leftSlide;
  private PathWalker rightSlide;
  private SlotCard[] slotCards;
  /**
   * Eight entries, one per slot card and per background row. open replaces these defaults.
   */
  private int[] slotValues = {2, 3, 4, 5, 6, 7, 8, 9};
  private int rankLevel = 0;
  private TileSet titleTiles;
  private TileSet hintDigits;
  private Sprite starSprites;
  private Sprite glowSprites;
  
  /**
   * Ten colours, one per background box 0 to 9 filled in paintBackground.
   */
  private static final int[] cellColors = {
    14996656, 16771959, 14996656, 16771959, 14996656,
    16771959, 14996656, 16771959, 14996656, 14802630
  };
  
  /**
   * Runs 1 to 6 in order through setPhase: intro slide, card reveal, left slide, right slide,
   * result text, then waiting for back.
   */
  private byte phase;
  private int frameCounter;
  private int cardIndex;
  private int cardFrame;
  
  /**
   * Indexed by rankLevel, 0 to 3.
   */
  private static final String[][] resultTexts = {
    {"\\b2您证明了在危机来临的时候，您会慌乱失据，是一个彻彻底底的平凡人。"},
    {"\\b2您证明了在危机来临的时候，您会比一般人优秀，已经算得上杰出的表现了。"},
    {"\\b2您证明了在危机来临的时候，您已经学着分析解决情况了，通晓大部分知识的您，是不折不扣的精英。"},
    {"\\b2英雄诞生！您已经完成了最终的挑战，希望这些知识在实际生活中可以祝您一臂之力。"}
  };

  /**
   * files[0] to files[5] depend on the order of the name list passed to loadAll.
   */
  private void createWidgets() {
    ResourceLoader loader = new ResourceLoader("/r19", false);
    MediaResource[] files = loader.loadAll(new String[]{"beiJing.png", "beiJing.sprite", "tongJiShiXiang.png", "tongJiNums.png", "chengHao.png", "chengHao.sprite"});
    Image backgroundImage = files[0].createImage();
    SpriteLoader backgroundLayout = new SpriteLoader(files[1]);
    this.introSprites = new Sprite(backgroundImage, backgroundLayout);
    this.titleTiles = TileSet.create(files[2].createImage(), 8, 1);
    this.hintDigits = TileSet.create(files[3].createImage(), 1, 10);
    Image titleImage = files[4].createImage();
    SpriteLoader titleLayout = new SpriteLoader(files[5]);
    this.starSprites = new Sprite(titleImage, titleLayout);
    // Both sprites share one image and layout. resume picks frames rankLevel*2 and rankLevel*2+1,
    // so the layout needs eight frames. Example: rank 2 uses frames 4 and 5.
    this.glowSprites = new Sprite(titleImage, titleLayout);
  }
  
  public void releaseWidgets() {
    this.introSprites = null;
    this.titleTiles = null;
    this.hintDigits = null;
    this.starSprites = null;
    this.glowSprites = null;
    this.introSlide = null;
    this.leftSlide = null;
    this.rightSlide = null;
  }
  
  /**
   * Reads slotValues and rankLevel as open left them. Without open, the defaults 2..9
   * and level 0 are shown.
   */
  public void resume() {
    // Widgets are rebuilt on every resume because releaseWidgets drops them at the end of phase 6.
    this.createWidgets();
    this.slotCards = new SlotCard[8];

    // Every card takes its value from the slot of the same index, so slotValues must hold at least
    // eight entries.
    for (int index = 0; index < 8; ++index) {
      this.slotCards[index] = new SlotCard(2);
      this.slotCards[index].setValue(this.slotValues[index]);
      this.slotCards[index].prepare();
    }

    this.starSprites.setCurrentIndex(this.rankLevel * 2);
    this.glowSprites.setCurrentIndex(this.rankLevel * 2 + 1);
    this.introSlide = new PathWalker();
    this.leftSlide = new PathWalker();
    this.rightSlide = new PathWalker();
    this.setPhase((byte)1);
  }
  
  public void open() {
    BattleScene world = GameData.getInstance().world;
    this.slotValues = new int[8];
    this.slotValues[0] = this.countFlags(GameFlow.gridAKeys);
    this.slotValues[1] = this.countFlags(GameFlow.gridBKeys);
    this.slotValues[2] = this.countFlags(GameFlow.gridCKeys);
    this.slotValues[3] = this.countFlags(GameFlow.gridDKeys);
    this.slotValues[4] = this.countFlags(GameFlow.gridEKeys);
    // Slot 5 is fixed at 8 and takes no part in the score below.
    this.slotValues[5] = 8;
    this.slotValues[6] = SaveManager.getInstance().getTotalStars();
    this.slotValues[7] = world.extraLives.getValue();
    // Weighted total of the slot values decides the rank tier
    int score = 120 + 2 * (this.slotValues[0] + this.slotValues[1] + this.slotValues[2] + this.slotValues[3] + this.slotValues[4]) + this.slotValues[6] * 25 - this.slotValues[7] * 20;
    this.rankLevel = 0;
    // Example: flag counts summing to 30, 10 stars and 2 extra lives give 120 + 60 + 250 - 40 =
    // 390, which reaches 386 and so sets rank 2.
    if (score >= 435) {
      this.rankLevel = 3;
    } else if (score >= 386) {
      this.rankLevel = 2;
    } else if (score >= 278) {
      this.rankLevel = 1;
    }
  }

  /**
   * Each entry indexes SaveData flags. An empty array gives 0. Entries are signed bytes, so
   * only indices 0..127 are reachable.
   */
  private int countFlags(byte[] flags) {
    int count = 0;

    for (int index = 0; index < flags.length; ++index) {
      if (SaveData.getInstance().flags[flags[index]]) {
        ++count;
      }
    }

    return count;
  }

  /**
   * Entering a phase runs its one-time setup. Phase 6 has none and only waits in update.
   */
  private void setPhase(byte phase) {
    this.phase = phase;
    switch (this.phase) {
      case 1: this.beginIntro(); break;
      // Resets the counters so the reveal starts at card 0, step 0.
      case 2: this.cardIndex = 0; this.cardFrame = 0; this.frameCounter = 0; break;
      case 3: this.startSlideLeft(); break;
      case 4: this.startSlideRight(); break;
      case 5: this.showResultText(); break;
    }
  }

  private void beginIntro() {
    this.introSlide.setSpeed(20, 6);
    // Moves the background from one screen height above the screen down to y 0, keeping it centred
    // horizontally.
    this.introSlide.startPath(DisplayMode.halfScreenWidth, -DisplayMode.screenHeight, DisplayMode.halfScreenWidth, 0);
  }
  
  public void update() {
    switch (this.phase) {
      case 1:
        if (this.introSlide.advance()) {
          this.setPhase((byte)2);
        }
        break;
      case 2:
        // A step fires only when the counter passes 5 and is then reset, so each step takes six
        // updates. Cards are stepped one at a time through all their steps, and phase 3 begins
        // after the eighth card.
        ++this.frameCounter;
        if (this.frameCounter > 5) {
          this.slotCards[this.cardIndex].setStep(this.cardFrame);
          ++this.cardFrame;
          if (this.cardFrame >= this.slotCards[this.cardIndex].getStepCount()) {
            this.cardFrame = 0;
            ++this.cardIndex;
            if (this.cardIndex >= this.slotCards.length) {
              this.setPhase((byte)3);
            }
          }
          this.frameCounter = 0;
        }
        break;
      case 3:
        if (this.leftSlide.advance()) {
          this.setPhase((byte)4);
        }
        break;
      case 4:
        if (this.rightSlide.advance()) {
          this.setPhase((byte)5);
        }
        break;
      case 5:
        if (Ui.getInstance().textPanel.isFinished()) {
          this.setPhase((byte)6);
        }
        break;
      case 6:
        // The top rank (3) leads to state 6; every other rank leads to state 5.
        if (MainScreen.isBackPressed()) {
          this.releaseWidgets();
          if (this.rankLevel == 3) {
            GameFlow.getInstance().setState((byte) 6);
          } else {
            GameFlow.getInstance().setState((byte) 5);
          }
        }
    }
  }
  
  /**
   * Needs resume to have run, since the slides and cards are dereferenced here. Card animation
   * advances in draw, not in update.
   */
  public void draw(Graphics g) {
    // The background keeps following introSlide after phase 1, so it stays at the path's end
    // point.
    this.paintBackground(g, this.introSlide.getCurrentX(), this.introSlide.getCurrentY());

    for (int index = 0; index < 8; ++index) {
      this.slotCards[index].update();
    }

    // Each later phase adds a layer above the earlier ones: stars from phase 3, glow from 4, and
    // text from 5.
    switch (this.phase) {
      case 3: this.paintStars(g); break;
      case 4: this.paintStars(g); this.paintGlow(g); break;
      case 5:
      case 6: this.paintStars(g); this.paintGlow(g); this.paintResultText(g); break;
    }
  }

  private void startSlideLeft() {
    // Both slides start 40 past the right edge at the centre height of box 8. The left slide stops
    // 25 left of its centre and the right slide 25 right of it.
    Rect area = this.introSprites.getBox(0, 8);
    this.leftSlide.setSpeed(40, 20);
    this.leftSlide.startPath(DisplayMode.screenWidth + 40, area.getCenterY(), area.getCenterX() - 25, area.getCenterY());
  }

  private void startSlideRight() {
    Rect area = this.introSprites.getBox(0, 8);
    this.rightSlide.setSpeed(40, 20);
    this.rightSlide.startPath(DisplayMode.screenWidth + 40, area.getCenterY(), area.getCenterX() + 25, area.getCenterY());
  }

  private void paintStars(Graphics g) {
    int x = this.leftSlide.getCurrentX();
    int y = this.leftSlide.getCurrentY();
    this.starSprites.paintAt(g, x, y);
  }

  private void paintGlow(Graphics g) {
    int x = this.rightSlide.getCurrentX();
    int y = this.rightSlide.getCurrentY();
    this.glowSprites.paintAt(g, x, y);
  }

  private void paintBackground(Graphics g, int x, int y) {
    this.introSprites.setPosition(x, y);

    int part;
    Rect area;
    // The body picks the box and colour and the update clause fills it, so boxes 9 down to 0 are
    // filled before the sprite is painted on top.
    for (part = 10; --part >= 0; area.fill(g)) {
      area = this.introSprites.getBox(0, part);
      g.setColor(cellColors[part]);
    }

    this.introSprites.paint(g);
    // Half the cell height centres each title cell vertically on its row's box.
    int halfHeight = this.titleTiles.getCellHeight() / 2;
    int cellWidth = this.titleTiles.getCellWidth();

    // Rows 7 down to 0 each draw their title cell and the digits of the matching slot card.
    // Resolutions 13 and 12 shift the row right by 39 and 29.
    for (int row = 8; --row >= 0; ) {
      area = this.introSprites.getBox(0, row);
      int offset = 0;
      if (DisplayMode.resolutionIndex == 13) {
        offset = 39;
      } else if (DisplayMode.resolutionIndex == 12) {
        offset = 29;
      }

      int left = area.getX() + 4 + offset;
      int top = area.getCenterY() - halfHeight;
      this.titleTiles.drawCell(g, row, 0, left, top, 20);
      int[] digits = this.slotCards[row].getDigits();
      // The digits start six pixels past the title cell and one pixel higher.
      this.hintDigits.drawIndexed(g, digits, left + cellWidth + 6, top - 1, 0, 20);
    }
  }

  private void showResultText() {
    // Box 9 is the text area, and paintResultText uses the same box.
    Rect textArea = this.introSprites.getBox(0, 9);
    Ui.getInstance().showText(resultTexts[this.rankLevel], textArea);
  }

  private void paintResultText(Graphics g) {
    Rect textArea = this.introSprites.getBox(0, 9);
    Ui.getInstance().paintText(g, textArea);
  }
}
