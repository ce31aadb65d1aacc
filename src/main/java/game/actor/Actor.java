/*
 * Moves and collides map actors, and also handles their damage, scripted actions and drawing. Each
 * tick, advance turns the step and velocity fields into moves. moveCheckX and moveCheckY shorten
 * each move to the nearest blocking tile or entity, and followGround then snaps the actor onto
 * slope or flat tiles. Every grid change moves the sprite and the collision box together. attack
 * and attackAll apply hit arrays built by makeHitInfo. Node actions come as start/update pairs.
 * The static list helpers update and paint Vectors of actors, culled by shadowCell. That culling
 * works only if updateShadowCell runs each frame before refreshShadow, and map must be set before
 * any tile query.
 */
package game.actor;

import app.sprite.AlphaImage;
import app.sprite.FixedMath;
import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.MathUtil;
import app.sprite.Point2;
import app.sprite.Rect;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;
import app.sprite.Tween;

import game.FloatingText;
import game.Scene;
import game.LevelData;
import game.ScrollPanel;
import game.level.GroupDef;
import game.level.PathWalker2;
import game.level.GuardState;
import game.level.TimedAction;
import game.level.Trigger2;
import game.widget.Cursor;
import game.widget.Node;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for anything placed on the map: a grid position in pixels whose y is the foot line, a
 * collision box in motion, a sprite, a move and a face direction, and a per-tick step and velocity
 * for each axis (stepX and velX horizontal, stepY and velY vertical). map and the rate values
 * are shared by all actors.
 */
public abstract class Actor {
   public byte faceDir;
   private byte prevFaceDir;
   public static byte gravity;
   /**
    * Subtracted from velY on every fast-mode advance, for every actor at once.
    */
   public static byte rateB;
   public static byte maxFallStep;
   /**
    * Deceleration that knockBack passes to push, shared by all knockbacks.
    */
   public static byte knockbackBrake;
   /**
    * Shared tile map. It must be assigned before any tile query, grid conversion or
    * screen-position call, because all of them dereference it.
    */
   public static ScrollPanel map;
   /**
    * Starts at -1, so the first setDirs with any real direction counts as a change and reaches
    * changeDirs and onStep.
    */
   private byte moveDir = -1;
   private byte prevMoveDir;
   public Sprite sprite;
   protected byte actorKind;
   protected short id;
   public short spriteId;
   /**
    * Collision box used by every tile and entity test. The grid setters move it together with the
    * sprite so that collision and drawing stay aligned.
    */
   protected Cursor motion = new Cursor();
   /**
    * Kept as short: applyGridX and applyGridY cast their int argument, so positions must stay
    * within short range.
    */
   private short gridX;
   private short gridY;
   private short prevGridX;
   private short prevGridY;
   public boolean hidden;
   /**
    * Set only when setGridXIfChanged or setGridYIfChanged sees a real change. This class never
    * clears them, so subclasses or callers must reset them.
    */
   public boolean xChanged;
   public boolean yChanged;
   /**
    * Set by every direction change, which also zeroes counter. While it is set, animate holds the
    * current frame.
    */
   private boolean stateFlag;
   /**
    * Ticks counted since stateFlag was last set true. tickCounter wraps it back to 0 before it can
    * overflow.
    */
   private int counter;
   public short speed;
   private int stepX;
   private int stepY;
   private int prevStepX;
   private int prevStepY;
   private int velX;
   private int velY;
   /**
    * Cap applied to stepY by a normal (not fast) advance. It stays 0 until setVelLimit is called,
    * so until then a normal advance never lets stepY go above 0.
    */
   private int maxStepY;
   /**
    * True when the last advance's check cut the move short. moveCheckY also reports true for a
    * zero vertical step, so movedY is true whenever stepY is 0.
    */
   protected boolean movedX;
   protected boolean movedY;
   /**
    * Values set in this class are 1 (zeroes steps and velocities), 2 (set by moveTo, clears velX)
    * and 13 (set by the slope snaps in followGround).
    */
   private byte state;
   private byte prevState;
   /**
    * Scratch buffer reused by moveCheckX and moveCheckY. It holds their eight candidate moves
    * before the min or max picks one.
    */
   private int[] steps = new int[8];
   /**
    * View rectangle widened by updateShadowCell. Actors whose bounds meet it count as near the
    * view.
    */
   public static Rect shadowCell = new Rect();
   /**
    * Cached result of refreshCell. It changes only when refreshCell runs.
    */
   private boolean nearView;
   public static boolean globalShadowDirty;
   /**
    * View position at the last dirty raise. updateShadowCell measures the next movement against
    * it.
    */
   private static int lastX;
   private static int lastY;
   /**
    * cellA is the one Rect returned by both getCell and getBounds, so each call overwrites the
    * previous result. cellB is scratch space for isClearAt.
    */
   private Rect cellA = new Rect();
   private Rect cellB = new Rect();
   /**
    * Last actor handed to attack. attackAll sets it for every target it tries, so it ends as the
    * last one tried.
    */
   private Actor parent;
   /**
    * Reused point written by getDamagePos.
    */
   private Point2 pos = new Point2();
   protected boolean visible = true;
   protected short pauseCounter;
   /**
    * Reused point that slopePos fills and returns. A later slopePos call overwrites it.
    */
   private Point2 slopePoint = new Point2();
   /** Set when the actor jumps to a new place; a camera that follows it snaps there once. */
   public boolean snapPending;
   /**
    * Read by slopePos in 16-entry blocks: shapes 16 and 19 use indices 0 to 15, 17 and 20 use 16
    * to 31, 18 and 21 use 32 to 47.
    */
   public static final byte[] offsetsA = new byte[]{(byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)2, (byte)2, (byte)2, (byte)3, (byte)3, (byte)3, (byte)4, (byte)4, (byte)4, (byte)5, (byte)5, (byte)5, (byte)6, (byte)6, (byte)6, (byte)7, (byte)7, (byte)7, (byte)8, (byte)8, (byte)8, (byte)9, (byte)9, (byte)9, (byte)10, (byte)10, (byte)10, (byte)11, (byte)11, (byte)11, (byte)12, (byte)12, (byte)12, (byte)13, (byte)13, (byte)13, (byte)14, (byte)14, (byte)14, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15};
   /**
    * Read by slopePos: shapes 22 and 24 use indices 0 to 15, shapes 23 and 25 use 16 to 31.
    */
   public static final byte[] offsetsB = new byte[]{(byte)1, (byte)1, (byte)1, (byte)2, (byte)2, (byte)3, (byte)3, (byte)4, (byte)4, (byte)5, (byte)5, (byte)6, (byte)6, (byte)7, (byte)7, (byte)8, (byte)8, (byte)9, (byte)9, (byte)10, (byte)10, (byte)11, (byte)11, (byte)12, (byte)12, (byte)13, (byte)13, (byte)14, (byte)14, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15};
   /**
    * Read by slopePos at indices 0 to 15, for shapes 26 and 27.
    */
   public static final byte[] offsetsC = new byte[]{(byte)1, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13, (byte)14, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15};

   /**
    * Called once per tick by updateAll, and by refreshList and resetList for actors near the view,
    * always after refreshShadow.
    */
   public abstract void update();

   /**
    * Called from changeDirs before the new directions are stored, so getMoveDir and getFaceDir
    * still return the old values during the call.
    */
   protected abstract void onStep(byte newMoveDir, byte newFaceDir);

   public void setSprite(Image image, SpriteLoader loader) {
      this.sprite = new Sprite(image, loader);
   }

   public void setSprite(AlphaImage image, SpriteLoader loader) {
      this.sprite = new Sprite(image, loader);
   }

   /**
    * Paint then draws nothing. Methods such as setFlipForDir, setBoxFromFrame and setMoveDirIfLast
    * read sprite without a null check, so they need a sprite.
    */
   public void clearSprite() {
      this.sprite = null;
   }

   public void setSpriteVisible(boolean shown) {
      if(this.sprite != null) {
         this.sprite.setVisible(shown);
      }

   }

   public short getId() {
      return this.id;
   }

   public byte getActorKind() {
      return this.actorKind;
   }

   /**
    * The value is cast to short, so ids outside short range wrap.
    */
   public void setId(int value) {
      this.id = (short)value;
   }

   public short getSpriteId() {
      return this.spriteId;
   }

   /**
    * Reads the collision box position, whereas getGridX returns the stored grid field.
    */
   public int getX() {
      return this.motion.getX();
   }

   public int getY() {
      return this.motion.getY();
   }

   public void setMoveDir(byte newMoveDir) {
      this.setDirs(newMoveDir, this.faceDir);
   }

   public void setFaceDir(byte newFaceDir) {
      this.setDirs(this.moveDir, newFaceDir);
   }

