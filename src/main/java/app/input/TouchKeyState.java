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

  /**
   * Follows the pointer while it is down; movePoint keeps where it went.
   */
  public void onDrag(int x, int y) {
    movePoint.set(x, y);
    lastPoint.set(x, y);
  }

  /**
   * True while a key of keydef is held and the pointer has left the point where it went down.
   */
  public boolean isDragged(long keydef) {
    return wasHeld(keydef) && (lastPoint.x != pressPoint.x || lastPoint.y != pressPoint.y);
  }
}
