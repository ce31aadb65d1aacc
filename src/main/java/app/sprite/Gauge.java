package app.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A precomputed colour gradient with one entry per line, drawn as a band of lines: rows for the
 * horizontal draws, columns for the vertical ones. Flipped draws take the entries in reverse.
 */
public class Gauge {

    private int[] colors;
    private boolean smooth;
    private int firstColor;
    private int lastColor;

    /**
     * An unsmoothed gauge changes colour in four steps instead of every entry.
     */
    public Gauge(int length, boolean smooth) {
        colors = new int[length];
        this.smooth = smooth;
    }

    /**
     * Spreads the gradient over the whole length.
     */
    public void setColors(int from, int to) {
        firstColor = from;
        lastColor = to;
        setRange(0, colors.length - 1);
    }

    /**
     * Runs the setColors gradient from entry start to entry end; entries outside keep the colour
     * of the nearer end.
     */
    public void setRange(int start, int end) {
        int low = Math.min(start, end);
        int high = Math.max(start, end);
        for (int i = 0; i < colors.length; i++) {
            int p = i < low ? low : (i > high ? high : i);
            colors[i] = blend(firstColor, lastColor, p - start, end - start);
        }
    }

    /**
     * Overwrites entries start..end with a gradient from c0 to c1.
     */
    public void addGradient(int start, int end, int c0, int c1) {
        for (int i = start; i <= end; i++) {
            colors[i] = blend(c0, c1, i - start, end - start);
        }
    }

    private int blend(int c0, int c1, int step, int steps) {
        if (steps == 0) {
            return c0;
        }
        if (!smooth) {
            step = step * 4 / steps * steps / 4;
        }
        int r = ColorUtil.red(c0) + (ColorUtil.red(c1) - ColorUtil.red(c0)) * step / steps;
        int g = ColorUtil.green(c0) + (ColorUtil.green(c1) - ColorUtil.green(c0)) * step / steps;
        int b = ColorUtil.blue(c0) + (ColorUtil.blue(c1) - ColorUtil.blue(c0)) * step / steps;
        return (r << 16) | (g << 8) | b;
    }

    public int getSize() {
        return colors.length;
    }

    /**
     * One row per entry, each len pixels wide, from y downward.
     */
    public void drawHorizontal(Graphics g, int x, int y, int len, boolean flip) {
        int n = colors.length;
        for (int i = 0; i < n; i++) {
            g.setColor(colors[flip ? n - 1 - i : i]);
            g.drawLine(x, y + i, x + len - 1, y + i);
        }
    }

    /**
     * One column per entry, each len pixels tall, from x rightward.
     */
    public void drawVertical(Graphics g, int x, int y, int len, boolean flip) {
        draw(g, x, y, colors.length, len, 0, flip);
    }

    /**
     * count columns of entries first.. onward, each height pixels tall.
     */
    public void draw(Graphics g, int x, int y, int count, int height, int first, boolean flip) {
        for (int i = 0; i < count; i++) {
            g.setColor(colors[first + (flip ? count - 1 - i : i)]);
            g.drawLine(x + i, y, x + i, y + height - 1);
        }
    }
}
