/*
 * Draws a measured layout as a typewriter reveal. Each draw call moves a cursor one glyph on and
 * draws every glyph up to it, with the cursor glyph in its own colour and the few glyphs before it
 * lifted by the charGaps offsets. Colour and effect tags change how the following characters are
 * drawn, while image, animation and label tags draw items from the registry. Lines are walked with
 * the same width and glyph rules as TextLayout.
 */
package app.text;

import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.Rect;
import app.sprite.Sprite;
import app.sprite.TileSet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Render a TextLayout.
 *
 * Each draw call reveals one more glyph until the whole text is shown;
 * the glyphs just before the cursor are offset by the character gaps.
 */

public class TextRenderer {
  private int       textColor;
  private int       startColor;
  private int       effectColor;
  private int       effectMode = 0;
  private int       cursorColor;

  private int       cursorIndex;
  private int       glyphCount;

  private boolean   finished;

  private byte[]    charGaps;
  /**
   * Number of entries in charGaps, which is also how many frames the reveal runs past the last
   * glyph.
   */
  private byte      gapCount;

  private TextLayout layout;
  

  public TextRenderer() {
    // With these defaults the glyph just before the cursor sits 2 pixels higher and the one before
    // it 1 pixel higher.
    setCharGaps(new byte[] { -1, -2 });
  }


  public int getColor() {
    return textColor;
  }

  public void setColor(int c) {
    this.textColor = c;
    startColor = c;
  }
  
  public void setEffectColor(int c) {
    effectColor = c;
  }
  
  public void setCursorColor(int c) {
    cursorColor = c;
  }
  
  public void setEffectMode(int mode) {
    effectMode = mode;
  }

  public void setCharGaps(byte[] gaps) {
    charGaps = gaps;

    if (charGaps != null) {
      gapCount = (byte) charGaps.length;
    }
    else {
      // A null gap array gives an empty wave window, so charGaps is never read.
      gapCount = 0;
    }
  }

  public void setLayout(TextLayout tl) {
    layout = tl;
    // Starts at -1 so the first draw shows glyph 0.
    cursorIndex = -1;
    glyphCount = layout.getTotalGlyphs();
    finished = false;
  }

  public TextLayout getLayout() {
    return layout;
  }

  public void revealAll() {
    // Puts the cursor past the last glyph and its whole wave, so every glyph draws plainly.
    cursorIndex = glyphCount + gapCount + 1;
    finished = true;
  }

  public boolean isFinished() {
    return finished;
  }

  public void draw(Graphics g, int x, int y, int anchor) {
    if (!finished) {
      ++cursorIndex;
  
      // The reveal ends gapCount frames after the last glyph so the wave can settle: with 10
      // glyphs and 2 gaps, calls show cursors 0 to 11 and the thirteenth call reveals everything.
      if (cursorIndex > (glyphCount - 1) + gapCount) {
        revealAll();
      }
    }
  
    drawLayout(g, layout, x, y, anchor);
  }

