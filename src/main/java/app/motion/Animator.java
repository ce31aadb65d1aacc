package app.motion;

import app.sprite.FixedMath;

/**
 * Base motion class for simple sprite animation.
 *
 * Animators track a position and velocity in fixed point.
 */

public abstract class Animator {
  /**
   * Angles in whole degrees, stored in the FixedMath fixed-point format rather than as plain ints.
   */
  public static final long angle90 = FixedMath.fromInt(90L);
  public static final long angle180 = FixedMath.fromInt(180L);
  public static final long angle270 = FixedMath.fromInt(270L);
  public static final long angle360 = FixedMath.fromInt(360L);
  /**
   * The plain path type: a first launch angle of 180, in whole degrees as the item data holds it.
   */
  public static final long PLAIN = 180L;

  protected boolean running;
  protected long x, y;
  protected long dx, dy;
  /**
   * Position at the last start, from which getDeltaX and getDeltaY measure.
   */
  private long startX, startY;

  public void start() {
    this.running = true;
    this.startX = x;
    this.startY = y;
  }

  public void stop() {
    this.running = false;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Sets the current position.
   */
  public void setPosition(long x, long y) {
    this.x = x;
    this.y = y;
  }

  public long getX() {
    return x;
  }

  public long getY() {
    return y;
  }

  public long getDx() {
    return dx;
  }

  public long getDy() {
    return dy;
  }

  /**
   * Distance moved along x since start.
   */
  public long getDeltaX() {
    return x - startX;
  }

  public long getDeltaY() {
    return y - startY;
  }

  /**
   * Advances one step; the subclasses in this package move only while running.
   */
  public abstract void update();
}
