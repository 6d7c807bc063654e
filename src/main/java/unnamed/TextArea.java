/*
 * Word-wraps a string into line records and paints the visible part inside a clipped, scrollable
 * box. Layout runs in the constructor and again from paint whenever layoutDirty is set. addLines
 * fills the lines table that setAlignMode and paint read. setAnchor turns the Graphics anchor bits
 * into offsets that clipping and drawing add to x and y.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextArea {
    
    public String text;
    
    public int x, y, width, height;
    public int contentHeight = 0;
    
    public int scrollOffset = 0;
    
    /* Appearance */
    public Font font;
    public int lineHeight;
    
    public int color = 0;
    
    /**
     * 0 is left, 1 is centered, 2 is right, and any other value aligns left.
     */
    public int alignMode = 0;

    // start, length, width, alignOffset
    public short lines[][] = new short[5][4];
    
    public int lineCount = 0;
    
    public boolean scrollFree;
    
    public boolean layoutDirty = true;
    
    private int anchor = 20;
    private int alignOffsetX, alignOffsetY;
    
    /**
     * A height of zero or less makes the box auto-size. setHeight first sees contentHeight 0, then
     * layoutText calls setHeight again and height becomes lineCount times lineHeight.
     */
    public TextArea(String text, Font font, int width, int height) {
        this.font = Font.getDefaultFont();
        setText(text);
        setFont(font);
        setWidth(width);
        setHeight(height); 
        layoutText();
    }
    
    private void setWidth(int width) {
        this.width = width;
        layoutDirty = true;
        // The HCENTER and RIGHT offsets depend on width, so they are recomputed here.
        setAnchor(anchor);
    }
    
    private void setHeight(int height) {
        this.height = height > 0 ? height : contentHeight;
        setAnchor(anchor);
    }
    
    private void setText(String text) {
        this.text = text;
        layoutDirty = true;
    }
    
    private void setFont(Font font) {
        this.font = font==null ? Font.getDefaultFont() : font;
        this.lineHeight = this.font.getHeight();
        layoutDirty = true;
    }
    
    public final void scrollBy(int amount) {
        // Unless scrollFree is set, the offset is clamped to 0..max(0, contentHeight-height). With
        // contentHeight 100, height 40 and offset 50, scrollBy(20) stops at 60.
        if (!scrollFree) {
            if (scrollOffset + amount < 0) { scrollOffset = 0; return; }
            if (scrollOffset + amount > contentHeight-height) {
                scrollOffset = (contentHeight-height) > 0 ? (contentHeight-height) : 0;
                return;
            }
        }
        scrollOffset += amount;
    }
    
    public final boolean isAtEnd() {
        // When the content is shorter than the box, the limit is negative, so this is already true
        // at offset 0.
        if (scrollOffset >= contentHeight-height) return true;
        return false;
    }
    
    public final void setAlignMode(int mode) {
        alignMode = mode;
        for (int i=lineCount;--i>=0;) {
            // With width 100 and a 60-pixel line, mode 1 gives an offset of 20 and mode 2 gives
            // 40.
            lines[i][3] = (short)(mode==1 ? (width-lines[i][2])/2 
                                          : mode==2 ? 
                                            (width-lines[i][2]) : 0);
        }
    }
    
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public final void setAnchor(int a) {
        this.anchor = a; 
        alignOffsetX = alignOffsetY = 0;
        // HCENTER wins over RIGHT and VCENTER over BOTTOM. The default, 20, leaves both offsets at
        // 0.
        if ((a&Graphics.HCENTER) != 0) {
            alignOffsetX = -(width >> 1);
        } else if ((a&Graphics.RIGHT) != 0) {
            alignOffsetX = -width;
        }
        if ((a&Graphics.VCENTER) != 0) {
            alignOffsetY = -(height >> 1);
        } else if ((a&Graphics.BOTTOM) != 0) {
            alignOffsetY = -height;
        }
    }
    
    private void layoutText() {
        lineCount = 0;
        int lastLnBrk = 0;
        int ln = text.indexOf('\n');
        
        char[] textarr = text.toCharArray();
        int textLen = textarr.length;

        // Each newline-delimited segment wraps on its own. An empty segment, such as one between
        // two newlines or after a trailing newline, adds no line.
        while (ln != -1) {
            addLines(textarr, lastLnBrk, ln);
            lastLnBrk = ln + 1;
            ln = text.indexOf('\n', lastLnBrk);
        }

        if (lastLnBrk < textLen)
            addLines(textarr, lastLnBrk, textLen);

        contentHeight = lineCount * lineHeight;
        
        setAlignMode(alignMode);
        setHeight(height);
        layoutDirty = false;
    }

    // splits textarr[lbIndex, ln) into lines that fit the width, preferring breaks at spaces
    private void addLines(char[] textarr, int lbIndex, int ln) {
        int totWidth = width;
        int wrIter = lbIndex;
        int weigh;
        
        while (wrIter < ln) {
            int lweigh = wrIter;
            int hweigh;
            // The search upper bound is width/2 characters past the start, or the segment end if
            // that comes sooner.
            weigh = hweigh = ln > (wrIter+(totWidth>>1)) ? wrIter+(totWidth>>1) : ln;
            // binary search for the longest run that fits
            while (lweigh < weigh && weigh <= hweigh) {
                int lineWidth = font.charsWidth(textarr, wrIter, weigh - wrIter);
                // A narrower run raises the lower bound, an exact fit stops the search, and a
                // wider run lowers the upper bound.
                if (lineWidth < totWidth) {
                    lweigh = weigh;
                    weigh = (weigh + hweigh) >> 1;
                } else if (lineWidth <= totWidth) {
                    break;
                } else {
                    hweigh = weigh;
                    weigh = (lweigh + hweigh) >> 1;
                }
            }
            
            int wb = 0;
            if (weigh < ln) {
                if (textarr[weigh] != ' ') {
                    // Looks back over at most a third of the run for a space. From wrIter 0 and
                    // weigh 30, it scans indexes 29 down to 21, and if no space is found the line
                    // breaks mid-word.
                    int newweigh = weigh - (weigh-wrIter)/3;

                    for (int back = weigh - 1; back > newweigh; back--) {
                        if (textarr[back] == ' ') {
                            weigh = back + 1;
                            wb = -1;
                            break;
                        }
                    }
                } else {
                    // A space at the break is consumed: the next line starts after it, and wb
                    // drops it from this line's length.
                    wb = -1;
                    weigh++;
                }
            }
            
            if (lineCount == lines.length) {
                // The table doubles when full, and positions are stored as shorts.
                short[][] linearr2 = new short[lineCount*2][4];
                System.arraycopy(lines, 0, linearr2, 0, lineCount);
                lines = linearr2;
            }
            lines[lineCount][0] = (short)wrIter;
            lines[lineCount][1] = (short)(weigh-wrIter + wb);
            lines[lineCount][2] = (short)font.charsWidth(textarr, wrIter, lines[lineCount][1]);
            lineCount++;
            wrIter = weigh;
        }
    }
    
    public final void paint(Graphics g) {
        int firstLine, lastLine;
        
        Font current = g.getFont();
        
        if (layoutDirty) layoutText();
        g.clipRect(x+alignOffsetX, y+alignOffsetY, width, height);
        firstLine = scrollOffset / lineHeight;
        lastLine = (scrollOffset+height+lineHeight-1) / lineHeight;
        if (lastLine > lineCount) lastLine = lineCount;
        
        g.setColor(color);
        g.setFont(font);
        
        int draw_y = y+alignOffsetY - scrollOffset + firstLine*lineHeight;
        char[] t = (text.toCharArray());
        for (int i=firstLine;i<lastLine;i++,draw_y+=lineHeight) {
            g.drawChars(t,lines[i][0],lines[i][1],x+alignOffsetX+lines[i][3],draw_y,20);
        }
        
        // The font is restored but the text color is not, and the clip is reset to the full
        // 240x320 area.
        g.setFont(current);
        g.setClip(0, 0, 240, 320);
    }
}
