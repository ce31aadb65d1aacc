/*
 * Keeps the timed effects attached to one Mover and the hud icon drawn above it. Each update ticks
 * every effect, drops the finished ones and repositions the hud. Because accepts returns false for
 * every kind, add always takes the replace branch, so a new effect evicts any earlier effect of
 * the same type. The hud is only created by reset, so reset has to run before update, onKey or
 * paint. createEffect turns a level Placement into a Unit, which the caller then passes to add.
 */
package game.actor;

import game.GameData;
import game.data.Placement;
import game.level.HudPanel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EffectManager {
   /**
    * Active effects in insertion order. Holds at most one per type, because add removes any
    * earlier match before appending.
    */
   private Vector effects;
   private Mover owner;
   private HudPanel hud;

   public EffectManager(Mover owner) {
      this.effects = new Vector();
      this.owner = owner;
   }

   private boolean accepts(byte kind) {
      boolean accepted = false;
      switch(kind) {
      default:
         return accepted;
      }
   }

   /**
    * Walks backward so that removing a finished effect does not shift the indices still to be
    * visited. After each removal, refreshEffects resets every remaining effect.
    */
   public void update() {
      if(this.effects != null) {
         for(int i = this.effects.size() - 1; i >= 0; --i) {
            Unit effect = (Unit)this.effects.elementAt(i);
            effect.update();
            if(effect.finished) {
               this.remove(effect);
               this.refreshEffects();
            }
         }
      }

      // reset() must run before update(), onKey() or paint(), because the hud is only created
      // there.
      this.updateHud();
      this.hud.update();
   }

   /**
    * Null is ignored. Otherwise the effect is bound to the owner, any effect with the same type is
    * removed, and the new one is appended and has rollChance called.
    */
   public void add(Unit effect) {
      if(effect == null) {
         return;
      }

      effect.setOwner(this.owner);
      if(this.accepts(effect.type)) {
         this.effects.addElement(effect);
         effect.rollChance();
      } else {
         Unit existing = this.findByType(effect.type);
         if(existing == null) {
            this.effects.addElement(effect);
            effect.rollChance();
         } else {
            this.remove(existing);
            this.effects.addElement(effect);
            effect.rollChance();
         }
      }

      this.findByType((byte)effect.getValue());
      this.refreshEffects();
   }

   public Unit findByType(byte kind) {
      for(int i = 0; i < this.effects.size(); ++i) {
         Unit effect = (Unit)this.effects.elementAt(i);
         if(effect.type == kind) {
            return effect;
         }
      }

      return null;
   }

   public void remove(Unit effect) {
      if(effect != null) {
         this.effects.removeElement(effect);
      }

   }

   /**
    * Called after every add and after each removal in update, so all remaining effects are reset
    * whenever the set changes.
    */
   public void refreshEffects() {
      int count = this.effects.size();

      for(int i = 0; i < count; ++i) {
         Unit effect = (Unit)this.effects.elementAt(i);
         effect.reset();
      }

   }

   /**
    * Builds a fresh HudPanel on each call, discarding any earlier panel along with its frame and
    * mode.
    */
   public void reset() {
      this.hud = new HudPanel();
      this.hud.initSprite();
      this.hud.setMode((byte)0, (byte)1);
   }

   /**
    * Key 2 shows frame 14 and key 5 shows frame 13, both switching to mode 1. Any other key leaves
    * the frame as it is but still makes the sprite visible.
    */
   public void onKey(int key) {
      switch(key) {
      case 2:
         this.hud.setFrame(14);
         this.hud.setMode((byte)1);
         break;
      case 5:
         this.hud.setFrame(13);
         this.hud.setMode((byte)1);
      }

      this.hud.sprite.setVisible(true);
   }

   /**
    * Anchors the hud at the owner's grid x, 5 pixels above the top of its cell: a grid y of 100
    * with a cell height of 30 gives 65. With no effects, the sprite is hidden.
    */
   private void updateHud() {
      int x = this.owner.getGridX();
      int y = this.owner.getGridY() - this.owner.getCell().height - 5;
      this.hud.setAnchor(x, y);
      if(this.effects.size() == 0) {
         this.hud.sprite.setVisible(false);
      } else {
         Unit first = (Unit)this.effects.elementAt(0);
         // Only the first effect drives the blink. With a duration of 40, limit >> 2 is 10, so
         // visibility flips at every even timer of 10 or below.
         int limit = first.getDuration();
         int timer = first.getTimer();
         // blink during the last quarter, toggling on every other tick
         if(timer <= limit >> 2 && timer % 2 == 0 && this.hud.sprite != null) {
            this.hud.sprite.setVisible(!this.hud.sprite.isVisible());
         }
      }

   }

   /**
    * Draws the hud only while the world is active and its move direction is not 44, 45, 46, 48 or
    * 49.
    */
   public void paint(Graphics g) {
      byte moveDir = GameData.getInstance().world.getMoveDir();
      if(moveDir != 44 && moveDir != 46 && moveDir != 45 && moveDir != 48 && moveDir != 49) {
         if(GameData.getInstance().world.isActive()) {
            this.hud.paint(g);
         }

      }
   }

   /**
    * Styles 3 and 5 share the linear factory, and styles 8 and 11 pass their style as the type.
    * Any other style returns null, which add ignores.
    */
   public static Unit createEffect(Placement placement) {
      byte style = placement.style;
      int duration = placement.duration;
      int value = placement.value;
      Unit effect = null;
      switch(style) {
      case 3:
      case 5:
         effect = Unit.createLinear(duration, value);
         break;
      case 8:
         effect = Unit.createTyped((byte)8, duration, value);
         break;
      case 10:
         effect = Unit.createCounter(duration, value);
         break;
      case 11:
         effect = Unit.createTyped((byte)11, duration, value);
         break;
      case 12:
         effect = Unit.createFinal(duration, value);
      }

      return effect;
   }
}
