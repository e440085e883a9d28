/*
 * Decodes every frame image up front in the constructor; drawing then picks a frame by index, and
 * release drops all images, after which the frame count reads 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite of kind 1: one PNG per frame. Layout: byte count, then count times (int length, PNG).
 */
public final class FrameSprite implements Sprite {
    private Image[] frames;

    public FrameSprite(DataInputStream in) throws IOException {
        // The count byte sets the array size, and each frame carries its own length, so readFully
        // takes exactly one PNG.
        frames = new Image[in.readByte()];
        for (int i = 0; i < frames.length; ++i) {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            frames[i] = Image.createImage(png, 0, png.length);
        }
    }

    public final void release() {
        frames = null;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        // Out-of-range frames draw nothing.
        if ((0 <= frame) && (frame < frames.length)) {
            g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Size comes from frame 0.
     */
    public final int getWidth() {
        return frames[0].getWidth();
    }

    public final int getHeight() {
        return frames[0].getHeight();
    }

    /** The frame count, as SpriteSheet. */
    public final int getFrameCount() {
        return (null != frames) ? frames.length : 0;
    }
}
