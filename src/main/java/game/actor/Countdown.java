/*
 * Holds a weapon id with a countdown that is stepped down toward zero, where a starting value of
 * -1 means it never fires.
 */
package game.actor;

public class Countdown {
   private int weaponId;
   private int remaining;
   private int delay;

   public Countdown(int weaponId, int remaining, int delay) {
      this.weaponId = weaponId;
      this.remaining = remaining;
      this.delay = delay;
   }

   public int getWeaponId() {
      return this.weaponId;
   }

   /**
    * Returns true only on a call after the count has already hit zero, so 3 stepped by 2 gives
    * false, then false (clamped to 0), then true.
    */
   public boolean advance(int step) {
      if(this.remaining == -1) {
         return false;
      } else if(this.remaining == 0) {
         return true;
      } else {
         this.remaining -= step;
         if(this.remaining <= 0) {
            this.remaining = 0;
         }

         return false;
      }
   }
}
