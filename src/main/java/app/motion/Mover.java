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
  private long targetX, targetY;
  private long stepX, stepY;
  private boolean dirty = true;

  private Tween path = new Tween();

  public Mover() {
  }

  public void setTargetX(long p) {
    targetX = p;
    dirty = true;
  }

  public void setTargetY(long p) {
    targetY = p;
    dirty = true;
  }

  public void addWaypoint(long p) {
    path.setAngle(p);
    dirty = true;
  }

  public void addRelativeWaypoint(long dx, long dy) {
    // The offset is taken from the current position, so set x and y first.
    path.setOffset(dx - x, dy - y);
    path.compute();
    dirty = true;
  }

  /**
   * The velocity and its per-step change are rebuilt from the path only after a setter or waypoint
   * call. targetX scales the initial velocity and targetY scales the per-step change.
   */
  public void update() {
    if (running) {
      if (dirty) {
        dx = FixedMath.multiply(path.deltaX, targetX);
        dy = FixedMath.multiply(path.deltaY, targetX);

        stepX = FixedMath.multiply(path.deltaX, targetY);
        stepY = FixedMath.multiply(path.deltaY, targetY);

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
