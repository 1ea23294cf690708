import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * TextPager is used for displaying large dynamic blocks of text that are wider than the
 * controlling LCDUI canvas. If inserted into the proper place in a <tt>render</tt>
 * loop, the TextPager should allow for the dynamic paging or scrolling of its content.
*/
public final class TextPager
{
  /**
   * All pager state is static and shared. scrollOffset is the index of the first visible line.
   */
  protected static int     scrollOffset = 0;
  
  
  
  /**
   * Function which may be used as a check to see whether the pager has reached
   * the top of its content.
   * 
   * @return  the result of a bound check, a <code>true</code> value indicates that the
   *          content can still be scrolled up
   */
  public static final boolean canScrollUp()
  { if (scrollOffset > 0)
      return true;
    return false;
  }
  

  /**
   * Function which may be used as a check to see whether the pager has reached
   * the bottom of its content.
   * 
   * @return  the result of a bound check, a <code>true</code> value indicates that the
   *          content can still be scrolled down
   */
  public static final boolean canScrollDown()
  { boolean flag = false;
    // With 10 lines and 4 per page, this is true while the offset is below 6.
    if (scrollOffset < lineCount-1 &&
           linesPerPage<lineCount &&
           scrollOffset+linesPerPage<lineCount)
      flag = true;
    return flag;
  }
    
  
  /**
   * Set by setPageHeight or setText as page height divided by font height, e.g. 100 / 13 = 7.
   */
  public static int     linesPerPage = 0;
  public static int     lineCount = 0;
  protected static String[] lines; // use lineCount for upperbound
    
  
  
  /**
   * Resets the shared static state, not per-object fields.
   */
  public TextPager()
  { scrollOffset = 0;
    linesPerPage = 0;
    lineCount = 0;
  }
  

  
     
  
  // static output text paging methods
  /**
   * Scroll the content viewport up by one line.
   *
   * @return whether the viewport moved
   */
  public static final boolean scrollUp()
  { if (!canScrollUp())
      return false;
    scrollOffset--;
    return true;
  }

        
  
  /**
   * Scroll the display up by one page.
   * 
   * @return whether the page scroll resulted in in a scroll; true indicates a successful scroll;
   *         false occurs when reaching the top and scrolling up by a page, such that the
   *         offset is clamped to zero
   */
  public static final boolean pageUp()
  { scrollOffset -= linesPerPage;
    // Returns false when clamped even though the offset still moved: 2 - 4 = -2 becomes 0.
    if (scrollOffset < 0)        
    { scrollOffset = 0;
      return false;
    }
    return true;
  }
  
  
  
  /**
   * Scroll the display down by one page.
   * 
   * @return whether the page scroll resulted in in a scroll; true indicates a successful scroll;
   *         false occurs when reaching the bottom and scrolling down by a page, such that the 
   *         offset value does not change
   */
  public static final boolean pageDown()
  { if (scrollOffset + linesPerPage < lineCount)
    { scrollOffset+=linesPerPage;
      return true;
    }
    return false;
  }
  
  
  
  /**
   * Scroll the content viewport down by one line.
   *
   * @return whether the viewport moved
   */
  public static final boolean scrollDown() 
  { if (!canScrollDown())
      return false;
    scrollOffset++;
    return true;
  }
 
  
  /**
   * Update the height of the scrolling content-view area, and recalculate the number of lines
   * that are visible.
   * 
   * @param pageH   the page height available for the text
   * @param f       the current LCDUI font, which is used in a divisive height calculation
   */
  public static final void setPageHeight(int pageH, Font f)
  { linesPerPage = pageH / f.getHeight(); 
  }
  
  
  
