/*
 * Gives each key binding one bit of a long and stores the bindings in allocation order, so
 * KeyState can match events against them. initKeys fills the shared static masks through a fixed
 * order of hooks that subclasses override, and builds the combined masks from whatever the earlier
 * hooks set.
 */
package app.input;

import javax.microedition.lcdui.Canvas;

/**
 * Container for all known key codes and bitmasks for a particular KeyState.
 *
*/

public abstract class KeyMap {
  public static long digit0, digit1, digit2, digit3, digit4,
                     digit5, digit6, digit7, digit8, digit9;
  public static long starKey, hashKey;
  public static long gameUp, gameDown, gameLeft, gameRight, gameFire;

  public static long gameA, gameB, gameC;
  public static long upKeys, downKeys, leftKeys, rightKeys, fireKeys;
  public static long gameBCKeys;

  /**
   * Holds at most 64 bindings, one per bit; a 65th allocation throws
   * ArrayIndexOutOfBoundsException.
   */
  private KeyBinding[] bindings = new KeyBinding[64];
  private int bindingCount = 0;


  public KeyMap() {
  }

  long allocKey(int vkey) {
    return allocBinding(vkey, false);
  }

  long allocGameAction(int gkey) {
    return allocBinding(gkey, true);
  }

  private long allocBinding(int vkey, boolean isGameAction) {
    // The bit index is the count so far, so masks follow call order: the first binding gets 1 and
    // the third gets 4.
    long mask = 1L << bindingCount;

    KeyBinding kb = new KeyBinding();
    kb.keyCode = vkey;
    kb.mask = mask;
    kb.useGameAction = isGameAction;

    bindings[bindingCount] = kb;
    ++bindingCount;

    return mask;
  }

  int getBindingCount() {
    return bindingCount;
  }

  KeyBinding getBinding(int i) {
    return bindings[i];
  }

  public void initKeys() {
    initKeyCodes();
    initGameActions();
    initExtraKeys();
    initCombinedKeys();
    initAliases();
  }

  protected void initKeyCodes() {
  }

  protected void initGameActions() {
    gameUp = allocGameAction(Canvas.UP);
    gameDown = allocGameAction(Canvas.DOWN);
    gameLeft = allocGameAction(Canvas.LEFT);
    gameRight = allocGameAction(Canvas.RIGHT);
    gameFire = allocGameAction(Canvas.FIRE);
  }

  protected void initExtraKeys() {
  }

  /**
   * Runs after the digit, game-action and extra hooks so their masks are set; any mask no hook
   * allocated is still 0 and adds nothing.
   */
  protected void initCombinedKeys() {
    upKeys = digit2 | gameUp;
    downKeys = digit8 | gameDown;
    leftKeys = digit4 | gameLeft;
    rightKeys = digit6 | gameRight;
    fireKeys = digit5 | gameFire | gameA;

    gameBCKeys = gameB | gameC;
  }

  protected void initAliases() {
  }
}
