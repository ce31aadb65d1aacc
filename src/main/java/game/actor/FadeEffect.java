/*
 * Shows a short animated sprite effect, either at a fixed grid position or following an anchor
 * actor. The constructor maps kinds 1 to 7 to an image in group 10 of ImageCache and rejects any
 * other kind. create and createAttached then set the facing and position. From the second update
 * on, each update advances the sprite one frame, and the effect hides after its last frame has
 * been reached timer times. The fading branches instead lower the timer by 35 per update, use it
 * as a render value no lower than 20, and hide at the last frame.
 */
package game.actor;

import app.sprite.DisplayMode;
import app.sprite.Rect;
import app.sprite.SpriteLoader;
import game.ImageCache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FadeEffect extends Actor {
   private byte kind;
   private byte frame;
   /**
    * Repeat count for the looping path, starting at 1, or the render value starting at 255 for the
    * fading path.
    */
   private short timer;
   private Actor anchor;
   /**
    * False until the first update has run, so the first frame is shown once before nextFrame is
    * called.
    */
   private boolean started;

   private FadeEffect(byte kind) {
      this.timer = 1;
      this.kind = kind;
      int frameIndex = 0;
      int imageIndex;
      switch(this.kind) {
      case 1:
         imageIndex = 2;
         break;
      case 2:
         imageIndex = 3;
         break;
      case 3:
         imageIndex = 5;
         break;
      case 4:
         imageIndex = 1;
         break;
      case 5:
         imageIndex = 4;
         break;
      case 6:
         imageIndex = 6;
         break;
      case 7:
         imageIndex = 7;
         break;
      default:
         throw new IllegalArgumentException();
      }

      Image image = ImageCache.getImage((byte)10, imageIndex);
      SpriteLoader frames = ImageCache.getFrame((byte)10, imageIndex);
      this.frame = (byte)frameIndex;
      // On small screens the fading kinds load the tile image instead of the full image.
      if(DisplayMode.smallScreen && (this.kind == 12 || this.kind == 13)) {
         this.setSprite(ImageCache.getTile((byte)10, imageIndex), frames);
      } else {
         this.setSprite(image, frames);
      }

      switch(this.kind) {
      case 12:
      case 13:
         this.resetTimer();
         break;
      // Non-fading kinds start with move direction 1 and refresh their cell before they are first
      // shown.
      default:
         this.frame = (byte)frameIndex;
         this.setMoveDir((byte)1);
         this.refreshCell();
      }

   }

   public byte getKind() {
      return this.kind;
   }

   public static FadeEffect create(byte kind, byte direction, int x, int y) {
      FadeEffect effect = new FadeEffect(kind);
      effect.setFaceDir(direction);
      effect.setGridPos(x, y);
      return effect;
   }

   /**
    * The position comes from the anchor immediately, and again on each update through
    * alignToAnchor.
    */
   public static FadeEffect createAttached(byte kind, byte direction, Actor anchor) {
      FadeEffect effect = new FadeEffect(kind);
      effect.setFaceDir(direction);
      effect.anchor = anchor;
      effect.alignToAnchor();
      return effect;
   }

   /**
    * Both branches of the second check place the effect at the anchor's grid x and y, replacing
    * the facing-based position set just before.
    */
   private void alignToAnchor() {
      if(this.anchor != null) {
         Rect cell = this.anchor.getCell();
         if(this.anchor.getFaceDir() == 3) {
            this.setGridPos(this.anchor.getGridX() + 15, cell.y + 3);
         } else {
            this.setGridPos(this.anchor.getGridX() - 15, cell.y + 3);
         }

         if(this.kind == 1) {
            this.setGridPos(this.anchor.getGridX(), this.anchor.getY());
         } else {
            this.setGridPos(this.anchor.getGridX(), this.anchor.getY());
         }

      }
   }

   /**
    * The value is cut to a signed byte, so 200 becomes -56. A negative timer is never decremented
    * and never reaches zero, so the effect never hides.
    */
   public void setTimer(int value) {
      if(value == 0) {
         throw new IllegalArgumentException();
      } else {
         this.timer = (short)((byte)value);
      }
   }

   /**
    * For the fading kinds, facing direction 3 shifts the frame index: kind 12 adds 6 and kind 13
    * adds 4, so animation 2 shows frame 8 or 6.
    */
   protected void onStep(byte animation, byte direction) {
      switch(this.kind) {
      case 1:
         this.sprite.setCurrentIndex(this.frame);
         this.setFlipForDirReversed(direction);
         break;
      case 12:
         int index12 = animation;
         if(direction == 3) {
            index12 = animation + 6;
         }

         this.sprite.setCurrentIndex(index12);
         break;
      case 13:
         int index13 = animation;
         if(direction == 3) {
            index13 = animation + 4;
         }

         this.sprite.setCurrentIndex(index13);
         break;
      default:
         this.sprite.setCurrentIndex(this.frame);
         this.setFlipForDir(direction);
      }

   }

   public void update() {
      if(!this.isHidden()) {
         // The state flag is cleared first. nextFrame runs only if the flag is still clear after
         // the kind-specific step.
         this.setStateFlag(false);
         switch(this.kind) {
         case 12:
         case 13:
            this.fade();
            break;
         default:
            this.alignToAnchor();
            this.tickCountdown();
         }

         if(this.started && !this.isStateFlag()) {
            this.sprite.nextFrame();
         }

         if(!this.started) {
            this.started = true;
         }

      }
   }

   /**
    * Each update that finds the sprite on its last frame takes one off the timer. The effect hides
    * when the timer reaches zero, so the default of 1 hides on the first such update.
    */
   private void tickCountdown() {
      if(this.sprite.isLastFrame()) {
         if(this.timer > 0) {
            --this.timer;
         }

         if(this.timer == 0) {
            this.setHidden(true);
            return;
         }
      }

   }

   public void paint(Graphics g) {
      switch(this.kind) {
      case 12:
      case 13:
         this.paintFading(g);
         break;
      default:
         super.paint(g);
      }

   }

   private void resetTimer() {
      this.timer = 255;
   }

   /**
    * Starting from 255, the value goes 220, 185, 150, 115, 80, 45, and on the seventh update it
    * clamps at 20.
    */
   private void fade() {
      this.timer = (short)(this.timer + -35);
      if(this.timer <= 20) {
         this.timer = 20;
      }

      if(this.sprite.isLastFrame()) {
         this.setHidden(true);
      }

   }

   private void paintFading(Graphics g) {
      if(!this.isHidden()) {
         // The timer is passed to the sprite as its render state before the normal actor paint.
         this.sprite.applyRenderState(this.timer);
         super.paint(g);
      }
   }
}