  /**
   * Always returns linesPerPage entries, padding past the end with "". Returns null if anything
   * throws, such as before setText has filled lines.
   */
  public static final String[] getLines(){
    try{
      String[] lines = new String[linesPerPage];
      int pos = scrollOffset;
      for (int i = 0; i < lines.length; i++)
      { if (pos<lineCount)
            lines[i] = TextPager.lines[pos];
          else
            lines[i] = "";
        pos++;
      }
      
      return lines;
    } catch (Exception e) { }
    return null;
  }
  
  
  
  
  /**
   * "|" forces a line break, so a literal "|" cannot appear in the output. Lines are first joined
   * in lit with "|", counted, then split into lines.
   */
  public static final void setText(String source, Font fontWrap, int wrapWidth, int wrapHeight)
  { try{
      String seperator = "|";
      TextPager.linesPerPage = wrapHeight / fontWrap.getHeight();
      TextPager.scrollOffset = 0;
      int trailingWithspace = 0;
      lineCount = 0;
      int prevLineStart = 0;
      int prevLineEnd = 0;
      String lit = "";
      
      source = source.trim();
      // The added space makes the final word get measured and flushed like any other.
      source = source.concat(" ");
      
      for (int count = 0; count < source.length(); count++)
      { boolean linebreak = (seperator.compareTo(source.substring(count, count + 1)) == 0);
        boolean whitespace = source.charAt(count)==' ';
    // A "|" with no word since the last break adds an empty line, so "a||b" gives "a", "", "b".
    // trailingWithspace counts the characters of the current word.
    if (linebreak && trailingWithspace == 0)
        { lit = lit.concat(seperator);
          prevLineStart = count+1;
          prevLineEnd = count+1; 
          lineCount++;
        }
    else if (whitespace || linebreak)
      { if (whitespace && prevLineStart == prevLineEnd && trailingWithspace == 0);
	else
	{ int textWidth = fontWrap.substringWidth(source,prevLineStart,count-prevLineStart);
          // The word fits, so the line end moves up to this space.
          if (textWidth <= wrapWidth)
            { prevLineEnd = count;//save the end of the last text on this line to use later to substring for the arrayed element
              if (count == source.length()-1 || linebreak)
		{ lit = lit.concat(source.substring(prevLineStart,prevLineEnd));
                  lit = lit.concat(seperator);
                  lineCount++;
                  prevLineStart = count+1; 
		  prevLineEnd = count+1;
		}
	    }
            else
            { if (prevLineStart != prevLineEnd)
		{ lit = lit.concat(source.substring(prevLineStart,prevLineEnd)); 
                  lit = lit.concat(seperator);
                  lineCount++;
		  prevLineStart = prevLineEnd +1;
		  count = prevLineStart;
		  prevLineEnd = count;
		}
              else
		{ count = prevLineStart; }
              // Measures the current word alone. If it is wider than the whole line, it is split
              // by characters.
              textWidth = fontWrap.substringWidth(source,count,trailingWithspace);
              if (textWidth>wrapWidth)                                            // add in minimal characters for the word (going above bounds)
		{ do
		       { count++; }
		  while (fontWrap.substringWidth(source,prevLineStart,count-prevLineStart+1)<=wrapWidth);
		  count--;
                  lit = lit.concat(source.substring(prevLineStart,count));
                  lit = lit.concat(seperator);
                  lineCount++;
		  prevLineStart = count;
		  prevLineEnd = count;
		}
	    }
	  trailingWithspace = 0;
	}
      }
      else
	trailingWithspace++;
    }
// Second pass splits lit on "|". lineCount is recounted and ends at the same value.
lines = new String[lineCount];
lineCount = 0; //recycle lineCount so that we can use it for our array, using increment to illustrate when we draw
prevLineStart = 0;
for (int h = 0 ;  h < lit.length() ; h++)
{if (seperator.compareTo(lit.substring(h,h+1))==0)
{ lines[lineCount] = lit.substring(prevLineStart,h);
  lineCount++; 
  prevLineStart = h +1; }
        }}
        catch (Exception e) {}     
}
  
  
  
  
  


  // static text box rendering methods
    
    

    protected static final void drawBox(int dx, int dy, int boxWidth, int boxHeight, 
                                            int fillColor, int borderColor, Graphics g,
                                            Font f)
    {
      try
      { 
        g.setColor(fillColor); 
        // The fill reaches 5 px beyond the text area on each side; the border sits inside that
        // margin.
        g.fillRect(dx-5,dy-5, boxWidth+10, boxHeight+10);
        g.setColor(borderColor);
        g.drawRect(dx-3,dy-3, boxWidth+5, boxHeight+5);  
        g.setFont(f);
        // Draws every wrapped line, not just the visible page, each centred in the box and one
        // font height apart.
        for (int i = 0; i < lineCount; i++) {
            g.drawString(lines[i],dx+(boxWidth>>1),dy,Graphics.TOP | Graphics.HCENTER);
            dy+=f.getHeight();
        }   
      }
      catch (Exception e) {}
    }

}
