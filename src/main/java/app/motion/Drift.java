/*
 * Moves a point with constant y acceleration: each update adds the step's mean velocity, dy plus
 * half driftRate, and then raises dy.
 */
package app.motion;

import app.sprite.FixedMath;
import app.sprite.Tween;

public class Drift extends Animator {
  private static long driftRate = FixedMath.parse("1.5");


  public Drift() {
  }

  public void setVelocity(long vx, long vy) {
    Tween t = Tween.fromVelocity(vx, vy);

    dx = t.deltaX;
    dy = t.deltaY;
  }

  public void update() {
    if (running) {
      this.x += dx;
      this.y += dy + driftRate / 2;

      dy += driftRate;
    }
  }
}
