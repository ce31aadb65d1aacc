package game.widget;

import app.sprite.DisplayMode;
import app.sprite.GraphicsUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text that slides across the screen as its ScrollState runs. It is drawn in the
 * text style, colours and outline that GraphicsUtil holds at the time of the call.
 */
public class ScrollText {
    private ScrollState state;
    private String text;
    private int width;

    public ScrollText(ScrollState state) {
        this.state = state;
    }

    public void setText(String text, Font font) {
        this.text = text;
        width = font.stringWidth(text);
    }

    /**
     * The slide distance is half the screen plus half the text, so the text starts and ends just
     * outside the screen when x is the screen centre.
     */
    public void draw(Graphics g, int x, int y, int anchor) {
        int distance = (DisplayMode.screenWidth + width) / 2;
        GraphicsUtil.drawText(g, text, x + state.getOffset(distance), y, anchor);
    }
}
