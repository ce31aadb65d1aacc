/*
 * Measures a block of lines with the wrapper's font, spacing, line gap and tag registry.
 * measureLine scans one line, and setLines stores each line's width, height and glyph count along
 * with the widest line, the total glyph count and the block height. TextRenderer walks the lines
 * by the same rules and relies on these numbers, so the two must change together.
 */
package app.text;

import app.sprite.Point2;
import app.sprite.Rect;

import javax.microedition.lcdui.Font;

/**
 * Measure lines of text for print out.
 *
 * Computes the width, height and glyph count of each line, taking
 * embedded tags into account, and the size of the whole block.
 */

public class TextLayout {
  private TextWrapper context;

  private String[]  lines;
  private int[]     lineWidths, lineHeights, glyphCounts;
  private int       maxWidth, totalHeight;
  private int       totalGlyphs;
  private int       lineCount;


  public TextLayout(TextWrapper context) {
    this.context = context;
  }

  public void setLines(String[] list) {
    this.lineCount = list.length;
    this.lines = list;
    lineWidths = new int[lineCount];
    lineHeights = new int[lineCount];
    glyphCounts = new int[lineCount];
    
    maxWidth = 0;
    totalHeight = 0;
    totalGlyphs = 0;
    TagRegistry markup = context.getMarkup();
    Font font = context.getFont();
    int kerning = context.getSpacing();
    
    for (int i = 0; i < lineCount; i++) {
      int[] m = TextLayout.measureLine(lines[i], font, kerning, markup);
      int w = m[0];
      int h = m[1];
      int g = m[2];

      lineWidths[i] = w;
      lineHeights[i] = h;
      glyphCounts[i] = g;
      
      if (w > maxWidth) {
        maxWidth = w;
      }
      
      totalHeight += h;
      totalGlyphs += g;
    }
    
    // The line gap comes from getLineGap() of the wrapper and is added between lines only. For
    // example, 3 lines of height 12 with a gap of 2 give 40. An empty list gives minus one gap.
    int lineGap = context.getLineGap();
    totalHeight += (lineCount - 1) * lineGap;
  }

  public static int[] measureLine(String src, Font font, int kerning, TagRegistry markup) {
    int x = 0;
    int lineHeight = font.getHeight();
    int lineGlyphs = 0;

    int nc = src.length();

    for (int j = 0; j < nc; j++) {
      char c = src.charAt(j);

      Tag tag = null;

      if (markup != null) {
        // A backslash is a tag only when a registered key follows it; otherwise it is measured as
        // an ordinary character.
        if (c == '\\') {
          tag = markup.findTag(src, j + 1);
        }
      }

      int w = 0;
      int offs = 0;

      if (tag != null) {
        int h = lineHeight;

        // Only image, animation and label tags take width and count as glyphs; any other kind adds
        // no width but still gets kerning below.
        switch (tag.getKind()) {
          case 3 : { // image
            ImageTag it = (ImageTag) tag;
            
            w = it.getWidth();
            h = it.getHeight();
            ++lineGlyphs;
            break;
          }
          case 4 : { // animation
            FrameTag ft = (FrameTag) tag;
            
            Rect r = ft.getBounds();
            w = r.width;
            h = r.height;

            ++lineGlyphs;
            break;
          }
          case 5 : { // label
            LabelTag lt = (LabelTag) tag;
            
            w = lt.getWidth();
            ++lineGlyphs;
            break;
          }
        }
        
        // Images and animation frames taller than the font raise the line height; labels keep it.
        if (h > lineHeight) {
          lineHeight = h;
        }

        offs = tag.getLength();
      }
      else {
        w = font.charWidth(c);
        ++lineGlyphs;
      }

      // Skips getLength() characters after the backslash, on top of the loop's own increment.
      j += offs;
      x += w + kerning;
    }

    // Removes the kerning added after the last item: widths 5 and 6 with kerning 1 give 5+1+6+1-1
    // = 12. An empty line gives minus the kerning.
    x -= kerning;
    
    return new int[] { x, lineHeight, lineGlyphs };
  }

  public Point2 getSize() {
    return new Point2(maxWidth, totalHeight);
  }

  public int getLineHeight(int line) {
    return lineHeights[line];
  }

  public int getTotalHeight() {
    return totalHeight;
  }

  public int getLineWidth(int line) {
    return lineWidths[line];
  }

  public String getLine(int line) {
    return lines[line];
  }

  public int getLineCount() {
    return lineCount;
  }

  public int getTotalGlyphs() {
    return totalGlyphs;
  }

  public TextWrapper getContext() {
    return context;
  }
}
