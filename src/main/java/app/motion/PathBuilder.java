/*
 * Collects vertices. resample turns them into points spaced every spacing pixels along each
 * horizontal or vertical segment, keeping every vertex, while a diagonal segment adds only its end
 * vertex. resample must run before the sample getters or newSampler.
 */
package app.motion;

import app.sprite.MathUtil;
import app.sprite.Point2;

import java.util.Vector;

/**
 * Generate interpolated path samples from a list of given points.
 *
 * Resamples given paths by adding interpolated points between the
 * vertices, every N pixels along horizontal or vertical segments.
 */

 public class PathBuilder extends Animator {
   private Vector points = new Vector();
   private Vector samples;
   private int spacing = 1;


   public PathBuilder() {
   }

   public void addPoint(int x, int y) {
     points.addElement(new Point2(x, y));
   }

   public void setSpacing(int i) {
     this.spacing = i;
   }

   public void resample() {
    this.samples = interpolate(points, spacing);
  }

   public int getSampleCount() {
     return samples.size();
   }

   public Point2 getSample(int i) {
     return (Point2) samples.elementAt(i);
   }

  private Vector interpolate(Vector points, int step) {
    Vector rv = new Vector();

    int n = points.size();

    Point2 p;
    int sx, sy, ex, ey;

    // The first sample is the first point object itself, not a copy; an empty point list throws
    // here.
    p = (Point2) points.elementAt(0);
    rv.addElement(p);

    for (int i = 1; i < n; i++) {
      p = (Point2) points.elementAt(i - 1);
      sx = p.x;
      sy = p.y;

      p = (Point2) points.elementAt(i);
      ex = p.x;
      ey = p.y;

      int rem;

      // A repeated vertex takes this branch with distance 0, adds no inner points and so appears
      // twice.
      if (sy == ey) {
        // slide left or right
        rem = stepsBetween(MathUtil.abs(ex - sx), step);
        int inc = (ex >= sx) ? step : -step;

        for (int j = 0; j < rem; j++) {
          p = new Point2();
          p.x = sx + (inc * (j + 1));
          p.y = sy;
          rv.addElement(p);
        }
      }
      else if (sx == ex) {
        // drop or climb
        rem = stepsBetween(MathUtil.abs(ey - sy), step);
        int rate = (ey >= sy) ? step : -step;

        for (int j = 0; j < rem; j++) {
          p = new Point2();
          p.y = sy + (rate * (j + 1));
          p.x = sx;
          rv.addElement(p);
        }
      }

      p = new Point2(ex, ey);
      rv.addElement(p);
    }

    return rv;
  }

  /**
   * Counts only the inner points and drops one that would land on the end vertex: distance 10 with
   * step 3 gives 3 (at 3, 6 and 9), and distance 9 gives 2 (at 3 and 6). A step of 0 throws
   * ArithmeticException.
   */
  private int stepsBetween(int dist, int step) {
    int rv = dist / step;

    if (dist % step == 0) {
      --rv;
    }

    return rv;
  }

  public PathSampler newSampler() {
    return new PathSampler(getSampleCount());
  }

  public void update() {
    if (running) {
    }
  }
}
