/*
 * Chooses a frame from the map time of its object and draws it with its bottom edge at viewY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Loops through frames first to last, one every 200 ms of map time.
 */
public final class FrameAnimation extends Animation {
    private final MapObject object;
    private int first;
    private int last;

    public FrameAnimation(MapObject object) {
        this.object = object;
    }

    public final void setFrames(int first, int last) {
        this.first = first;
        this.last = last;
        frame = first;
    }

    public final void paint(Graphics g, int viewX, int viewY) {
        if (null != sprite) {
            // Frames advance every 200 ms and wrap within first..last: with first 2, last 4 and
            // time 1000, 5 % 3 = 2 gives frame 4.
            frame = first + (int) ((object.map.time / 200) % (last - first + 1));
            if (sprite.getFrameCount() <= frame) {
                frame = 0;
            }
            sprite.drawFrame(g, frame, viewX, viewY - sprite.getHeight());
        }
    }
}
