/*
 * Binds the twelve keypad keys first, digit0 at bit 0 through hash at bit 11 on a fresh map. After
 * the five game actions it binds the three raw codes given at construction as gameA, gameB and
 * gameC, for 20 bindings in all.
 */
package app.input;

import javax.microedition.lcdui.Canvas;

/**
 * Container for all known key codes and bitmasks for a particular KeyState.
 *
*/

public class PhoneKeyMap extends KeyMap {
  private int gameACode, gameBCode, gameCCode;


  public PhoneKeyMap(int gameACode, int gameBCode, int gameCCode) {
    this.gameACode = gameACode;
    this.gameBCode = gameBCode;
    this.gameCCode = gameCCode;
  }

  protected void initKeyCodes() {
    digit0 = allocKey(Canvas.KEY_NUM0);
    digit1 = allocKey(Canvas.KEY_NUM1);
    digit2 = allocKey(Canvas.KEY_NUM2);
    digit3 = allocKey(Canvas.KEY_NUM3);
    digit4 = allocKey(Canvas.KEY_NUM4);
    digit5 = allocKey(Canvas.KEY_NUM5);
    digit6 = allocKey(Canvas.KEY_NUM6);
    digit7 = allocKey(Canvas.KEY_NUM7);
    digit8 = allocKey(Canvas.KEY_NUM8);
    digit9 = allocKey(Canvas.KEY_NUM9);
    starKey = allocKey(Canvas.KEY_STAR);
    hashKey = allocKey(Canvas.KEY_POUND);
  }

  protected void initExtraKeys() {
    gameA = allocKey(gameACode);
    gameB = allocKey(gameBCode);
    gameC = allocKey(gameCCode);
  }
}