   /**
    * Does nothing when both directions already match. A repeated call therefore neither restarts
    * the counter nor calls onStep again.
    */
   public void setDirs(byte newMoveDir, byte newFaceDir) {
      if(this.moveDir != newMoveDir || this.faceDir != newFaceDir) {
         this.changeDirs(newMoveDir, newFaceDir);
      }

   }

   /**
    * The order matters. onStep sees the old directions, stateFlag is raised and counter reset, and
    * only then are the previous and new directions stored.
    */
   protected void changeDirs(byte newMoveDir, byte newFaceDir) {
      this.onStep(newMoveDir, newFaceDir);
      this.setStateFlag(true);
      this.prevFaceDir = this.faceDir;
      this.prevMoveDir = this.moveDir;
      this.faceDir = newFaceDir;
      this.moveDir = newMoveDir;
   }

   protected void setStateFlag(boolean flag) {
      this.stateFlag = flag;
      if(this.stateFlag) {
         this.counter = 0;
      }

   }

   /**
    * Counts up by one and wraps to 0 at 2147483637, which keeps the counter from overflowing into
    * negatives.
    */
   protected void tickCounter() {
      ++this.counter;
      if(this.counter >= 2147483637) {
         this.counter = 0;
      }

   }

   protected boolean isStateFlag() {
      return this.stateFlag;
   }

   protected int getCounter() {
      return this.counter;
   }

   /**
    * Each setter shifts its old value into the matching previous field, so both prevStepX and
    * prevStepY change.
    */
   public void setSteps(int cur, int next) {
      this.setStepX(cur);
      this.setStepY(next);
   }

   public void setStepX(int value) {
      // The old value is kept in prevStepX.
      this.prevStepX = this.stepX;
      this.stepX = value;
   }

   public void setStepY(int value) {
      // The old value is kept in prevStepY, which getPrevStepY returns.
      this.prevStepY = this.stepY;
      this.stepY = value;
   }

   public final int getStepX() {
      return this.stepX;
   }

   public final int getStepY() {
      return this.stepY;
   }

   /**
    * Returns the vertical step held before the last setStepY, not prevStepX; setState(1) counts as
    * such a set.
    */
   public int getPrevStepY() {
      return this.prevStepY;
   }

   public void setVelX(int value) {
      this.velX = value;
   }

   public void setVelY(int value) {
      this.velY = value;
   }

   public final int getVelX() {
      return this.velX;
   }

   public final int getVelY() {
      return this.velY;
   }

   /**
    * State 1 zeroes both steps (which also shifts them into the previous fields) and both
    * velocities. State 2 clears only velX. prevState is recorded before the switch, and
    * onStateChange runs last with the new state.
    */
   public void setState(byte newState) {
      switch(newState) {
      case 1:
         this.setSteps(0, 0);
         this.velX = 0;
         this.velY = 0;
         break;
      case 2:
         this.velX = 0;
      }

      this.prevState = this.state;
      this.state = newState;
      this.onStateChange(newState);
   }

   /**
    * Runs at the end of every setState with the new state; Mover drops the object it rides on 2.
    */
   public void onStateChange(byte newState) {
   }

   public byte getState() {
      return this.state;
   }

   /**
    * The base actor never reports itself as done.
    */
   public boolean isDone() {
      return false;
   }

   /**
    * Moves along the facing: direction 3 gives a negative horizontal step, any other gives a
    * positive one. A positive rise becomes a negative (upward) vertical step. Facing 4, distance 5
    * and rise 3 give stepX 5 and stepY -3.
    */
   public void moveAlong(int distance, int rise) {
      this.moveTo(applyDirSign(distance, this.getFaceDir()), -rise);
   }

   /**
    * Same as moveAlong except that the horizontal step points against the facing. Facing 4 and
    * distance 5 give stepX -5.
    */
   protected void moveAlongDir(int distance, int rise) {
      this.moveTo(-applyDirSign(distance, this.getFaceDir()), -rise);
   }

   /**
    * Starts a push of distance pixels along the facing, with a velocity of the opposite sign so
    * that correctOvershoot slows it to a stop. Zero or negative distance does nothing. Facing 3,
    * distance 8 and accel 3 give stepX -8 and velX 3.
    */
   protected void pushAlongFacing(int distance, int accel) {
      if(distance > 0) {
         int signed = applyDirSign(distance, this.getFaceDir());
         this.setStepXAndVelX(signed, signed > 0?-accel:accel);
      }

   }

   /**
    * Like pushAlongFacing but with an explicit direction. knockBack uses it with knockbackBrake as
    * the acceleration.
    */
   public void push(byte direction, int distance, int accel) {
      if(distance > 0) {
         int signed = applyDirSign(distance, direction);
         this.setStepXAndVelX(signed, signed > 0?-accel:accel);
      }

   }

   /**
    * Drops the actor one pixel and enters state 2 with zero steps. Through state 2 this also
    * clears velX, while velY is kept.
    */
   protected void resetMotion() {
      this.setGridYIfChanged(this.gridY + 1);
      this.moveTo(0, 0);
   }

   /**
    * Meant to run right after advance, which sets movedX and movedY and shifts the pre-advance
    * stepY into prevStepY.
    */
   protected void updateTurn(byte fromDir, byte landDir, byte stopDir) {
      byte current = this.getMoveDir();
      // The vertical step before the last setStepY was upward, so the actor was rising.
      if(this.getPrevStepY() < 0) {
         if(this.movedY) {
            // Blocked while rising, so the upward step is dropped. This also overwrites prevStepY
            // with the blocked step.
            this.setStepY(0);
         }

         // Once the step is no longer upward, a move in fromDir switches to landDir.
         if(this.getStepY() >= 0) {
            if(current == fromDir) {
               this.setMoveDir(landDir);
            }
         }
      } else {
         // Not rising: a horizontal block zeroes stepX and forces landDir when the actor cannot
         // turn.
         if(this.movedX) {
            this.setStepX(0);
            if(!this.canTurn() && current != landDir) {
               this.setMoveDir(landDir);
            }
         }

         // A vertical block while not rising counts as landing. setState(1) zeroes all steps and
         // velocities before stopDir and finishFrame.
         if(this.movedY) {
            this.setState((byte)1);
            if(!this.canTurn()) {
               this.setMoveDir(stopDir);
            }

            this.finishFrame();
         }
      }

   }

   /**
    * onFinish runs only when allowFinish returns false. With the base allowFinish, which returns
    * true, it is skipped.
    */
   protected void finishFrame() {
      if(this.allowFinish()) {
         return;
      }

      this.onFinish();
   }

   protected boolean allowFinish() {
      return true;
   }

   protected void onFinish() {
   }

   /**
    * Subclasses that return true keep their move direction when updateTurn sees a block.
    */
   protected boolean canTurn() {
      return false;
   }

   /**
    * maxStepY caps stepY in advance outside fast mode.
    */
   protected void setVelLimit(int vertical, int limit) {
      this.velY = vertical;
      this.maxStepY = limit;
   }

   /**
    * State 2 is set first and clears velX. The steps are written afterwards, so they survive, and
    * velY is left as it was.
    */
   protected void moveTo(int horizontal, int vertical) {
      this.setState((byte)2);
      this.setSteps(horizontal, vertical);
   }

   /**
    * Applies one tick of motion. The horizontal step is stepX as it stands; the vertical step is
    * stepY after adding velY. Outside fast mode stepY is capped at maxStepY, so stepY 6, velY 2
    * and maxStepY 7 give a step of 7.
    */
   protected void advance() {
      // Both steps are read before stepY is updated. The horizontal move uses the step from before
      // this tick.
      int next = this.getStepY();
      int cur = this.getStepX();
      if(this.isFast()) {
         // Fast mode adds velY minus rateB and applies no cap. With stepY 4, velY 3 and rateB 1,
         // the new stepY is 6.
         this.setStepY(this.getStepY() + (this.velY - rateB));
      } else {
         int limited = next + this.velY;
         if(limited > this.maxStepY) {
            limited = this.maxStepY;
         }

         this.setStepY(limited);
      }

      // Horizontal first, so the vertical check starts from the position already shifted by the
      // horizontal move.
      this.movedX = this.moveCheckX(cur, 1);
      this.movedY = this.moveCheckY(this.getStepY(), 1);
   }

   protected boolean isFast() {
      return false;
   }

