/*
 * Breaks strings into display lines that fit a pixel width, using a font, a spacing added after
 * each character and, when a tag registry is present, inline tags measured by their own width.
 * wrap picks the plain or the markup scanner and stores the resulting lines in a TextLayout bound
 * to this wrapper. splitColumns then packs those lines into height-limited columns using the
 * wrapper's line gap.
 */
package app.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper {
	private TagRegistry markup;
	private Font font;
	private int spacing;
	private int lineGap;
	
	public TextWrapper(TagRegistry markup, Font font, int spacing, int lineGap) {
		this.markup = markup;
		this.font = font;
		this.spacing = spacing;
		this.lineGap = lineGap;
	}
	
	public TagRegistry getMarkup() {
		return markup;
	}

	public Font getFont() {
		return font;
	}

	public int getSpacing() {
		return spacing;
	}
	
	public int getLineGap() {
		return lineGap;
	}
	
	public TextLayout wrap(String str, int maxWidth) {
		TextLayout layout = new TextLayout(this);
		String[] lines = null;
		
		if (markup == null) {
			lines = wrapPlain(str, maxWidth, font, spacing);
		} else {
			lines = wrapMarkup(str, maxWidth, font, spacing, markup);
		}
		
		layout.setLines(lines);
		
		return layout;
	}
	
	/**
	 * Packs consecutive lines into columns no taller than height. The gap added after each line is
	 * context.getLineGap().
	 */
	public TextLayout[] splitColumns(TextLayout layout, int height) {
		Vector columns = new Vector();
		int currentHeight = 0;
		int index = 0;
		TextWrapper context = layout.getContext();
		int gap = context.getLineGap();
		int size = layout.getLineCount();
		
		while (index < size) {
			Vector column = new Vector();

			while (index < size) {
				int lineHeight = layout.getLineHeight(index);

				if (column.size() > 0 && currentHeight + lineHeight > height) {
					break;
				}

				column.addElement(layout.getLine(index));
				currentHeight += lineHeight + gap;
				index++;
			}

			columns.addElement(column);
			currentHeight = 0;
		}

		size = columns.size();
		TextLayout[] columnsArray = new TextLayout[size];

		for (int c = 0; c < size; c++) {
			Vector column = (Vector)columns.elementAt(c);
			int n = column.size();
			String[] lines = new String[n];

			for (int i = 0; i < n; i++) {
				lines[i] = (String)column.elementAt(i);
			}

			columnsArray[c] = new TextLayout(context);
			columnsArray[c].setLines(lines);
		}
		
		return columnsArray;
	}

	public static String[] wrapMarkup(String str, int maxWidth, Font font, int spacing, TagRegistry markup) {
		int lineWidth = 0;
		int start = 0;
		int i = 0;
		int tagLength = 0;
		int charWidth = 0;
		int length = str.length();
		Tag tag = null;
		int doNewLine = 0;
		// maxWidth must be positive because it divides here; the quotient only sets the Vector's
		// starting size, and the Vector grows by 4.
		Vector lines = new Vector(font.stringWidth(str) / maxWidth, 4);
		String line = null;
		
		while (i < length) {
			while (i < length) {
				char c = str.charAt(i);

				if (c == '\n') {
					break;
				}
				
				charWidth = 0;
				tagLength = 0;
				tag = null;
				
				// A backslash starts a tag only if the registry finds one at the next position;
				// otherwise it is measured as an ordinary character.
				if (c == '\\') {
					tag = markup.findTag(str, i + 1);
				}
				
				if (tag != null) {
					// Kinds 5, 3 and 4 are cast to label, image and frame tags and take their
					// widths, while any other tag adds no width.
					switch (tag.getKind()) {
					case 5:
						charWidth = ((LabelTag)tag).getWidth();
						break;
					case 3:
						charWidth = ((ImageTag)tag).getWidth();
						break;
					case 4:
						charWidth = ((FrameTag)tag).getBounds().width;
						break;
					}
					
					tagLength = tag.getLength();
				} else {
					charWidth = font.charWidth(c);
					tagLength = 0;
				}

				// The i > start test lets an over-wide first character or tag stay on its line, so
				// each pass consumes at least one position.
				if (lineWidth + charWidth > maxWidth && i > start) {
					break;
				}

				lineWidth += charWidth + spacing;
				
				// Skips the backslash and the tag that follows it.
				i += tagLength;
				
				i++;
			}

			doNewLine = 0;

			// A stop before the end is either a newline, which is dropped from the output, or a
			// width break, which sets doNewLine.
			if (i < length) {
				switch (str.charAt(i)) {
				case '\n':
					break;
				default:
					doNewLine = 1;
					break;
				}
			}
			
			line = i > start ? str.substring(start, i) : "";
			lines.addElement(line);

			i++;
			start = i;

			// For a width break, start and i step back so the position that did not fit begins the
			// next line.
			if (doNewLine != 0) {
				start--;
				i--;
				lineWidth = 0;
			} else {
				lineWidth = 0;
			}
		}
		
		return toArray(lines);
	}
	
	public static String[] wrapPlain(String str, int maxWidth, Font font, int spacing) {
		int lineWidth = 0;
		int start = 0;
		int i = 0;
		int length = str.length();
		int charWidth = 0;
		int doNewLine = 0;
		Vector lines = new Vector(font.stringWidth(str) / maxWidth, 4);
		String line = null;
		
		while(i < length) {			
			while (i < length) {
				char c = str.charAt(i);
				
				if (c == '\n') {
					break;
				}
				
				charWidth = font.charWidth(c);
				
				// Example: with maxWidth 10, characters 4 wide and spacing 1, the width after 'a'
				// and 'b' is 10, and 'c' would reach 14. So "abcde" wraps to "ab", "cd" and "e".
				if (lineWidth + charWidth > maxWidth && i > start) {
					break;
				}
				
				lineWidth += charWidth + spacing;
				i++;
			}
			
			doNewLine = 0;
			
			if (i < length) {
				char c = str.charAt(i);
				
				switch (c) {
				case '\n':
					break;
				default:
					doNewLine = 1;
					break;
				}
			}
			
			// Two newlines in a row give an empty line. A newline at the very end adds no extra
			// line, and an empty string yields no lines at all.
			line = i > start ? str.substring(start, i) : "";
			lines.addElement(line);

			i++;
			start = i;
			
			if (doNewLine != 0) {
				start--;
				i--;
				lineWidth = 0;
			} else {
				lineWidth = 0;
			}
		}
		
		return toArray(lines);
	}
	
	private static String[] toArray(Vector vec) {
		int size = vec.size();
		String[] array = new String[size];
		
		for(int i = 0; i < size; ++i) {
			array[i] = (String)vec.elementAt(i);
		} 
		
		return array;
	}
}
