package app.motion;

import app.sprite.FixedMath;
import app.sprite.Tween;

/**
 * Move along vectors.
 *
 * The direction comes from a Tween; two scale factors set the initial
 * velocity and the per-step change of velocity along that direction.
 */

public class Mover extends Animator {
  private long speed, acceleration;
  private long stepX, stepY;
  private boolean dirty = true;

  private Tween path = new Tween();

  public Mover() {
  }

  public void setSpeed(long p) {
    speed = p;
    dirty = true;
  }

  public void setAcceleration(long p) {
    acceleration = p;
    dirty = true;
  }

  public void setAngle(long angle) {
    path.setAngle(angle);
    dirty = true;
  }

  public void addRelativeWaypoint(long targetX, long targetY) {
    // The offset is taken from the current position, so set x and y first.
    path.setOffset(targetX - x, targetY - y);
    path.compute();
    dirty = true;
  }

  /**
   * The velocity and its per-step change are rebuilt from the path only after a setter or waypoint
   * call. speed scales the initial velocity and acceleration scales the per-step change.
   */
  public void update() {
    if (running) {
      if (dirty) {
        dx = FixedMath.multiply(path.deltaX, speed);
        dy = FixedMath.multiply(path.deltaY, speed);

        stepX = FixedMath.multiply(path.deltaX, acceleration);
        stepY = FixedMath.multiply(path.deltaY, acceleration);

        dirty = false;
      }

      // Position moves by the old velocity before it grows, so the first step covers exactly the
      // initial velocity.
      this.x += dx;
      this.y += dy;
      this.dx += stepX;
      this.dy += stepY;
    }
  }
}