   /**
    * Returns false for a zero delta without touching anything. Otherwise it gathers eight
    * candidate moves: delta itself (twice), the tile scan, and the nearest clip against each of
    * five entity lists. A positive delta takes the minimum and a negative one the maximum. The
    * chosen move is applied, followGround runs, and the result is true when the move was
    * shortened.
    */
   public boolean moveCheckX(int delta, int mode) {
      if(delta == 0) {
         return false;
      } else {
         // Only for a normal scan while in state 1: the actor is first shifted one tile up or down
         // when turnHint finds a step up or a drop ahead.
         if(mode == 1 && this.getState() == 1) {
            switch(this.turnHint(delta)) {
            case 1:
               this.moveBy(0, -map.getTileHeight());
               break;
            case 2:
               this.moveBy(0, map.getTileHeight());
            }
         }

         LevelData level = LevelData.getInstance();
         this.steps[0] = delta;
         this.steps[1] = this.scanX(mode, delta);
         this.steps[2] = this.findNearestX(level.waterObjects, delta);
         this.steps[3] = this.findNearestX(level.ladderObjects, delta);
         this.steps[4] = this.findNearestX(level.gateObjects, delta);
         this.steps[5] = this.findNearestX(level.groundObjects, delta);
         this.steps[6] = this.findNearestX(level.switchObjects, delta);
         this.steps[7] = delta;
         int limited;
         // Taking the smallest candidate for a rightward move, or the largest for a leftward one,
         // picks the nearest obstacle in the direction of travel.
         if(delta > 0) {
            limited = MathUtil.min(this.steps);
         } else {
            limited = MathUtil.max(this.steps);
         }

         this.moveByX(limited);
         // Runs even when the move was cut short, so the actor is re-seated on slopes after every
         // horizontal check.
         this.followGround();
         return limited != delta;
      }
   }

   /**
    * Returns true for a zero delta without moving. Otherwise it picks among the floor search, the
    * tile searches and the water and ladder clips, and, unless mode is 3, the landing clips
    * against ground and switch objects. Mode 3 fills those two slots with delta, so they never
    * limit the move.
    */
   protected boolean moveCheckY(int delta, int mode) {
      if(delta == 0) {
         return true;
      } else {
         LevelData level = LevelData.getInstance();
         this.steps[0] = delta;
         this.steps[1] = this.searchFloor(delta);
         this.steps[2] = this.searchY128(delta);
         this.steps[3] = this.scanY(mode, delta);
         this.steps[4] = this.findNearestY(level.waterObjects, delta);
         this.steps[5] = this.findNearestY(level.ladderObjects, delta);
         if(mode == 3) {
            this.steps[6] = delta;
            this.steps[7] = delta;
         } else {
            this.steps[6] = this.findNearestLanding(level.groundObjects, delta);
            this.steps[7] = this.findNearestLanding(level.switchObjects, delta);
         }

         int limited;
         if(delta > 0) {
            limited = MathUtil.min(this.steps);
         } else {
            limited = MathUtil.max(this.steps);
         }

         this.moveByY(limited);
         // A true result means the vertical move was shortened, which callers treat as landing or
         // bumping.
         return limited != delta;
      }
   }

   /**
    * Modes 1 and 2 select a tile scan. Any other mode yields 0, which as a candidate stops the
    * horizontal move entirely.
    */
   private int scanX(int mode, int delta) {
      int result = 0;
      switch(mode) {
      case 1:
         result = this.searchX(delta);
         break;
      case 2:
         result = this.searchX6(delta);
      }

      return result;
   }

   /**
    * As in scanX, an unknown mode gives 0 and so blocks the vertical move.
    */
   private int scanY(int mode, int delta) {
      int result = 0;
      switch(mode) {
      case 1:
         result = this.searchYAlt(delta);
         break;
      case 2:
         result = this.searchY6(delta);
         break;
      case 3:
         result = this.searchY(delta);
      }

      return result;
   }

   // 1: step up onto the tile ahead, 2: step down from the current edge, 0: none
   protected byte turnHint(int delta) {
      Rect cell = this.getCell();
      int edgeX;
      if(delta > 0) {
         // Probes one pixel beyond the leading edge, at one pixel below the box's foot line.
         edgeX = cell.x + cell.width + 1;
      } else {
         edgeX = cell.x - 1;
      }

      int footY = cell.y + cell.height + 1;
      int tileX = map.toTileX(edgeX);
      int tileY = map.toTileY(footY);
      // A step up needs flag bit 4 in the tile one row up in the column ahead, and flag bit 1 two
      // rows up.
      if(map.mapFlags(tileX, tileY - 1, 4) == 4 && map.mapFlags(tileX, tileY - 2, 1) == 1) {
         return 1;
      } else {
         // Second probe, one pixel inside the leading edge: a drop needs flag bit 1 in the current
         // column and flag bit 4 in the column behind.
         if(delta > 0) {
            edgeX = cell.x + cell.width - 1;
         } else {
            edgeX = cell.x + 1;
         }

         footY = cell.y + cell.height + 1;
         tileX = map.toTileX(edgeX);
         tileY = map.toTileY(footY);
         if(delta > 0) {
            if(map.mapFlags(tileX, tileY, 1) == 1 && map.mapFlags(tileX - 1, tileY, 4) == 4) {
               return 2;
            }
         } else if(map.mapFlags(tileX, tileY, 1) == 1 && map.mapFlags(tileX + 1, tileY, 4) == 4) {
            return 2;
         }

         return 0;
      }
   }

   /**
    * A zero delta is returned as is. The mask chosen depends on the direction of travel, so a wall
    * can block one side only.
    */
   protected int slideX(int delta, int negativeMask, int positiveMask) {
      int result = delta;
      if(delta > 0) {
         result = this.motion.advanceRight(delta, map, positiveMask);
      } else if(delta < 0) {
         result = this.motion.advanceLeft(delta, map, negativeMask);
      }

      return result;
   }

   protected int slideY(int delta, int negativeMask, int positiveMask) {
      int result = delta;
      if(delta > 0) {
         result = this.motion.advanceDown(delta, map, positiveMask);
      } else if(delta < 0) {
         result = this.motion.advanceUp(delta, map, negativeMask);
      }

      return result;
   }

   protected int searchX(int delta) {
      int mask = this.solidMask();
      return this.slideX(delta, mask, mask);
   }

   /**
    * Same result as searchY: both slide vertically with solidMask in both directions.
    */
   protected int searchYDefault(int delta) {
      int mask = this.solidMask();
      return this.slideY(delta, mask, mask);
   }

   protected int searchX6(int delta) {
      int mask = 6;
      return this.slideX(delta, mask, mask);
   }

   protected int searchY6(int delta) {
      int mask = 6;
      return this.slideY(delta, mask, mask);
   }

   /**
    * The downward mask adds bit 32 to solidMask, so tiles carrying only that bit stop a fall but
    * not a rise.
    */
   protected int searchYAlt(int delta) {
      return this.slideY(delta, this.solidMask(), this.solidMask() | 32);
   }

   protected int searchY(int delta) {
      int mask = this.solidMask();
      return this.slideY(delta, mask, mask);
   }

   protected int searchY128(int delta) {
      int mask = 128;
      return this.slideY(delta, mask, mask);
   }

   /**
    * Same mask as the downward search in searchYAlt, so it tells whether anything below could hold
    * the actor.
    */
   protected boolean isScanHit() {
      return this.motion.queryTiles(map, this.solidMask() | 32) != 0;
   }

   protected boolean hitTestRange() {
      return this.motion.hitsTiles(map, this.rangeMask());
   }

   protected boolean isHit128() {
      return this.motion.queryTiles(map, 128) != 0;
   }

   /**
    * The same mask is used by hitTestRange and by the floor search in searchFloor.
    */
   protected int rangeMask() {
      return 1048320;
   }

   protected int solidMask() {
      return 70;
   }

   protected void setStepXAndVelX(int value, int velocity) {
      this.setStepX(value);
      this.velX = velocity;
   }

   /**
    * Acts only while velX opposes stepX. Each call moves by stepX, then adds velX; once the sum
    * reaches or crosses zero, both are reset. From -8 with velX 3 the moves are -8, -5 and -2,
    * then the reset.
    */
   protected void correctOvershoot() {
      boolean braking = false;
      boolean reversing = false;
      if(this.velX > 0 && this.stepX < 0) {
         braking = true;
      }

      if(this.velX < 0 && this.stepX > 0) {
         reversing = true;
      }

      if(braking || reversing) {
         this.moveCheckX(this.stepX, 1);
         int next = this.stepX + this.velX;
         if(braking && next < 0 || reversing && next > 0) {
            this.setStepX(next);
            return;
         }

         this.resetVelocity();
      }

   }

   protected void resetVelocity() {
      this.velX = 0;
      this.setStepX(0);
   }

   /**
    * Converts all four ints to fixed point before handing them to Tween.create.
    */
   public static Tween newTween(int x, int y, int length, int angle) {
      return Tween.create(FixedMath.fromInt(x), FixedMath.fromInt(y), FixedMath.fromInt(length), FixedMath.fromInt(angle));
   }

