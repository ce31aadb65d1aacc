package app.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: a stack of saved clips, text with outline or shadow in a shared style,
 * image regions, screen fills and alpha fills.
 */
public final class GraphicsUtil {

    public static int defaultFontSize = Font.SIZE_MEDIUM;
    public static Font font;
    public static int fontHeight;
    /**
     * Height of one text line; the same as fontHeight.
     */
    public static int lineHeight;

    /**
     * Style of drawText(g, s, x, y, anchor): 0 plain, 1 outline, 2 shadow.
     */
    private static int textStyle;
    private static int textColor = 0xFFFFFF;
    private static int outlineColor;
    /**
     * ARGB colour of drawBorder.
     */
    private static int blendColor = 0xFF000000;

    /**
     * Each entry holds a clip (x, y, width, height) and the colour at the time it was saved.
     */
    private static Vector clips = new Vector();

    static {
        setFontSize(defaultFontSize);
    }

    private GraphicsUtil() {
    }

    // Clips

    public static void saveClip(Graphics g) {
        clips.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g.getColor() });
    }

    /**
     * Restores the clip of the matching saveClip.
     */
    public static void restoreClip(Graphics g) {
        restore(g);
    }

    private static int[] restore(Graphics g) {
        int[] c = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        g.setClip(c[0], c[1], c[2], c[3]);
        return c;
    }

    /**
     * Restores the clip and the colour of the matching saveClip.
     */
    public static void restoreState(Graphics g) {
        g.setColor(restore(g)[4]);
    }

    /**
     * Saves the clip, then opens it to the whole screen.
     */
    public static void clearClip(Graphics g) {
        saveClip(g);
        g.setClip(0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void setClip(Graphics g, Rect r) {
        g.setClip(r.x, r.y, r.width, r.height);
    }

    /**
     * Narrows the current clip to r.
     */
    public static void clipToRect(Graphics g, Rect r) {
        g.clipRect(r.x, r.y, r.width, r.height);
    }

    // Text

    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
        lineHeight = fontHeight;
    }

    public static Font getFont() {
        return font;
    }

    public static Font getDefaultFont() {
        return Font.getDefaultFont();
    }

    public static void setTextStyle(int style) {
        textStyle = style;
    }

    public static void setTextColor(int color) {
        textColor = color;
    }

    public static void setOutlineColor(int color) {
        outlineColor = color;
    }

    public static void setBlendColor(int argb) {
        blendColor = argb;
    }

    /**
     * Draws in the current text style and colours.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        switch (textStyle) {
            case 1: drawOutlinedString(g, s, x, y, textColor, outlineColor, anchor); break;
            case 2: drawShadowString(g, s, x, y, textColor, outlineColor, anchor); break;
            default: g.setColor(textColor); g.drawString(s, x, y, anchor); break;
        }
    }

    /**
     * Text in color with a one-pixel outline in outline on all four sides.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setFont(font);
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text in color over a copy in shadow one pixel down and right.
     */
    public static void drawShadowString(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
        g.setFont(font);
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * One character in g's font, outlined like drawOutlinedString.
     */
    public static void drawCharOutline(Graphics g, char c, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawChar(c, x - 1, y, anchor);
        g.drawChar(c, x + 1, y, anchor);
        g.drawChar(c, x, y - 1, anchor);
        g.drawChar(c, x, y + 1, anchor);
        g.setColor(color);
        g.drawChar(c, x, y, anchor);
    }

    public static void drawCharShadow(Graphics g, char c, int x, int y, int color, int shadow, int anchor) {
        g.setColor(shadow);
        g.drawChar(c, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawChar(c, x, y, anchor);
    }

    // Images

    /**
     * Graphics.drawRegion with its argument order.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * The whole image under a Sprite transform, e.g. 2 for a mirror.
     */
    public static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
        drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // Fills

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight);
    }

    public static void clearScreen(Graphics g) {
        fillScreen(g, 0);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * A w by h box centred on (x, y).
     */
    public static void drawMarker(Graphics g, int x, int y, int w, int h, int color) {
        fillBox(g, x - (w >> 1), y - (h >> 1), w, h, color);
    }

    /**
     * Fills with an ARGB colour, blending by its alpha.
     */
    public static void fillRectColor(Graphics g, int x, int y, int w, int h, int argb) {
        // Kept inside the clip: MicroEmulator's drawRGB throws for pixels off its image.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        GameUtils.fillInts(row, argb);
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    /**
     * A one-pixel frame in the blend colour.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        fillRectColor(g, x, y, w, 1, blendColor);
        fillRectColor(g, x, y + h - 1, w, 1, blendColor);
        fillRectColor(g, x, y + 1, 1, h - 2, blendColor);
        fillRectColor(g, x + w - 1, y + 1, 1, h - 2, blendColor);
    }

    /**
     * Fills the quadrilateral with corners a, b, c, d in order around its edge.
     */
    public static void fillQuad(Graphics g, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, int color) {
        g.setColor(color);
        g.fillTriangle(ax, ay, bx, by, cx, cy);
        g.fillTriangle(ax, ay, cx, cy, dx, dy);
    }
}
