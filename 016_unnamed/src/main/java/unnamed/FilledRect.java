/*
 * Draws TextWidget's text over a solid fill: when visible, paint fills the bounds first, then the
 * superclass paints on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text on a filled background.
 */
public final class FilledRect extends TextWidget {
    private int fillColor;

    public FilledRect(Container holder, int x, int y, int width, int height, int align, int slots) {
        super(holder, x, y, width, height, align, slots);
    }

    /**
     * Repaints so the new color shows at once.
     */
    public final void setFillColor(int color) {
        fillColor = color;
        repaint();
    }

    public final void paint(Graphics g) {
        if (visible) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }
        super.paint(g);
    }
}