   /**
    * Only direction 3 makes the result negative. Every other direction, including 1 and 2, gives
    * the magnitude. Value -7 with direction 4 gives 7, and 7 with direction 3 gives -7.
    */
   public static int applyDirSign(int value, byte direction) {
      int magnitude = MathUtil.abs(value);
      if(direction == 3) {
         return -magnitude;
      }

      return magnitude;
   }

   /**
    * Each axis is applied only if it differs, so xChanged and yChanged report real movement.
    */
   public void setGridPos(int x, int y) {
      this.setGridXIfChanged(x);
      this.setGridYIfChanged(y);
   }

   public void setGridXIfChanged(int x) {
      if(this.gridX != x) {
         this.applyGridX(x);
         this.xChanged = true;
      }

   }

   public void setGridYIfChanged(int y) {
      if(this.gridY != y) {
         this.applyGridY(y);
         this.yChanged = true;
      }

   }

   /**
    * Records the old x first, then moves the sprite (when there is one) and the collision box,
    * keeping drawing and collision on the same point.
    */
   protected void applyGridX(int x) {
      this.prevGridX = this.gridX;
      this.gridX = (short)x;
      if(this.sprite != null) {
         this.sprite.setX(x);
      }

      this.motion.setX(x);
   }

   protected void applyGridY(int y) {
      this.prevGridY = this.gridY;
      this.gridY = (short)y;
      if(this.sprite != null) {
         this.sprite.setY(y);
      }

      this.motion.setY(y);
   }

   protected void applyGridPos(int x, int y) {
      this.applyGridX(x);
      this.applyGridY(y);
   }

