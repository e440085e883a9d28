/*
 * Draws the sprite's current frame with its bottom edge at viewY, first wrapping the frame index
 * to 0 once it reaches the frame count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClippedAnimation extends Animation {

    public final void paint(Graphics GC, int viewX, int viewY) {
        if (null != sprite) {
            if (sprite.getFrameCount() <= frame) {
                frame = 0;
            }
            sprite.drawFrame(GC, frame, viewX, viewY - sprite.getHeight());
        }
    }
}
