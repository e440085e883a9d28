/*
 * Draws a horizontal bar whose filled width follows value / max. Each setter triggers a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Progress bar filled from the left by value / max.
 */
public final class ProgressBar extends Widget {
    private int color;
    private int max;
    private int value;

    public ProgressBar(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
    }

    public final void setColor(int value) {
        color = value;
        repaint();
    }

    public final void setMax(int value) {
        max = value;
        repaint();
    }

    public final void setValue(int value) {
        this.value = value;
        repaint();
    }

    public final void paint(Graphics g) {
        if (visible && (0 < max)) {
            g.setColor(color);
            // For example, width 80, value 3 and max 4 gives a fill of 60. Math.min holds the fill
            // to the full width when value exceeds max. A max of 0 is skipped above, which avoids
            // a division by zero.
            g.fillRect(x, y, Math.min(width, width * value / max), height);
        }
    }
}
