package app.input;

import javax.microedition.lcdui.Canvas;

/**
 * Container for all known key codes and bitmasks for a particular KeyState.
 *
*/

public final class CanvasKeyMap extends KeyMap {
  public static long firstKey;

  public CanvasKeyMap(Canvas canvas) {
    // Binds the raw key code Canvas.UP, not the UP game action.
    firstKey = allocKey(Canvas.UP);
  }
}
