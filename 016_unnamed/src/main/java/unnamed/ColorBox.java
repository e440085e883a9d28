package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Filled rectangle in one colour.
 */
public final class ColorBox extends Widget {
    private int color;
    
    public ColorBox(Container owner, int viewX, int viewY, int cctrX, int cctrY, int rctrX, int rctrY) {
        super(owner, viewX, viewY, cctrX, cctrY, rctrX, rctrY);
        // The box's content size is taken from the size arguments.
        contentWidth = cctrX;
        contentHeight = cctrY;
    }
    
    public final void setColor(int newColor) {
        // Repaints only on change.
        if (color != newColor) {
            color = newColor;
            repaint();
        }
    }
    
    public final void paint(Graphics GC) {
        if (visible) {
            GC.setColor(color);
            GC.fillRect(x, y, width, height);
        }
    }
}
