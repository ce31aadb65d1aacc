/*
 * Moves an integer from start toward end: each update adds velocity and then grows velocity by
 * acceleration, clamping to end and stopping on arrival. From 0 to 10 with v 3 and a 1 it gives 3,
 * 7, then 10.
 */
package app.motion;

public class Ramp extends Animator {
  private int start, end;
  private int velocity, acceleration;
  private int value;
  private boolean ascending;


  public Ramp() {
  }

  public void configure(int start, int end, int v, int a) {
    this.start = start;
    this.end = end;
    this.velocity = v;
    this.acceleration = a;
    this.value = start;
    this.ascending = end >= start;
  }

  public int getValue() {
    return value;
  }

  public void setValue(int v) {
    this.value = v;
  }

  public void update() {
    if (isRunning()) {
      value += velocity;
      velocity += acceleration;
      
      if (ascending) {
        if (value >= end) {
          value = end;
          stop();
        }
      }
      else {
        if (value <= end) {
          value = end;
          stop();
        }
      }
    }
  }
}
