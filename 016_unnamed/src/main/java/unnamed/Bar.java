/*
 * Tiles one sprite frame across the widget's bounds, clipped to them, restoring the caller's clip
 * afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The sprite frame repeated over the whole area.
 */
public final class Bar extends Button {
    public Bar(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
    }

    public final void paint(Graphics g) {
        // Zero content sizes would make the loop steps zero, so the loops would never end.
        if (visible && (null != sprite) && (0 < contentWidth) && (0 < contentHeight)) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // clipRect intersects with the current clip, so partial tiles at the right and bottom
            // edges are cut off.
            g.clipRect(x, y, width, height);
            for (int ty = y; ty < y + height; ty += contentHeight) {
                for (int tx = x; tx < x + width; tx += contentWidth) {
                    sprite.drawFrame(g, frame, tx, ty);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
    }
}
