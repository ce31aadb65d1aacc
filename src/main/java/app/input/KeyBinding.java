package app.input;

/**
 * A single key binding: key code, its bitmask and whether the code
 * is compared against the canvas game action.
 *
*/

class KeyBinding {
  public int keyCode;
  public long mask;

  /**
   * When set, keyCode is a Canvas game action and is compared with getGameAction of the event
   * code.
   */
  public boolean useGameAction;
}