  private void drawLayout(Graphics g, TextLayout layout, int x, int y, int anchor) {
    // These are local copies, so a tag's change lasts only for the rest of this draw.
    int fxColor = effectColor;
    int fxMode = effectMode;

    textColor = startColor;
    g.setColor(textColor);

    TextWrapper ctx = layout.getContext();
    TagRegistry markup = ctx.getMarkup();
    Font font = ctx.getFont();
    int kerning = ctx.getSpacing();
    int lineGap = ctx.getLineGap();

    int lineCount = layout.getLineCount();
		int ty = GameUtils.alignStartYWithFont(y, layout.getTotalHeight(), anchor, font);
    int glyphIndex = -1;
    // The wave covers the gapCount glyphs just before the cursor.
    int waveStart = cursorIndex - gapCount;
    int waveEnd = cursorIndex - 1;
    
    for (int i = 0; i < lineCount; i++) {
      String src = layout.getLine(i);
      int srcw = layout.getLineWidth( i );

      int lh = layout.getLineHeight( i );

      int tx = GameUtils.alignStartX(x, srcw, anchor);
			// Every item is drawn with its bottom on this line's bottom edge.
			int baseline = ty + lh;
      
      for (int j = 0; j < src.length(); j++) {
        char c = src.charAt(j);
        
        Tag tag = null;

        if (markup != null) {
          if (c == '\\') {
            tag = markup.findTag(src, j + 1);
          }
        }

        int w = 0;
        int offs = 0;
        boolean glyph = true;
        
        if (tag != null) {
          byte kind = tag.getKind();
          
          // color and effect tags take no glyph position
          if (kind == 1 || kind == 2) {
            glyph = false;
          }
        }
        
        if (glyph) {
          ++glyphIndex;
        }
        
        // The first glyph past the cursor ends the whole draw, so later lines stay hidden.
        if (glyphIndex > cursorIndex) {
          return;
        }
        
        int ay = baseline;

        if ((glyphIndex >= waveStart) && (glyphIndex <= waveEnd)) {
				  // Maps distance to offset: with gaps of -1 and -2, the glyph at cursor minus 2
				  // takes charGaps[0] and the glyph at cursor minus 1 takes charGaps[1].
				  for (int k = gapCount; k >= 1; k--) {
            if (glyphIndex == cursorIndex - k) {
              ay = baseline + charGaps[gapCount - k];
              break;
            }
          }
        }
        
        if (tag != null) {
          switch (tag.getKind()) {
            case 1 : { // color
              ColorTag ct = (ColorTag) tag;
              
              int colVal = ct.getValue();

              switch (ct.getTarget()) {
                // This writes the textColor field, so the change carries into getColor(); each draw
                // starts again from the colour given to setColor().
                case 0 : textColor = colVal; g.setColor(textColor); break;
                case 1 : fxColor = colVal; break;
              }
              break;
            }
            case 2 : { // effect
              EffectTag et = (EffectTag) tag;
              
              fxMode = et.getMode();
              break;
            }
            case 3 : { // image
              ImageTag it = (ImageTag) tag;
              
              w = it.getWidth();
              int imageNum = it.getImageIndex();
              int imageFrame = it.getFrameIndex();
              TileSet imageSet = markup.images[imageNum];
              // Centred in its measured width, with its bottom on the lifted baseline.
              imageSet.drawCell(g, imageFrame, 0, tx + (w >> 1), ay, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            }
            case 4 : { // animation
              FrameTag ft = (FrameTag) tag;

              Rect r = ft.getBounds();
              w = r.width;
              // Subtracting the bounds origin puts the frame's left edge at tx and its bottom on
              // the baseline.
              int px = tx - r.x;
              int py = ay - r.height - r.y;

              int animNum = ft.getSlot();
              Sprite sprite = markup.animations[animNum];
              sprite.paintAt(g, px, py);
              // The sprite advances one frame per draw for each place its slot appears.
              sprite.nextFrame();
              break;
            }
            case 5 : { // label
              LabelTag lt = (LabelTag) tag;
              
              w = lt.getWidth();
              int labelNum = lt.getIndex();
              String label = markup.labels[labelNum];
              g.drawString(label, tx, ay, Graphics.BOTTOM | Graphics.LEFT);
              break;
            }
          }

          offs = tag.getLength();
        }
        else {
          w = font.charWidth(c);
          
          int charAnchor = Graphics.BOTTOM | Graphics.LEFT;
          
          // Only a plain character at the cursor gets cursorColor, and the previous colour is
          // restored so later characters keep theirs; a tag at the cursor draws as usual.
          if (glyphIndex == cursorIndex) {
            int previousColor = g.getColor();
            g.setColor(cursorColor);
            g.drawChar(c, tx, ay, charAnchor);
            g.setColor(previousColor);
          }
          else {
            // fxColor is the second colour for outline and shadow; a mode other than 0, 1 or 2 draws
            // nothing.
            switch (fxMode) {
              case 0 : g.drawChar(c, tx, ay, charAnchor); break;
              case 1 : GraphicsUtil.drawCharOutline(g, c, tx, ay, textColor, fxColor, charAnchor); break;
              case 2 : GraphicsUtil.drawCharShadow(g, c, tx, ay, textColor, fxColor, charAnchor); break;
            }
          }
        }

			  j += offs;
				// Tags add kerning too, as in measureLine, so positions agree with the measured
				// widths.
				tx += w + kerning;
      }

			// Advances by the line height plus the gap from getLineGap(), matching the total height
			// in TextLayout.
			ty += lh + lineGap;
    }
  }
}
