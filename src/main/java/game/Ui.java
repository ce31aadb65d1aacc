/*
 * Holds the shared text and panel state for menu and dialog screens, plus static drawing helpers.
 * init registers sprite frame tags and color tags in one TagRegistry, builds the TextWrapper, and
 * creates the cursor and renderers, so it has to run before any text or paint method. Text set
 * through setTextAndShow or setTextLayout is wrapped into bodyLayout and handed to listPanel.
 * update and scrollTo then move listPanel from the held keys, and paintList or paintText draw
 * textPanel clipped to a rectangle. tick and isBlinkOn give a blink state, and the fill helpers
 * use alpha on touch displays and solid or striped fills elsewhere.
 */
package game;

import app.sprite.ColorUtil;
import app.sprite.DisplayMode;
import app.sprite.GameCanvas;
import app.sprite.GraphicsUtil;
import app.sprite.Point2;
import app.sprite.Rect;
import app.sprite.Sprite;
import app.input.KeyMap;
import app.text.Cursor;
import app.text.Paginator;
import app.text.Tag;
import app.text.TagRegistry;
import app.text.TextLayout;
import app.text.TextRenderer;
import app.text.TextWrapper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Ui {
    private static Ui instance;
    public Cursor listPanel;
    public TextRenderer textPanel;
    public TextRenderer msgPanel;
    public static TagRegistry uiContext;
    public static TextWrapper textWrapper;
    public static TextLayout bodyLayout;
    public static TextLayout titleLayout;
    /**
     * Blink counter that tick advances.
     */
    private byte frame;

    private Ui() {
    }

    public static Ui getInstance() {
        if (instance == null) {
            instance = new Ui();
        }
        return instance;
    }

    /**
     * listPanel, textPanel, msgPanel and textWrapper stay null until this runs.
     */
    public void init() {
        String[] names = {"p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "pt0", "pt1", "pt2", "pt3", "pt4", "pt5", "pt6", "pt7", "pt8", "pt9", "ps0", "ps1"};
        Sprite[] sprites = new Sprite[names.length];
        Tag[] frameTags = new Tag[names.length];
        // Pairs each name by position with sprite i + 1 from ImageCache and the bounds of that
        // sprite's first frame. The sprites array is sized from names, so the two always line up.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = ImageCache.getSprite((byte) 12, i + 1);
            sprites[i].setCurrentIndex(0);
            Rect rect = sprites[i].frameSet.getSpriteBounds(0);
            frameTags[i] = TagRegistry.newFrameTag(names[i], i, rect);
        }
        // Names and colors are paired by index, so each new name needs a matching color.
        Tag[] colorTags = buildColorTags(new String[]{"y1", "y2", "y3", "y4", "y5", "b1", "b2", "b3", "b4", "b5"}, new int[]{1300568, 1297112, 14201875, 16721941, 16729109, 2500134, 17171, 5111808, 3154194, 12867}, (byte) 0);
        listPanel = new Cursor();
        textPanel = new TextRenderer();
        msgPanel = new TextRenderer();
        // Only msgPanel gets these character gaps. textPanel keeps its own spacing.
        byte[] gaps = {-1, -2};
        msgPanel.setCharGaps(gaps);
        Font font = GraphicsUtil.getFont();
        uiContext = new TagRegistry();
        uiContext.animations = sprites;
        uiContext.registerTags(colorTags);
        uiContext.registerTags(frameTags);
        textWrapper = new TextWrapper(uiContext, font, 0, 2);
        bodyLayout = new TextLayout(textWrapper);
        titleLayout = new TextLayout(textWrapper);
        // Runs last because textPanel must exist first.
        setTextColors(1300568, 3750201, (byte) 0);
    }

    /**
     * colors must have at least as many entries as names. Otherwise the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Tag[] buildColorTags(String[] names, int[] colors, byte mode) {
        int length = names.length;
        Tag[] tags = new Tag[length];
        for (int i = 0; i < length; i++) {
            tags[i] = TagRegistry.newColorTag(names[i], colors[i], mode);
        }
        return tags;
    }

    /**
     * Adds "\n" after every line, the last one included: {"a", "b"} gives "a\nb\n". The buffer's
     * starting size is only its initial capacity.
     */
    public static String joinLines(String[] lines) {
        int length = lines.length;
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            buffer.append(new StringBuffer().append(lines[i]).append("\n").toString());
        }
        return buffer.toString();
    }

    public void setTextColors(int textColor, int effectColor, byte effectMode) {
        textPanel.setColor(textColor);
        textPanel.setEffectColor(effectColor);
        textPanel.setEffectMode(effectMode);
    }

    /**
     * When listPanel reports that its content ends above, placeBelow runs before the shift is
     * applied.
     */
    public void moveCursor(int delta) {
        if (listPanel.endsAbove()) {
            listPanel.placeBelow();
        }
        listPanel.shift(delta);
    }

    /**
     * Holding down adds -2 and holding up adds 4, with down taking precedence. A delta of 0 with
     * down held becomes -2.
     */
    public void scrollTo(int delta) {
        int downStep = -2;
        int upStep = 4;
        if (GameCanvas.keys.isActive(KeyMap.downKeys)) {
            delta += downStep;
        } else if (GameCanvas.keys.isActive(KeyMap.upKeys)) {
            delta += upStep;
        }
        moveCursor(delta);
    }

    /**
     * Keys only count when the text is taller than the view. While down is held, up is ignored
     * even if canScrollForward is false. moveCursor runs on every call, even when delta stays 0.
     */
    public void update() {
        int delta = 0;
        int downStep = -4;
        int upStep = 4;
        if (hasMoreBelow()) {
            if (GameCanvas.keys.isActive(KeyMap.downKeys)) {
                if (canScrollForward()) {
                    delta += downStep;
                }
            } else if (GameCanvas.keys.isActive(KeyMap.upKeys) && canScrollBack()) {
                delta += upStep;
            }
        }
        moveCursor(delta);
    }

    public boolean canScrollBack() {
        return listPanel.startsAbove();
    }

    public boolean canScrollForward() {
        return listPanel.endsBelow();
    }

    public boolean hasMoreBelow() {
        // True when the layout's total height exceeds the view height that setTextAndShow or
        // setTextLayout stored.
        return listPanel.getBounds().getHeight() < listPanel.getLine().getTotalHeight();
    }

    /**
     * The draw y is the cursor position offset by rect.y. The renderer is reset with revealAll
     * only when the layout changes, so repeated paints keep their reveal state. Anchor 17 is
     * Graphics.TOP | Graphics.HCENTER.
     */
    public void paintList(Graphics graphics, Rect rect) {
        int centerX = rect.getCenterX();
        int y = listPanel.getPosition() + rect.y;
        TextLayout layout = listPanel.getLine();
        if (textPanel.getLayout() != layout) {
            textPanel.setLayout(layout);
            textPanel.revealAll();
        }
        GraphicsUtil.saveClip(graphics);
        GraphicsUtil.setClip(graphics, rect);
        textPanel.draw(graphics, centerX, y, 17);
        GraphicsUtil.restoreClip(graphics);
    }

    /**
     * Draws from rect.y without the cursor position, and does not call revealAll when the layout
     * changes.
     */
    public void paintText(Graphics graphics, Rect rect) {
        TextLayout layout = listPanel.getLine();
        if (this.textPanel.getLayout() != layout) {
            this.textPanel.setLayout(layout);
        }
        int centerX = rect.getCenterX();
        int y = rect.y;
        GraphicsUtil.saveClip(graphics);
        GraphicsUtil.setClip(graphics, rect);
        this.textPanel.draw(graphics, centerX, y, 17);
        GraphicsUtil.restoreClip(graphics);
    }

    /**
     * Keeps an x-wide margin on each side and reserves getRowHeight at the bottom. On a 240x320
     * screen, x 10 and y 30 give width 220 and height 270.
     */
    public static Rect createLayout(int x, int y) {
        Rect rect = new Rect();
        rect.x = x;
        rect.width = DisplayMode.screenWidth - rect.x * 2;
        rect.y = y;
        rect.height = DisplayMode.screenHeight - rect.y - getRowHeight();
        return rect;
    }

    public static int getRowHeight() {
        return 20;
    }

    public static void drawBackground(Graphics graphics, int color, int percent) {
        drawFilled(graphics, 0, 0, DisplayMode.screenWidth, DisplayMode.screenHeight, color, percent, true);
    }

    public static void drawRect(Graphics graphics, Rect rect, int color, int percent, boolean filled) {
        drawFilled(graphics, rect.x, rect.y, rect.width, rect.height, color, percent, filled);
    }

    /**
     * On touch displays, percent becomes alpha and filled is ignored. Otherwise filled draws a
     * solid rectangle, and unfilled draws rows 0, 2, 4 and so on, so h 5 draws at y, y + 2 and y +
     * 4.
     */
    public static void drawFilled(Graphics graphics, int x, int y, int w, int h, int color, int percent, boolean filled) {
        if (DisplayMode.touchEnabled) {
            GraphicsUtil.fillRectColor(graphics, x, y, w, h, ColorUtil.withAlpha(ColorUtil.percentToAlpha(percent), color));
        } else {
            graphics.setColor(color);
            if (filled) {
                graphics.fillRect(x, y, w, h);
            } else {
                // Without alpha support, draw every other line as a see-through fill
                int startX = x;
                int endX = startX + w - 1;
                for (int py = 0; py < h; py += 2) {
                    graphics.drawLine(startX, y + py, endX, y + py);
                }
            }
        }
    }

    public void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        int lightColor = 14145461;
        int darkColor = 5658184;
        drawFilled(graphics, x, y, w, h, 0, 60, true);
        int left = x;
        int right = x + w - 1;
        int top = y;
        int bottom = y + h - 1;
        int innerTop = top + 2;
        int innerBottom = bottom - 2;
        graphics.setColor(14145461);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, bottom, right, bottom);
        graphics.setColor(5658184);
        graphics.drawLine(left, innerTop, right, innerTop);
        graphics.drawLine(left, innerBottom, right, innerBottom);
    }

    /**
     * Centers titleLayout vertically: with h 70 and text height 20, textY is y + 25. It overwrites
     * the colors set by setTextColors.
     */
    public void drawTitle(Graphics graphics, int x, int y, int w, int h) {
        Point2 size = titleLayout.getSize();
        int centerX = x + w / 2;
        int textY = y + (h - size.y) / 2;
        textPanel.setColor(1300568);
        textPanel.setEffectColor(3750201);
        textPanel.setEffectMode((byte) 0);
        if (textPanel.getLayout() != titleLayout) {
            textPanel.setLayout(titleLayout);
            textPanel.revealAll();
        }
        textPanel.draw(graphics, centerX, textY, 17);
    }

    /**
     * The frame is drawn first so the title text lands on top of its fill.
     */
    public void drawAll(Graphics graphics) {
        Rect rect = buildLayout();
        drawFrame(graphics, rect.x, rect.y, rect.width, rect.height);
        drawTitle(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * A full-width band 70 pixels high, placed by getCenteredY.
     */
    public Rect buildLayout() {
        int y = getCenteredY(70);
        return new Rect(0, y, DisplayMode.screenWidth, 70);
    }

    /**
     * Wraps to 16 pixels less than the screen width. The new layout differs from the renderer's,
     * so the next drawTitle switches to it and reveals it.
     */
    public void setTitle(String title) {
        titleLayout = textWrapper.wrap(title, getTitleWrapWidth());
    }

    public static int getTitleWrapWidth() {
        return DisplayMode.screenWidth - 16;
    }

    /**
     * Centers in the screen height minus 23 pixels. Screen height 320 with h 70 gives (320 - 23 -
     * 70) / 2 = 113 by integer division.
     */
    public int getCenteredY(int h) {
        return (DisplayMode.screenHeight - 23 - 0 - h) / 2;
    }

    public void tick() {
        // Cycles 0 to 9, so isBlinkOn is false on one tick in every ten.
        frame++;
        if (frame >= 10) {
            frame = 0;
        }
    }

    public boolean isBlinkOn() {
        boolean active = false;
        if (frame > 0) {
            active = true;
        }
        return active;
    }

    public void showText(String[] lines, Rect rect) {
        setTextAndShow(joinLines(lines), rect);
    }

    /**
     * Normalizes newlines through Paginator before wrapping. The view bounds keep the rectangle's
     * size but start at 0,0, because paintList adds rect.y when drawing. The text is then centered
     * with alignCenter.
     */
    public void setTextAndShow(String text, Rect rect) {
        String normalized = Paginator.normalizeNewlines(text);
        bodyLayout = textWrapper.wrap(normalized, rect.width);
        listPanel.setLine(bodyLayout);
        Rect bounds = new Rect();
        bounds.copyFrom(rect);
        bounds.x = 0;
        bounds.y = 0;
        listPanel.setBounds(bounds);
        listPanel.alignCenter();
    }

    public void setItemsLayout(String[] lines, Rect rect) {
        setTextLayout(joinLines(lines), rect);
    }

    /**
     * Unlike setTextAndShow, this does not normalize newlines first.
     */
    public void setTextLayout(String text, Rect rect) {
        bodyLayout = textWrapper.wrap(text, rect.width);
        listPanel.setLine(bodyLayout);
        Rect bounds = new Rect();
        bounds.copyFrom(rect);
        bounds.x = 0;
        bounds.y = 0;
        listPanel.setBounds(bounds);
        // Text taller than the view starts at the top. Shorter text uses alignMiddle.
        if (hasMoreBelow()) {
            listPanel.alignTop();
        } else {
            listPanel.alignMiddle();
        }
    }
}
