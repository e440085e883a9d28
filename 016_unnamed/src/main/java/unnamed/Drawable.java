package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item that paints at a given place and tracks focus.
 */
public interface Drawable {
    public void setFocused(boolean focused);
    /**
     * The last two arguments are passed as a size.
     */
    public void paint(Graphics GC, int viewX, int viewY, int cctrX, int cctrY);
    public boolean isFocused();
    public int getWidth();
    public int getHeight();
    public int getItemCount();
}
