package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item that paints at a given place and tracks focus.
 */
public interface Drawable {
    public void setFocused(boolean focused);
    /**
     * The last two arguments are the row width and the left inset of its content.
     */
    public void paint(Graphics g, int x, int y, int width, int inset);
    public boolean isFocused();
    public int getWidth();
    public int getContentWidth();
    public int getRowHeight();
}
