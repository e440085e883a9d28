/*
 * Shows one sprite frame placed inside its bounds by the alignments. setSprite takes the content
 * size from the sprite, and setFrame repaints only when the frame changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a sprite, aligned inside the bounds.
 */
public class Button extends Widget {
    protected Sprite sprite;
    protected int frame;

    public Button(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
    }

    public final void setSprite(Sprite value) {
        sprite = value;
        // A null sprite keeps the old content size, and paint then draws nothing.
        if (null != sprite) {
            contentWidth = sprite.getWidth();
            contentHeight = sprite.getHeight();
        }
        repaint();
    }

    public final void setFrame(int value) {
        if (frame != value) {
            frame = value;
            repaint();
        }
    }

    public void paint(Graphics g) {
        if (visible && (null != sprite)) {
            // The align offsets place the content size within width and height according to hAlign
            // and vAlign.
            sprite.drawFrame(g, frame, x + align(width, contentWidth, hAlign, true),
                    y + align(height, contentHeight, vAlign, false));
        }
    }
}
