package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite of kind 3: frames of any size cut from one image. Layout: byte count, count times
 * (short x, y, width, height), int length, PNG.
 */
public final class ListSprite implements Sprite {
    private Image image;
    private final short[] rects;

    public ListSprite(DataInputStream in) throws IOException {
        // Four shorts per frame. The count is a signed byte, so at most 127 frames.
        rects = new short[in.readByte() * 4];
        for (int i = 0; i < rects.length; ++i) {
            rects[i] = in.readShort();
        }
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        image = Image.createImage(png, 0, png.length);
    }

    public final void release() {
        image = null;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        if ((0 <= frame) && (frame < getFrameCount())) {
            int i = frame * 4;
            g.drawRegion(image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Width of frame 0. */
    public final int getWidth() {
        // With zero frames this index is out of range.
        return rects[2];
    }

    /** Height of frame 0. */
    public final int getHeight() {
        return rects[3];
    }

    /** The frame count, as SpriteSheet. */
    public final int getFrameCount() {
        // Reports 0 after release, so drawFrame draws nothing once the image is gone.
        return (null != image) ? rects.length / 4 : 0;
    }
}
