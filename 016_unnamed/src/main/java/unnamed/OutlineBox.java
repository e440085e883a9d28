/*
 * Widget that draws a one-pixel rectangle outline in a set color, repainting only when the color
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OutlineBox extends Widget {
    private int color;

    public OutlineBox(Container parent, final int x, final int y, final int w, final int h,
            final int hAlign, final int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
    }

    public final void paint(Graphics g) {
        if (visible) {
            g.setColor(color);
            // Width and height less one keep the outline inside the widget's bounds.
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public final void setColor(int value) {
        if (color != value) {
            color = value;
            repaint();
        }
    }
}
