/*
 * Solid rectangle widget: its content size equals its bounds, setColor repaints only when the
 * color changes, and paint fills the whole box with that color while visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBox extends Widget {
    private int color;
    
    public ColorBox(Container owner, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(owner, x, y, w, h, hAlign, vAlign);
        contentWidth = w;
        contentHeight = h;
    }
    
    public final void setColor(int newColor) {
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
