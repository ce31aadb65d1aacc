/*
 * Tests wrapping and drawing of tagged text: markup() builds a registry with a red colour tag and
 * a 30-pixel label tag, TextWrapper turns a string into a layout, and TextRenderer draws that
 * layout into a 120x40 image cleared to white. The red helper then locates pure red pixels to
 * check where tagged text landed and what colour untagged text kept. The last two tests check that
 * an item or line too big for its line or column gets one to itself; their timeouts fail the test
 * if wrapping never ends.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text wrapped by TextWrapper and drawn by TextRenderer, with colour and label tags.
 */
public class TextTest {

    private static final int RED = 0xFF0000;

    private static Font font;

    /** "\L" is a 30-pixel label showing labels[0]; "\r" turns the text red. */
    private static TagRegistry markup() {
        TagRegistry markup = new TagRegistry();
        markup.labels = new String[] { "WW" };
        Tag label = new LabelKey();
        markup.registerTags(new Tag[] { label, TagRegistry.newColorTag("r", RED, (byte) 0) });
        return markup;
    }

    private static class LabelKey extends Tag implements LabelTag {
        LabelKey() {
            super("L");
        }

        public byte getKind() {
            return 5;
        }

        public int getIndex() {
            return 0;
        }

        public int getWidth() {
            return 30;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.setUp();
        font = Font.getDefaultFont();
    }

    /** Red pixels of the first text row: {leftmost x, count left of x0}. */
    private static int[] red(Image img, int x0) {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        // The leftmost x starts at the image width, so any red pixel lowers it.
        int[] r = { img.getWidth(), 0 };
        for (int i = 0; i < rgb.length; i++) {
            // getRGB returns ARGB, so alpha is masked off; only exact red counts, not blended edge
            // pixels.
            if ((rgb[i] & 0xFFFFFF) == RED) {
                // Row-major index to column: with width 120, i = 245 gives x = 5.
                int x = i % img.getWidth();
                r[0] = Math.min(r[0], x);
                r[1] += x < x0 ? 1 : 0;
            }
        }
        return r;
    }

    private static Image draw(TextRenderer tr, int times) {
        Image img = Image.createImage(120, 40);
        for (int i = 0; i < times; i++) {
            // Each pass repaints white first, so the image holds only the last frame's drawing.
            Graphics g = img.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 120, 40);
            tr.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        return img;
    }

    @Test
    public void tagsKeepTheirPlaceAndTheTextBeforeThemItsColour() {
        TextWrapper wrapper = new TextWrapper(markup(), font, 0, 2);
        TextRenderer tr = new TextRenderer();
        // The backslashes reach the wrapper, so "\r" and "\L" are parsed as tags; width 200 keeps
        // everything on one line.
        tr.setLayout(wrapper.wrap("MM\\r\\L", 200));
        tr.revealAll();
        // The red label is drawn after "MM", not over it.
        assertTrue(red(draw(tr, 1), 0)[0] >= font.stringWidth("MM"));
        tr.setLayout(wrapper.wrap("MM\\rMM", 200));
        // Drawn over several frames, "MM" before the tag stays in the base colour.
        assertEquals(0, red(draw(tr, 10), font.stringWidth("MM"))[1]);
        // After drawing, the renderer's colour is the one the tag set.
        assertEquals(RED, tr.getColor());
    }

    @Test(timeout = 5000)
    public void anItemWiderThanTheLineTakesALineOfItsOwn() {
        // A 1-pixel line fits no glyph, yet each "M" still gets a line.
        assertArrayEquals(new String[] { "M", "M" }, TextWrapper.wrapPlain("MM", 1, font, 0));
        // The 30-pixel label cannot fit a 10-pixel line, so it sits alone before "M".
        assertArrayEquals(new String[] { "\\L", "M" }, TextWrapper.wrapMarkup("\\LM", 10, font, 0, markup()));
    }

    @Test(timeout = 5000)
    public void aLineTallerThanTheColumnTakesAColumnOfItsOwn() {
        TextWrapper wrapper = new TextWrapper(null, font, 0, 2);
        // With a null registry nothing is a tag; a column 1 pixel high fits neither line, so each
        // gets its own column.
        TextLayout[] columns = wrapper.splitColumns(wrapper.wrap("a\nb", 100), 1);
        assertEquals(2, columns.length);
        assertEquals("b", columns[1].getLine(0));
    }
}
