package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width by words (and at line breaks) and shown a page at a time in a box.
 * The alignment takes Graphics anchor bits: HCENTER or RIGHT across, VCENTER down; 0 is top left.
 */
public final class TextBox
{
  private Vector lines = new Vector();
  private Font font;
  private int x;
  private int y;
  private int width;
  private int height;
  private int color;
  private int alignment;
  private int page;
  private int linesPerPage = 1;
  
  public void init(String text, Font font, int x, int y, int w, int h, int style)
  {
    this.font = font;
    this.width = w;
    this.height = h;
    // Height must be set before wrap, which sizes the page from it.
    setPosition(x, y);
    wrap(text, w);
  }
  
  public void setText(String text, int textWidth, int x, int y, int w, int h, int style)
  {
    this.font = Config.getInstance().getFont();
    this.width = w;
    this.height = h;
    setPosition(x, y);
    // Wraps to textWidth, which may differ from the box width used for alignment.
    wrap(text, textWidth);
  }
  
  private void wrap(String text, int w)
  {
    this.lines.removeAllElements();
    this.page = 0;
    // Example: a 100-pixel box with a 16-pixel font shows 6 lines a page. It is never fewer than
    // 1.
    this.linesPerPage = Math.max(1, this.height / this.font.getHeight());
    int start = 0;
    // Using <= means a trailing line break adds a final empty line, and empty text gives one empty
    // line.
    while (start <= text.length())
    {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      String para = text.substring(start, end);
      // Drops the CR of a CRLF line break.
      if (para.endsWith("\r")) {
        para = para.substring(0, para.length() - 1);
      }
      // each pass takes as many words as fit; a word wider than the box is cut by characters
      do
      {
        // Being a do-while, an empty paragraph still adds one empty line.
        int fit = para.length();
        while (this.font.stringWidth(para.substring(0, fit)) > w)
        {
          int space = para.lastIndexOf(' ', fit - 1);
          // With no space after position 0, one character is dropped at a time.
          fit = space > 0 ? space : fit - 1;
        }
        // A single character wider than the box is still taken, so each pass makes progress.
        if ((fit == 0) && (para.length() > 0)) {
          fit = 1;
        }
        this.lines.addElement(para.substring(0, fit));
        // trim drops the space at the break and any leading spaces of the next line.
        para = para.substring(fit).trim();
      } while (para.length() > 0);
      start = end + 1;
    }
  }
  
  public void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  public void setTextColor(int rgb)
  {
    this.color = rgb;
  }
  
  // the box draws no backdrop of its own; each screen paints its background first
  public void setBackgroundColor(int c) {}
  
  public void setAlignment(byte a)
  {
    this.alignment = a;
  }
  
  public void paint(Graphics g)
  {
    g.setFont(this.font);
    g.setColor(this.color);
    int first = this.page * this.linesPerPage;
    // The last page may hold fewer lines than a full page.
    int count = Math.min(this.linesPerPage, this.lines.size() - first);
    int ly = this.y;
    if ((this.alignment & Graphics.VCENTER) != 0) {
      // Centres only the lines on this page, not a full page.
      ly += (this.height - count * this.font.getHeight()) / 2;
    }
    int lx = this.x;
    int anchor = Graphics.TOP | Graphics.LEFT;
    if ((this.alignment & Graphics.HCENTER) != 0)
    {
      lx += this.width / 2;
      anchor = Graphics.TOP | Graphics.HCENTER;
    }
    else if ((this.alignment & Graphics.RIGHT) != 0)
    {
      lx += this.width;
      anchor = Graphics.TOP | Graphics.RIGHT;
    }
    for (int i = 0; i < count; i++) {
      g.drawString((String)this.lines.elementAt(first + i), lx, ly + i * this.font.getHeight(), anchor);
    }
  }
  
  public boolean hasPrevPage()
  {
    return this.page > 0;
  }
  
  public boolean hasNextPage()
  {
    // Example: 13 lines at 6 a page gives pages 0, 1 and 2.
    return (this.page + 1) * this.linesPerPage < this.lines.size();
  }
  
  public void prevPage()
  {
    if (hasPrevPage()) {
      this.page -= 1;
    }
  }
  
  public void nextPage()
  {
    if (hasNextPage()) {
      this.page += 1;
    }
  }
}
