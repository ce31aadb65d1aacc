/*
 * Stores text arrays by page id, then lays out one page into columns and walks through them in
 * order. layout wraps each string of the page to the configured width and splits it into columns
 * of the configured height. current, hasNext and advance then step column by column and on to the
 * next string. For this reason configure and layout must both run before those three methods.
 */
package app.text;

import java.util.Hashtable;

/**
 * 
 * Pre-computes wrapped columns for a set of text pages,
 * which are then stepped through sequentially.
 *
 */
public class Paginator {
    /**
     * Integer page ids map to String arrays. An unknown id yields null, and lineCount or lineAt
     * then throw NullPointerException.
     */
    private Hashtable pageLines = new Hashtable();
    private TextWrapper wrapper;
    private int width;
    private int columnHeight;    
    private TextLayout[][] columnsByPage;
    private int pageIndex;
    private int columnIndex;
    
	
	public void setLines(int pageId, String[] lines) {
		pageLines.put(new Integer(pageId), lines);
	}
	
	public int lineCount(int pageId) {
		return linesOf(pageId).length;
	}
	
    public String[] linesOf(int pageId) {                    
        return (String[])pageLines.get(new Integer(pageId));
    }
    
    public String lineAt(int pageId, int lineIndex) {
        return linesOf(pageId)[lineIndex];
    }
    
    public void configure(TextWrapper aWrapper, int aWidth, int aColumnHeight) {
    	wrapper = aWrapper;
        width = aWidth;
        columnHeight = aColumnHeight;
    }
    
    public void layout(int pageId) {
        int count = lineCount(pageId);
        
        // Holds one entry per string of the page, each with that string's columns, and replaces
        // any earlier layout.
        columnsByPage = new TextLayout[count][];
        
        for (int i = 0; i < count; ++i) {
            String srcLine = lineAt(pageId, i);
            String line = Paginator.normalizeNewlines(srcLine);
            TextLayout[] columns = paginate(line);
            
            columnsByPage[i] = columns;
        }
        
        pageIndex = 0;
        columnIndex = 0;
    }
    
    public static String normalizeNewlines(String str) {
        // Every slash becomes a line break, so page text cannot show a literal slash.
        return str.replace('/', '\n');
    }
    
    protected TextLayout[] paginate(String str) {
        TextLayout layout = wrapper.wrap(str, width);
                
        return wrapper.splitColumns(layout, columnHeight); 
    }
    
    /**
     * @return True, if there's more text, or another column.
     */
    public boolean hasNext() {
        // Needs at least one entry from layout; after clear the array is null and this call
        // throws.
        int pageCount = columnsByPage.length;
        TextLayout[] lastPageColumns = columnsByPage[pageCount - 1];
        int columnCount= lastPageColumns.length;
        
        if (pageIndex == pageCount - 1) { 
            if (columnIndex == columnCount - 1) {
                return false;
            }
        }
        
        return true;
    }
    
    public void advance() {
        int columnCount = columnsByPage[pageIndex].length;
        
        ++columnIndex;
        
        // Past the last column, moves to column 0 of the next entry. Advancing after hasNext
        // returned false leaves pageIndex past the last entry, and current then throws.
        if (columnIndex >= columnCount) {
            columnIndex = 0;
            pageIndex++;
        }
    }
    
    public void clear() {
        columnsByPage = null;
    }
    
    public TextLayout current() {
    	return columnsByPage[pageIndex][columnIndex];
    }
}
