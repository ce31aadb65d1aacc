/*
 * Turns key events into bit sets for each frame. onKeyPressed and onKeyReleased set bits in the
 * current pressed, released and held masks, and snapshot moves them into the previous masks that
 * all the queries read. Each newly pressed bit also records the times of its last two presses for
 * the repeat check. Each frame the order is events, then snapshot, then queries.
 */
package app.input;

import app.sprite.MathUtil;

import javax.microedition.lcdui.Canvas;

/**
 * Key event state manager.
 *
 * Keeps up to 64 keys as bits of a long, as allocated by a KeyMap.
 * Pressed, released and held bits are collected from key events and
 * copied to the previous state by snapshot(); the queries read that state.
 */

public class KeyState {
  protected long pressed, released, held;

  private long prevPressed, prevReleased, prevHeld;

  private int repeatDelay = 200;
  private long[][] repeatTimes;

  private Canvas canvas;
  private KeyMap keyMap;

  public KeyState(Canvas canvas, KeyMap keyMap) {
    setCanvas(canvas);
    setKeyMap(keyMap);
  }

  private void setCanvas(Canvas canvas) {
    this.canvas = canvas;
  }

  private void setKeyMap(KeyMap keyMap) {
    this.keyMap = keyMap;
    // Sized by the binding count at this moment, so the map's initKeys must already have run.
    this.repeatTimes = new long[2][keyMap.getBindingCount()];
  }

  public void snapshot() {
    prevPressed = pressed;
    prevHeld = held;
    prevReleased = released;

    // held is kept across snapshots, since a key stays down until its release event.
    pressed = 0;
    released = 0;
  }

  public void onKeyPressed(int keyCode) {
    long prev = held;
    int n = keyMap.getBindingCount();

    // Only the first matching binding takes the event; game-action bindings compare the canvas
    // game action of the code rather than the raw code.
    for (int i = 0; i < n; i++) {
      KeyBinding kb = keyMap.getBinding(i);

      int code = keyCode;
      if (kb.useGameAction) {
        code = canvas.getGameAction(keyCode);
      }

      if (kb.keyCode == code) {
        held |= kb.mask;
        break;
      }
    }

    long mask = held ^ prev;
    // Bits that were already held give no delta, so a second press event for a held key sets no
    // pressed bit and marks no repeat.
    long delta = mask & (~prev);

    pressed |= delta;

    if (delta != 0) {
      markRepeat(delta);
    }
  }

  public void onKeyReleased(int keyCode) {
    long prev = held;
    int n = keyMap.getBindingCount();

    for (int i = 0; i < n; i++) {
      KeyBinding kb = keyMap.getBinding(i);

      int code = keyCode;
      if (kb.useGameAction) {
        code = canvas.getGameAction(keyCode);
      }

      if (kb.keyCode == code) {
        held &= ~kb.mask;
        break;
      }
    }

    long mask = held ^ prev;
    long delta = mask & (prev);

    released |= delta;
  }

  public boolean isPressed(long keydef) {
    if ((prevPressed & keydef) != 0) {
      return true;
    }
    return false;
  }

  public boolean isOnlyPressed(long keydef) {
    // True when some bit of keydef was pressed and no bit outside keydef was.
    if (((prevPressed & keydef) != 0) && ((prevPressed & ~keydef) == 0)) {
      return true;
    }
    return false;
  }

  public boolean wasReleased(long keydef) {
    if ((prevReleased & keydef) != 0) {
      return true;
    }
    return false;
  }

  public boolean wasHeld(long keydef) {
    return (prevHeld & keydef) != 0;
  }

  public void reset() {
    pressed = 0;
    held = 0;
    released = 0;

    prevPressed = 0;
    prevHeld = 0;
    prevReleased = 0;
  }

  public void clearKeys(long mask) {
    pressed &= ~mask;
    held &= ~mask;
    released &= ~mask;
    
    prevPressed &= ~mask;
    prevHeld &= ~mask;
    prevReleased &= ~mask;
  }

  public boolean anyPressed() {
    return (prevPressed != 0);
  }

  public boolean isActive(long mask) {
    return isPressed(mask) || wasHeld(mask);
  }

  public boolean wasRepeated(long mask) {
    if (isPressed(mask)) {
      int n = repeatTimes[0].length;

      for (int i = 0; i < n; i++) {
        long bit = 1L << i;

        if ((mask & bit) != 0) {
          if (canRepeat(bit)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  private boolean canRepeat(long mask) {
    if (isPressed(mask)) {
      int i = MathUtil.bitIndex(mask);
      long then = repeatTimes[0][i];
      long now = repeatTimes[1][i];

      // A bit repeats when its last two presses were at most repeatDelay ms apart; a first press
      // compares against 0 and fails. Presses at 1000 and 1150 give 150, which passes.
      if (now - then <= repeatDelay) {
        return true;
      }
    }

    return false;
  }

  private void markRepeat(long mask) {
    int i = MathUtil.bitIndex(mask);

    // The older time moves into row 0 before row 1 takes the current time.
    repeatTimes[0][i] = repeatTimes[1][i];
    repeatTimes[1][i] = System.currentTimeMillis();
  }
}
