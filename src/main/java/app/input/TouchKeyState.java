package app.input;

import app.sprite.Point2;
import app.sprite.Rect;

import javax.microedition.lcdui.Canvas;

/**
 * Track a single press point.
 *
*/


public final class TouchKeyState extends KeyState {
  public Point2 pressPoint = new Point2();
  public Point2 releasePoint = new Point2();
  public Point2 movePoint = new Point2();

  public Point2 lastPoint = new Point2();


  public TouchKeyState(Canvas canvas, KeyMap keyMap) {
    super(canvas, keyMap);
  }

  public void onPress(int x, int y) {
    pressPoint.set(x, y);
    lastPoint.set(x, y);

    // A touch acts as raw key code 1. It registers only if some binding matches code 1.
    onKeyPressed(1);
  }

  public void onRelease(int x, int y) {
    releasePoint.set(x, y);
    lastPoint.set(x, y);

    onKeyReleased(1);
  }

  /**
   * Tests the point of the last press or release.
   */
  public boolean isInside(Rect r) {
    return r.contains(lastPoint.x, lastPoint.y);
  }
}