   /**
    * Overwrites only the remembered previous x; nothing moves.
    */
   public void setPrevGridX(int x) {
      this.prevGridX = (short)x;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public void setHidden(boolean value) {
      this.hidden = value;
   }

   /**
    * Needs a sprite. The direction changes only while its current frame is the last one.
    */
   public void setMoveDirIfLast(byte newMoveDir) {
      if(this.sprite.isLastFrame()) {
         this.setMoveDir(newMoveDir);
      }

   }

   public void setPauseCounter(int value) {
      this.pauseCounter = (short)value;
   }

   /**
    * Counts down first, then switches direction only on expiry. The result tells the caller
    * whether the pause ended.
    */
   public boolean tickPauseAndSet(byte newMoveDir) {
      boolean expired = this.tickPause();
      if(expired) {
         this.setMoveDir(newMoveDir);
      }

      return expired;
   }

   /**
    * Decrements before testing, so a counter at 0 or below expires on the first call, and a
    * counter of 3 expires on the third.
    */
   public boolean tickPause() {
      --this.pauseCounter;
      if(this.pauseCounter <= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Converts tile coordinates to the tile's bottom-center pixel and moves the grid position,
    * sprite and box there.
    */
   public void setSpritePosFromGrid(int tileX, int tileY) {
      this.setGridPos(gridToPixelX(tileX), gridToPixelY(tileY));
   }

   /**
    * Adds half a tile width to the tile's pixel column. If toPixelX(3) is 48 and tiles are 16
    * wide, the result is 56.
    */
   public static int gridToPixelX(int tileX) {
      return map.toPixelX(tileX) + (map.getTileWidth() >> 1);
   }

   /**
    * Uses the next row's pixel start, so y lands on the tile's lower edge, where the foot line
    * sits.
    */
   public static int gridToPixelY(int tileY) {
      return map.toPixelY(tileY + 1);
   }

   public final int getGridX() {
      return this.gridX;
   }

   public final int getGridY() {
      return this.gridY;
   }

   public final short getPrevGridX() {
      return this.prevGridX;
   }

   public final short getPrevGridY() {
      return this.prevGridY;
   }

   /**
    * Must run each frame before the actors' refreshShadow calls. The dirty flag is cleared first
    * and raised only when the view has moved more than 16 pixels on either axis since the last
    * raise. From lastX 100, a view at x 117 raises it and records 117, while a view at x 116 does
    * not.
    */
   public static final void updateShadowCell(Rect view) {
      globalShadowDirty = false;
      if(MathUtil.abs(lastX - view.x) > 16 || MathUtil.abs(lastY - view.y) > 16) {
         globalShadowDirty = true;
         lastX = view.x;
         lastY = view.y;
      }

      // Widened by 32 pixels on the left and right and by 16 above and below, so actors just off
      // screen still count as near.
      shadowCell.copyFrom(view);
      shadowCell.x -= 32;
      shadowCell.width += 64;
      shadowCell.y -= 16;
      shadowCell.height += 32;
   }

   /**
    * Between raises isNearView keeps its old value, even if the actor has moved.
    */
   public void refreshShadow() {
      if(globalShadowDirty) {
         this.refreshCell();
      }

   }

   /**
    * Recomputed on demand, unlike refreshShadow, which recomputes only on dirty frames.
    */
   public void refreshCell() {
      this.nearView = this.getBounds().intersects(shadowCell);
   }

   public boolean isNearView() {
      return this.nearView;
   }

   /**
    * Converts the grid foot point through the map's viewport into screen coordinates.
    */
   public int getScreenX() {
      return map.getViewport().toScreenX(this.gridX);
   }

   public int getScreenY() {
      return map.getViewport().toScreenY(this.gridY);
   }

   public int getTileX() {
      return map.toTileX(this.gridX);
   }

   public int getTileY() {
      return map.toTileY(this.gridY);
   }

   /**
    * x is applied before y, and each axis only when nonzero, so a zero component leaves its
    * changed flag alone.
    */
   public void moveBy(int dx, int dy) {
      this.moveByX(dx);
      this.moveByY(dy);
   }

   public void moveByX(int dx) {
      if(dx != 0) {
         this.setGridXIfChanged(this.gridX + dx);
      }

   }

   public void moveByY(int dy) {
      if(dy != 0) {
         this.setGridYIfChanged(this.gridY + dy);
      }

   }

   public byte getMoveDir() {
      return this.moveDir;
   }

   public byte getPrevMoveDir() {
      return this.prevMoveDir;
   }

   public byte getFaceDir() {
      return this.faceDir;
   }

   /**
    * Picks 3, the direction applyDirSign makes negative, when the other actor is at or left of
    * this one, and 4 otherwise.
    */
   public void faceToward(Actor other) {
      this.setFaceDir(this.getGridX() >= other.getGridX()?(byte)3:(byte)4);
   }

   /**
    * Any facing other than 3 on the other actor gives 3.
    */
   public void faceOpposite(Actor other) {
      this.setFaceDir(other.getFaceDir() == 3?(byte)4:(byte)3);
   }

   /**
    * Swaps 3 with 4 and 1 with 2. Any other input returns 0.
    */
   public static byte oppositeDir(byte direction) {
      int result = 0;
      if(direction == 3) {
         result = 4;
      } else if(direction == 4) {
         result = 3;
      } else if(direction == 1) {
         result = 2;
      } else if(direction == 2) {
         result = 1;
      }

      return (byte)result;
   }

   /**
    * Returns 1 to 4 only: diagonals resolve to the nearer axis. dy is y1 minus y2, so a target
    * higher on screen gives a positive dy. dx 10, dy 30 gives slope 3000 and result 1. dx 10, dy
    * 20 gives 2000 and result 4. Identical points give 1.
    */
   public static int directionBetween(int x1, int y1, int x2, int y2) {
      int result = 3;
      int dx = x2 - x1;
      int dy = y1 - y2;
      if(dx == 0) {
         result = dy >= 0?1:2;
      } else if(dy == 0) {
         result = dx <= 0?3:4;
      } else {
         // slope scaled by 1000
         int slope = dy * 1000 / dx;
         // A slope below 2414 in magnitude counts as horizontal, and anything from 2414 up as
         // vertical.
         if(slope > -2414 && slope < 0 || slope > 0 && slope < 2414) {
            result = dx < 0?3:4;
         } else if(slope <= -2414 || slope >= 2414) {
            result = dy > 0?1:2;
         }
      }

      return result;
   }

   /**
    * Covers 0 to 180 degrees only. 0 to 22.5 gives 4, then 6, 1 and 5 in 45-degree bands, and
    * 157.5 to 180 gives 3. Any other angle gives 0. Angle 100 falls in the 67.5 to 112.5 band and
    * gives 1.
    */
   public static byte angleToDir(int angle) {
      long bound1 = FixedMath.parse("22.5");
      long bound2 = FixedMath.parse("67.5");
      long bound3 = FixedMath.parse("112.5");
      long bound4 = FixedMath.parse("157.5");
      long zero = FixedMath.fromInt(0L);
      long straight = FixedMath.fromInt(180L);
      int result = 0;
      long value = FixedMath.fromInt(angle);
      if(value >= zero && value < bound1) {
         result = 4;
      } else if(value >= bound1 && value < bound2) {
         result = 6;
      } else if(value >= bound2 && value < bound3) {
         result = 1;
      } else if(value >= bound3 && value < bound4) {
         result = 5;
      } else if(value >= bound4 && value <= straight) {
         result = 3;
      }

      return (byte)result;
   }

   /**
    * Maps directions 1 to 8 to degrees and any other value to 0. Angles for 2, 7 and 8 lie above
    * 180, so angleToDir turns them into 0 rather than back into the direction.
    */
   public static int dirToAngle(byte direction) {
      int angle = 0;
      switch(direction) {
      case 1:
         angle = 90;
         break;
      case 2:
         angle = 270;
         break;
      case 3:
         angle = 180;
         break;
      case 4:
         angle = 0;
         break;
      case 5:
         angle = 135;
         break;
      case 6:
         angle = 45;
         break;
      case 7:
         angle = 225;
         break;
      case 8:
         angle = 315;
         break;
      default:
         break;
      }

      return angle;
   }

   /**
    * Returns the shared cellA. Callers that need the box after another getCell or getBounds call
    * must copy it.
    */
   public Rect getCell() {
      this.cellA.copyFrom(this.motion.resolve());
      return this.cellA;
   }

   /**
    * Identical to getCell and returns the same shared Rect.
    */
   public Rect getBounds() {
      this.cellA.copyFrom(this.motion.resolve());
      return this.cellA;
   }

   /**
    * A null source leaves out unchanged. Otherwise the rect is flipped by the sprite's current
    * frame value (when there is a sprite) and then shifted to the grid position.
    */
   protected void toWorldRect(Rect out, Rect source) {
      if(source != null) {
         out.copyFrom(source);
         if(this.sprite != null) {
            out.transformOrientation(this.sprite.getFrameValue());
         }

         out.translate(this.gridX, this.gridY);
      }
   }

   /**
    * A zero delta returns 0. Otherwise the clip is computed in the direction of travel.
    */
   protected int clipHorizontal(Actor other, int delta) {
      int result = delta;
      if(delta > 0) {
         result = this.motion.clipRight(other.motion, delta);
      } else if(delta < 0) {
         result = this.motion.clipLeft(other.motion, delta);
      }

      return result;
   }

   protected int clipVertical(Actor other, int delta) {
      int result = delta;
      if(delta > 0) {
         result = this.motion.clipDown(other.motion, delta);
      } else if(delta < 0) {
         result = this.motion.clipUp(other.motion, delta);
      }

      return result;
   }

   /**
    * Unlike the other clips there is no sign test. clipOnto gets the delta whatever its direction.
    */
   protected int clipLanding(Actor other, int delta) {
      return this.motion.clipOnto(other.motion, delta);
   }

   /**
    * Starts from delta, so an empty list or no blocking entity leaves the move whole. Each
    * remaining entity's landing clip is compared by magnitude, and the shortest wins.
    */
   protected int findNearestLanding(Vector list, int delta) {
      int nearest = delta;
      int index = list.size();
      // Walks the list from the end. The order decides only which of two equal-magnitude clips is
      // kept: the first found stays.
      while(--index >= 0) {
         PathWalker2 entity = (PathWalker2)list.elementAt(index);
         if(!entity.isVisible()) {
            continue;
         }

         short type = entity.getMode();
         byte team = entity.getPhase();
         int neutral = 1;
         if(team != 0) {
            neutral = 0;
         }

         // Entities in phase 0 count only while near the view, while other phases always count.
         // When moving up, phase-3 entities are passed through. Dead entities of types 1 to 3 are
         // ignored.
         if(neutral != 0 && !entity.isNearView() || delta < 0 && entity.getPhase() == 3 || (type == 1 || type == 2 || type == 3) && ((TimedAction)entity).isDead()) {
            continue;
         }

         // Type 9 entities are ignored while in their second state or hidden.
         if(type == 9) {
            Trigger2 prop = (Trigger2)entity;
            if(prop.isStateTwo() || prop.isHidden()) {
               continue;
            }
         }

         int clipped = this.clipLanding(entity, delta);
         if(MathUtil.abs(clipped) < MathUtil.abs(nearest)) {
            nearest = clipped;
         }
      }

      return nearest;
   }

   /**
    * The left side is checked first, so when walls touch both sides the result is 3. No wall gives
    * -1.
    */
   protected int wallSide() {
      int mask = this.sideMask();
      if(this.motion.queryLeft(map, mask) != 0) {
         return 3;
      }

      if(this.motion.queryRight(map, mask) != 0) {
         return 4;
      }

      return -1;
   }

   /**
    * Same filtering as findNearestLanding, with two differences. Phase-3 entities are not skipped,
    * since this is horizontal motion. Type-39 entities block only once complete.
    */
   protected int findNearestX(Vector list, int delta) {
      int nearest = delta;
      int index = list.size();
      while(--index >= 0) {
         PathWalker2 entity = (PathWalker2)list.elementAt(index);
         if(!entity.isVisible()) {
            continue;
         }

         short type = entity.getMode();
         byte team = entity.getPhase();
         int neutral = 1;
         if(team != 0) {
            neutral = 0;
         }

         if(neutral != 0 && !entity.isNearView() || (type == 1 || type == 2 || type == 3) && ((TimedAction)entity).isDead() || type == 39 && !((GuardState)entity).isComplete()) {
            continue;
         }

         if(type == 9) {
            Trigger2 prop = (Trigger2)entity;
            if(prop.isStateTwo() || prop.isHidden()) {
               continue;
            }
         }

         int clipped = this.clipHorizontal(entity, delta);
         if(MathUtil.abs(clipped) < MathUtil.abs(nearest)) {
            nearest = clipped;
         }
      }

      return nearest;
   }

   /**
    * Same filtering as findNearestLanding, but each entity clips with clipVertical in the
    * direction of travel instead of clipLanding.
    */
   protected int findNearestY(Vector list, int delta) {
      int nearest = delta;
      int index = list.size();
      while(--index >= 0) {
         PathWalker2 entity = (PathWalker2)list.elementAt(index);
         if(!entity.isVisible()) {
            continue;
         }

         short type = entity.getMode();
         byte team = entity.getPhase();
         int neutral = 1;
         if(team != 0) {
            neutral = 0;
         }

         if(neutral != 0 && !entity.isNearView() || delta < 0 && entity.getPhase() == 3 || (type == 1 || type == 2 || type == 3) && ((TimedAction)entity).isDead()) {
            continue;
         }

         if(type == 9) {
            Trigger2 prop = (Trigger2)entity;
            if(prop.isStateTwo() || prop.isHidden()) {
               continue;
            }
         }

         int clipped = this.clipVertical(entity, delta);
         if(MathUtil.abs(clipped) < MathUtil.abs(nearest)) {
            nearest = clipped;
         }
      }

      return nearest;
   }

   /**
    * Returns the first overlapping entity found from the end of the list, or null. Unlike the
    * nearest-clip searches, phase-0 entities are always skipped here, whether or not they are near
    * the view.
    */
   public PathWalker2 findOverlapping(Vector list) {
      int index = list.size();
      while(--index >= 0) {
         PathWalker2 entity = (PathWalker2)list.elementAt(index);
         byte team = entity.getPhase();
         short type = entity.getMode();
         if(!entity.isVisible() || team == 0 || (type == 1 || type == 2 || type == 3) && ((TimedAction)entity).isDead()) {
            continue;
         }

         if(type == 9) {
            Trigger2 prop = (Trigger2)entity;
            if(prop.isStateTwo() || prop.isHidden()) {
               continue;
            }
         }

         if(this.overlaps(entity)) {
            return entity;
         }
      }

      return null;
   }

   public boolean overlaps(Actor other) {
      return this.motion.overlaps(other.motion);
   }

   protected boolean isTouching(Actor other) {
      return this.motion.isTouching(other.motion);
   }

   /**
    * Stops at the first touching actor. An empty list gives false.
    */
   protected boolean touchesAny(Vector list) {
      int count = list.size();
      for(int i = 0; i < count; ++i) {
         if(this.isTouching((Actor)list.elementAt(i))) {
            return true;
         }
      }

      return false;
   }

   protected int probeTiles(int mask) {
      return this.motion.queryInside(map, mask);
   }

   /**
    * Also used by wallSide and isTouchingSide, so side contact and the mask-6 searches test the
    * same tile flags.
    */
   private int sideMask() {
      return 6;
   }

   // true when neither the cell shifted by offset nor the cell one step below it hits tiles
   protected boolean isClearAt(int offset) {
      // The box is copied into cellB, so the later getCell result in cellA stays intact. The
      // second query is one tile height lower than the shifted box.
      Rect cell = this.getCell();
      this.cellB.copyFrom(cell);
      int mask = 102;
      this.cellB.translate(offset, 0);
      int ahead = Cursor.queryRect(this.cellB, map, mask);
      this.cellB.translate(0, map.getTileHeight());
      int below = Cursor.queryRect(this.cellB, map, mask);
      if(ahead == 0 && below == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Needs a sprite. Directions 3 and 5 use flip value 2 and all others 0. The same value goes to
    * the sprite and the box, so collision mirrors with the drawing.
    */
   protected void setFlipForDir(byte direction) {
      int flip = 0;
      if(direction == 3 || direction == 5) {
         flip = 2;
      }

      this.sprite.setFrameValue(flip);
      this.motion.setFlip(flip);
   }

   /**
    * Mirror of setFlipForDir: flip value 2 for directions 4 and 6, for art drawn facing the other
    * way.
    */
   protected void setFlipForDirReversed(byte direction) {
      int flip = 0;
      if(direction == 4 || direction == 6) {
         flip = 2;
      }

      this.sprite.setFrameValue(flip);
      this.motion.setFlip(flip);
   }

   /**
    * Either hidden or a false visible flag suppresses drawing. Only hidden also makes the list
    * helpers drop the actor.
    */
   public void paint(Graphics g) {
      if(this.hidden) {
         return;
      }

      if(!this.visible) {
         return;
      }

      if(this.sprite != null) {
         int screenX = this.getScreenX();
         int screenY = this.getScreenY();
         this.sprite.paintAt(g, screenX, screenY);
      }

   }

   public void paintDebug(Graphics g) {
      this.paintDebugBounds(g);
      this.paintDebugId(g);
      this.paintDebugOrigin(g);
   }

   /**
    * Draws the id centered on the collision box, converting the box's corner to screen space
    * first.
    */
   protected void paintDebugId(Graphics g) {
      Rect bounds = this.getBounds();
      int screenX = map.getViewport().toScreenX(bounds.x);
      int screenY = map.getViewport().toScreenY(bounds.y);
      int centerX = screenX + (bounds.width >> 1);
      int centerY = screenY + (bounds.height >> 1);
      GraphicsUtil.drawOutlinedString(g, new StringBuffer().append("").append(this.id).toString(), centerX, centerY, 65280, 0, 65);
   }

   protected void paintDebugBounds(Graphics g) {
      g.setColor(16776960);
      Rect bounds = this.getBounds();
      map.getViewport().drawArea(g, bounds);
   }

   protected void paintDebugOrigin(Graphics g) {
      GraphicsUtil.fillBox(g, this.getScreenX(), this.getScreenY(), 4, 4, 255);
   }

   /**
    * Tests against the collision box as resolved now.
    */
   public boolean intersectsRect(Rect rect) {
      return rect.intersects(this.motion.resolve());
   }

   protected static boolean overlapsRect(Actor actor, Rect rect) {
      return rect.intersects(actor.motion.resolve());
   }

   /**
    * An index of -1 means the sprite's current frame type. The part bounds lose one pixel of
    * height before becoming the box.
    */
   protected void setBoxFromFrameTrimmed(int frameIndex) {
      int index = frameIndex == -1?this.sprite.getFrameType():frameIndex;
      Rect box = this.sprite.frameSet.getPartBounds(index, 0);
      --box.height;
      this.motion.setRect(box);
   }

   protected void setBoxFromFrame(int frameIndex) {
      int index = frameIndex == -1?this.sprite.getFrameType():frameIndex;
      Rect box = this.sprite.frameSet.getPartBounds(index, 0);
      this.motion.setRect(box);
   }

   /**
    * Uses the sprite bounds of the current frame, not a part rectangle, and applies no trim.
    */
   protected void setBoxFromHitRect() {
      int current = this.sprite.getFrameType();
      this.motion.setRect(this.sprite.frameSet.getSpriteBounds(current));
   }

   protected void resetBox() {
      this.setBoxFromFrameTrimmed(-1);
   }

   protected void resetHitBox() {
      this.setBoxFromHitRect();
   }

   /**
    * Damage is applied only when the area meets the target's current box, through onDamaged and
    * then takeDamage.
    */
   private static final boolean tryHit(Actor target, Rect area, int damage) {
      if(area.intersects(target.getCell())) {
         target.onDamaged(damage);
         return true;
      }

      return false;
   }

   public Actor getParent() {
      return this.parent;
   }

   /**
    * Layout read by attack: index 0 is damage and index 1 knockback. Index 2 holds the flags byte,
    * which reaches the target only through canBeHit.
    */
   public static final int[] makeHitInfo(int damage, int knockback, byte flags) {
      int[] info = new int[3];
      info[0] = damage;
      info[1] = knockback;
      info[2] = flags;
      return info;
   }

   /**
    * Null target, null hit array or a target that refuses the hit all return false before any area
    * test. The base canBeHit returns false, so only subclasses that accept hits can be damaged.
    */
   public boolean attack(Actor target, Rect area, int[] hit, boolean turnTarget) {
      if(target == null) {
         return false;
      }

      if(hit == null) {
         return false;
      }

      if(!target.canBeHit(hit)) {
         return false;
      }

      int damage = hit[0];
      int knockback = hit[1];
      // After a hit, parent is set, then damage text, knockback and onHit follow in that order. A
      // miss changes nothing.
      boolean hitDone = tryHit(target, area, damage);
      if(hitDone) {
         this.parent = target;
         if(target.shouldShowDamage(damage)) {
            target.showDamage(damage);
         }

         if(target.canBeKnockedBack(damage)) {
            this.knockBack(target, knockback, turnTarget);
         }

         this.onHit();
      }

      return hitDone;
   }

   /**
    * Tries targets in list order. single stops after the first hit, and otherwise after five hits.
    * The result is true if any target was hit.
    */
   public boolean attackAll(Vector targets, Rect area, int[] hit, boolean single, boolean turnTarget) {
      if(targets == null) {
         return false;
      }

      if(hit == null) {
         return false;
      }

      int count = targets.size();
      if(count == 0) {
         return false;
      }

      int remaining = single?1:5;
      boolean anyHit = false;
      for(int i = 0; i < count; ++i) {
         // parent is set before each attempt, so after the loop it holds the last target tried,
         // hit or not.
         this.parent = (Actor)targets.elementAt(i);
         if(this.attack(this.parent, area, hit, turnTarget)) {
            anyHit = true;
            if(--remaining <= 0) {
               return anyHit;
            }
         }
      }

      return anyHit;
   }

   public void onHit() {
   }

   /**
    * The shown number is (roll plus 40) times damage, and rolls of 10 or more are critical. Roll
    * 10 with damage 3 shows 150 as critical, and roll 4 shows 132 as normal.
    */
   public void showDamage(int damage) {
      int range = 20;
      int roll = GameUtils.randomInRange(0, range + 1);
      int amount = (roll + 40) * damage;
      boolean critical = roll >= range / 2;
      this.pos = this.getDamagePos();
      FloatingText.spawn(amount, this.pos.x, this.pos.y, critical);
   }

   /**
    * y sits eight pixels below the top of the box. Grid y 200 with box height 32 gives 176. The
    * reused pos field is returned.
    */
   protected Point2 getDamagePos() {
      this.pos.x = this.getX();
      this.pos.y = this.getGridY() - this.getCell().height + 8;
      return this.pos;
   }

   public boolean shouldShowDamage(int damage) {
      return true;
   }

   public boolean isAttackable() {
      return true;
   }

   public void onDamaged(int damage) {
      this.takeDamage(damage, false);
   }

   /**
    * The base actor refuses every hit, so attack never damages it.
    */
   public boolean canBeHit(int[] hit) {
      return false;
   }

   /**
    * The base actor does nothing with damage, and onDamaged forwards to this with silent false.
    */
   public void takeDamage(int damage, boolean silent) {
   }

   /**
    * The push runs opposite the target's facing, decelerated by knockbackBrake. With turnTarget the
    * target first takes the opposite of this actor's facing, so the push follows this actor's facing.
    */
   private void knockBack(Actor target, int distance, boolean turnTarget) {
      if(turnTarget) {
         target.faceOpposite(this);
      }

      if(distance > 0) {
         target.push(oppositeDir(target.getFaceDir()), distance, knockbackBrake);
      }

   }

   public boolean canBeKnockedBack(int damage) {
      return true;
   }

   public void setVisible(boolean shown) {
      this.visible = shown;
   }

   public boolean isVisible() {
      return this.visible;
   }

   /**
    * Anchor 1 starts at the box bottom, while 0 and any other value start half the box height up.
    * A random extra of up to half the height is added, with a floor of 18. Height 40, anchor 1 and
    * a random 5 give 5, raised to 18, so the effect spawns 18 pixels above the bottom.
    */
   public void showEffect(int effect, int anchor) {
      int x = this.getX();
      int bottom = this.motion.getBottom();
      Rect box = this.motion.resolve();
      int halfHeight = box.height / 2;
      int offsetX;
      int offsetY;
      switch(anchor) {
      case 0:
         offsetX = 0;
         offsetY = halfHeight;
         break;
      case 1:
         offsetX = 0;
         offsetY = 0;
         break;
      default:
         offsetX = 0;
         offsetY = halfHeight;
         break;
      }

      int rise = offsetY + GameUtils.randomInRange(0, halfHeight);
      if(rise < 18) {
         rise = 18;
      }

      Scene.getInstance().createObject((byte)effect, this.getFaceDir(), x + offsetX, bottom - rise);
   }

   /**
    * Every actor is updated, near the view or not. Walking from the end lets removeElementAt drop
    * the current actor without shifting the ones still to visit.
    */
   public static void updateAll(Vector actors) {
      int index = actors.size();
      while(--index >= 0) {
         Actor actor = (Actor)actors.elementAt(index);
         actor.refreshShadow();
         actor.update();
         if(actor.isHidden()) {
            actors.removeElementAt(index);
         }
      }

   }

   /**
    * Only actors near the view are updated, but hidden ones are removed whether updated or not.
    */
   public static void refreshList(Vector actors) {
      int index = actors.size();
      while(--index >= 0) {
         Actor actor = (Actor)actors.elementAt(index);
         actor.refreshShadow();
         if(actor.isNearView()) {
            actor.update();
         }

         if(actor.isHidden()) {
            actors.removeElementAt(index);
         }
      }

   }

   /**
    * Like refreshList, but hidden actors stay in the list.
    */
   public static void resetList(Vector actors) {
      int index = actors.size();
      while(--index >= 0) {
         Actor actor = (Actor)actors.elementAt(index);
         actor.refreshShadow();
         if(actor.isNearView()) {
            actor.update();
         }
      }

   }

   /**
    * Paints in list order, so later actors draw over earlier ones.
    */
   public static void paintAll(Graphics g, Vector actors) {
      int count = actors.size();
      for(int i = 0; i < count; ++i) {
         ((Actor)actors.elementAt(i)).paint(g);
      }

   }

   /**
    * Culls with the cached near-view flag, so it relies on refreshShadow having run this frame.
    */
   public static void drawVisible(Graphics g, Vector actors) {
      int count = actors.size();
      for(int i = 0; i < count; ++i) {
         Actor actor = (Actor)actors.elementAt(i);
         if(actor.isNearView()) {
            actor.paint(g);
         }
      }

   }

   /**
    * Walks from the end, so the debug layer stacks in reverse of paintAll.
    */
   public static void paintDebugAll(Graphics g, Vector actors) {
      for(int i = actors.size() - 1; i >= 0; --i) {
         ((Actor)actors.elementAt(i)).paintDebug(g);
      }

   }

   public void handleEvent(Node node) {
   }

   /**
    * The base actor reports every node as handled.
    */
   public boolean tryHandleEvent(Node node) {
      return true;
   }

   /**
    * The frame advances only when stateFlag is clear, the call is not paused, and a sprite exists.
    */
   protected void animate(boolean paused) {
      if(!this.isStateFlag() && !paused && this.sprite != null) {
         this.sprite.nextFrame();
         return;
      }
   }

   /**
    * values holds the move direction, face direction and wait, read by startDirAction and
    * updateDirAction.
    */
   public Node createAction(short id, short next, short duration, short flags, short moveDirValue, short faceDirValue, short wait) {
      Node node = new Node(id);
      node.next = next;
      node.weight = duration;
      node.flags = flags;
      node.values = new int[3];
      node.values[0] = moveDirValue;
      node.values[1] = faceDirValue;
      node.values[2] = wait;
      return node;
   }

   // params: move dir (0 keeps it), face dir (-1 keeps it, -2 flips it), wait (-1 until the animation ends)
   protected void startDirAction(Node node) {
      byte newMoveDir = (byte)node.values[0];
      byte currentMove = this.getMoveDir();
      if(newMoveDir == 0) {
         newMoveDir = currentMove;
      }

      byte newFaceDir = (byte)node.values[1];
      byte currentFace = this.getFaceDir();
      if(newFaceDir == -1) {
         newFaceDir = currentFace;
      } else if(newFaceDir == -2) {
         newFaceDir = oppositeDir(currentFace);
      }

      this.setDirs(newMoveDir, newFaceDir);
      // Restarts the wait count read by updateDirAction.
      this.pauseCounter = 0;
   }

   /**
    * A wait of -1 ends on the sprite's last frame and 0 ends at once. Any other value counts
    * updates in pauseCounter: a wait of 3 finishes on the third update.
    */
   protected boolean updateDirAction(Node node) {
      int wait = node.values[2];
      if(wait == -1) {
         if(this.sprite.isLastFrame()) {
            return true;
         }

         return false;
      }

      if(wait == 0) {
         return true;
      }

      ++this.pauseCounter;
      if(this.pauseCounter >= wait) {
         return true;
      }

      return false;
   }

   /**
    * values holds one value, which startVisibilityAction or startStateAction reads.
    */
   public Node createByteAction(short id, byte value) {
      Node node = new Node(id);
      node.values = new int[1];
      node.values[0] = value;
      return node;
   }

   /**
    * Stores in values[5] whether the target is at or beyond the current x. When values[3] is set,
    * both step and velocity are turned toward the target. Current 80, target 50, step 4 and
    * velocity 1 become step -4 and velocity -1.
    */
   protected void startMoveX(Node node) {
      int current = this.getGridX();
      boolean forward = node.values[0] >= current;
      node.values[5] = Node.toInt(forward);
      int step = node.values[1];
      int velocity = node.values[2];
      if(Node.toBoolean(node.values[3])) {
         step = MathUtil.abs(step);
         velocity = MathUtil.abs(velocity);
         if(!forward) {
            step = -step;
            velocity = -velocity;
         }
      }

      this.setStepX(step);
      this.setVelX(velocity);
   }

   protected boolean updateMoveX(Node node) {
      return this.stepTowardX(node.values[0], Node.toBoolean(node.values[4]), Node.toBoolean(node.values[5]));
   }

   /**
    * Moves first, with or without collision, then adds velocity to the step for the next call.
    * Once x reaches or passes the target on the increasing or decreasing side, it is clamped to
    * the target and true is returned. Under collision, a block can keep the target out of reach.
    */
   protected boolean stepTowardX(int target, boolean collide, boolean increasing) {
      int step = this.getStepX();
      int velocity = this.getVelX();
      if(collide) {
         this.moveCheckX(step, 1);
      } else {
         this.moveByX(step);
      }

      int nextStep = step + velocity;
      int current = this.getGridX();
      boolean arrived = false;
      if(increasing) {
         if(current >= target) {
            current = target;
            arrived = true;
         }
      } else if(current <= target) {
         current = target;
         arrived = true;
      }

      this.setGridXIfChanged(current);
      this.setStepX(nextStep);
      return arrived;
   }

   /**
    * values holds target, step, velocity, toward-target flag and collide flag. values[5] is filled
    * in by startMoveX or startMoveY.
    */
   public Node createAction(short id, short next, short duration, short flags, int target, int step, int velocity, boolean towardTarget, boolean collide) {
      Node node = new Node(id);
      node.next = next;
      node.weight = duration;
      node.flags = flags;
      node.values = new int[6];
      node.values[0] = target;
      node.values[1] = step;
      node.values[2] = velocity;
      node.values[3] = Node.toInt(towardTarget);
      node.values[4] = Node.toInt(collide);
      node.values[5] = 0;
      return node;
   }

   /**
    * Vertical twin of startMoveX, writing stepY and velY.
    */
   protected void startMoveY(Node node) {
      int current = this.getGridY();
      boolean forward = node.values[0] >= current;
      node.values[5] = Node.toInt(forward);
      int step = node.values[1];
      int velocity = node.values[2];
      if(Node.toBoolean(node.values[3])) {
         step = MathUtil.abs(step);
         velocity = MathUtil.abs(velocity);
         if(!forward) {
            step = -step;
            velocity = -velocity;
         }
      }

      this.setStepY(step);
      this.setVelY(velocity);
   }

   protected boolean updateMoveY(Node node) {
      return this.stepTowardY(node.values[0], Node.toBoolean(node.values[4]), Node.toBoolean(node.values[5]));
   }

   protected boolean stepTowardY(int target, boolean collide, boolean increasing) {
      int step = this.getStepY();
      int velocity = this.getVelY();
      if(collide) {
         // A blocked vertical move ends the action at once, leaving the step unchanged. Since
         // moveCheckY reports a zero step as blocked, a zero step also ends it immediately.
         if(this.moveCheckY(step, 1)) {
            return true;
         }
      } else {
         this.moveByY(step);
      }

      int nextStep = step + velocity;
      int current = this.getGridY();
      boolean arrived = false;
      if(increasing) {
         if(current >= target) {
            current = target;
            arrived = true;
         }
      } else if(current <= target) {
         current = target;
         arrived = true;
      }

      this.setGridYIfChanged(current);
      this.setStepY(nextStep);
      return arrived;
   }

   /**
    * Any nonzero value shows the actor.
    */
   protected void startVisibilityAction(Node node) {
      this.setVisible(node.values[0] != 0);
   }

   protected boolean updateVisibilityAction(Node node) {
      return true;
   }

   public Node createWait(short id, byte value) {
      Node node = new Node(id);
      node.values = new int[1];
      node.values[0] = value;
      return node;
   }

   /**
    * Goes through setState, so the state's step and velocity resets and onStateChange all apply.
    */
   protected void startStateAction(Node node) {
      this.setState((byte)node.values[0]);
   }

   protected boolean updateStateAction(Node node) {
      return true;
   }

   /**
    * Faces 4 when the target is at or right of the current x and 3 otherwise. The signed step
    * follows that facing, with no acceleration.
    */
   protected void startWalkToAction(Node node) {
      byte newMoveDir = (byte)node.values[0];
      int current = this.getGridX();
      int target = node.values[1];
      int step = node.values[2];
      int direction = current <= target?4:3;
      int signed = applyDirSign(step, (byte)direction);
      this.setDirs(newMoveDir, (byte)direction);
      this.setStepX(signed);
      this.setVelX(0);
   }

   /**
    * Moves with collision. The facing chosen at start decides which side counts as arrival.
    */
   protected boolean updateWalkToAction(Node node) {
      return this.stepTowardX(node.values[1], true, this.getFaceDir() == 4);
   }

   /**
    * True when the box overlaps any tile carrying the side mask.
    */
   protected boolean isTouchingSide() {
      return this.probeTiles(this.sideMask()) != 0;
   }

   /**
    * The spawn record is looked up by id. Only type 1 repositions, faces and grounds the actor;
    * the event fires for every type.
    */
   public void placeAt(int spawnId) {
      GroupDef info = LevelData.getInstance().findGroupDef(spawnId);
      switch(info.type) {
      case 1:
         this.setSpritePosFromGrid(info.tileX, info.tileY);
         this.setFaceDir(info.dir);
         this.setState((byte)1);
         break;
      default:
         break;
      }

      // Raised for every spawn type, so a following camera snaps even when the actor stayed in
      // place.
      this.snapPending = true;
      LevelData.getInstance().hasFlag(info.eventId);
   }

   // keeps the actor on sloped tiles (shapes 16..27) and flat ground (1 and 5)
   public void followGround() {
      // On a slope tile the actor is snapped to its surface in state 13, but only when not rising
      // (stepY >= 0), and so is shape 5, to flat ground in state 1. Shapes 0 and 1 snap nothing,
      // and any other shape leaves the actor alone. After that, when not rising, a slope in the
      // tile above or below is snapped to, or flat ground below ends state 13 or 2 in state 1.
      int tileX = this.getTileX();
      int tileY = this.getTileY();
      int above = map.getCellIndex(tileX, tileY - 1);
      int here = map.getCellIndex(tileX, tileY);
      int below = map.getCellIndex(tileX, tileY + 1);
      if(here >= 16 && here <= 27) {
         if(this.stepY >= 0) {
            // slopePos builds from row index times 16, so tileY + 1 measures from the lower edge
            // of the current tile.
            this.setGridYIfChanged(this.slopePos(this.gridX, tileY + 1, here).y);
            this.setStepY(0);
            this.setVelY(0);
            this.setState((byte)13);
         }
      } else {
         switch(here) {
         case 0:
         case 1:
            break;
         case 5:
            if(this.stepY < 0) {
               break;
            }

            // Shape 5 passes tileY with shape 1, so the actor lands on the current tile's top
            // edge.
            this.setGridYIfChanged(this.slopePos(this.gridX, tileY, 1).y);
            this.setVelY(0);
            this.setState((byte)1);
            break;
         default:
            return;
         }

         if(this.stepY >= 0) {
            if(above >= 16 && above <= 27) {
               this.setGridYIfChanged(this.slopePos(this.gridX, tileY, above).y);
               this.setStepY(0);
               this.setVelY(0);
               this.setState((byte)13);
            } else if(below >= 16 && below <= 27) {
               this.setGridYIfChanged(this.slopePos(this.gridX, tileY + 2, below).y);
               this.setStepY(0);
               this.setVelY(0);
               this.setState((byte)13);
            } else if((below == 1 || below == 5) && (this.state == 13 || this.state == 2)) {
               this.setGridYIfChanged(this.slopePos(this.gridX, tileY + 1, below).y);
               this.setStepY(0);
               this.setVelY(0);
               this.setState((byte)1);
            }
         }
      }

   }

   /**
    * Only slope shapes move the actor. For other shapes besides 1 and 5, slopePos returns null and
    * nothing happens. With apply false, the point is computed but not used.
    */
   public void snapToSlope(boolean unusedFlag, boolean apply) {
      int tileX = this.getTileX();
      int tileY = this.getTileY();
      int shape = map.getCellIndex(tileX, tileY);
      if(shape != 1 && shape != 5) {
         Point2 surface = this.slopePos(this.gridX, tileY + 1, shape);
         if(apply && surface != null) {
            this.setGridYIfChanged(surface.y);
            this.setStepY(0);
            this.setVelY(0);
         }

         return;
      }
   }

   // surface point for the given pixel column on a tile of the given shape, or null for other shapes
   public Point2 slopePos(int x, int tileY, int shape) {
      // y starts from tileY times 16. Shapes 1 and 5 use that value directly. Shapes 16 to 18, 22,
      // 23 and 26 subtract a table entry. Shapes 19 to 21, 24, 25 and 27 add an entry and subtract
      // 16. For shape 16 with x 37 and tileY 5, y is 80 minus offsetsA[5].
      switch(shape) {
      case 1:
      case 5:
         this.slopePoint.x = x;
         // The flat shapes ignore x apart from copying it.
         this.slopePoint.y = tileY << 4;
         break;
      case 16:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) - offsetsA[x % 16];
         break;
      case 17:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) - offsetsA[x % 16 + 16];
         break;
      case 18:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) - offsetsA[x % 16 + 32];
         break;
      case 19:
         this.slopePoint.x = x;
         // This group counts down from one tile above tileY times 16, reading the same table block
         // as its partner shape.
         this.slopePoint.y = (tileY << 4) + offsetsA[x % 16] - 16;
         break;
      case 20:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) + offsetsA[x % 16 + 16] - 16;
         break;
      case 21:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) + offsetsA[x % 16 + 32] - 16;
         break;
      case 22:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) - offsetsB[x % 16];
         break;
      case 23:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) - offsetsB[x % 16 + 16];
         break;
      case 24:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) + offsetsB[x % 16] - 16;
         break;
      case 25:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) + offsetsB[x % 16 + 16] - 16;
         break;
      case 26:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) - offsetsC[x % 16];
         break;
      case 27:
         this.slopePoint.x = x;
         this.slopePoint.y = (tileY << 4) + offsetsC[x % 16] - 16;
         break;
      default:
         return null;
      }

      return this.slopePoint;
   }

   /**
    * Starts a fall (state 2, one pixel lower) when no ground tile is under the box; a slope (state
    * 13) holds the actor. Returns true when the fall starts.
    */
   protected boolean updateFall() {
      // Returns false with no change while in state 13 or while any tile in the box carries
      // solidMask or bit 32.
      if(this.getState() == 13 || this.probeTiles(this.solidMask() | 32) != 0) {
         return false;
      }

      this.resetMotion();
      return true;
   }

   /**
    * Only downward moves are searched. An upward or zero delta is returned unchanged and never
    * limits moveCheckY.
    */
   protected int searchFloor(int delta) {
      int mask = this.rangeMask();
      int result = delta;
      if(delta > 0) {
         result = this.motion.advanceToFloor(delta, map, mask);
      }

      return result;
   }
}
