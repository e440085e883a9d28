package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rectangular element of a Container; alignment flags are Graphics anchor bits.
 */
public abstract class Widget {
    public Container parent;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible;
    /** horizontal and vertical alignment of the content inside the bounds */
    public int hAlign;
    public int vAlign;
    public int contentWidth;
    public int contentHeight;
    public int prefWidth;
    public int prefHeight;

    public Widget(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
        visible = true;
    }

    /**
     * Offset of content of the given size inside space: left/top 0, right/bottom at the end,
     * centred halfway.
     */
    public static int align(int space, int size, int flags, boolean horizontal) {
        if (horizontal) {
            if (0 != (flags & Graphics.RIGHT)) {
                // Space 100 and size 40 give 60 right-aligned or 30 centred; RIGHT wins over
                // HCENTER.
                return space - size;
            }
            if (0 != (flags & Graphics.HCENTER)) {
                return (space - size) >> 1;
            }
        } else {
            if (0 != (flags & Graphics.BOTTOM)) {
                return space - size;
            }
            if (0 != (flags & Graphics.VCENTER)) {
                return (space - size) >> 1;
            }
        }
        // Other flags, such as LEFT or TOP, give 0; content larger than the space gives a negative
        // offset.
        return 0;
    }

    public abstract void paint(Graphics g);

    public void setVisible(boolean value) {
        if (visible != value) {
            visible = value;
            // Repaints the bounds in the parent both when shown and when hidden.
            parent.repaint(x, y, width, height);
        }
    }

    /**
     * Does nothing by default; input widgets override it to register keys.
     */
    public void setActive(boolean value) {
    }

    public void repaint() {
        parent.repaint(x, y, width, height);
    }

    public void relayout() {
        // By default it only repaints; bounds are not recomputed here.
        repaint();
    }
}
