/*
 * Loads one PNG strip and treats it as equal tiles, left to right. Each frame index picks one
 * tile-wide region of the strip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite of kind 2: one row of equal tiles. Layout: short tileWidth, int length, PNG.
 */
public final class TileSprite implements Sprite {
    private Image image;
    private final int tileWidth;

    public TileSprite(DataInputStream in) throws IOException {
        tileWidth = in.readShort();
        // The int gives the PNG byte count, and readFully fails if the stream ends early.
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        image = Image.createImage(png, 0, png.length);
    }

    public final void release() {
        image = null;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        if ((0 <= frame) && (frame < getFrameCount())) {
            // The source x is frame * tileWidth. For example, tileWidth 16 and frame 2 read from x
            // 32 across the full image height.
            g.drawRegion(image, frame * tileWidth, 0, tileWidth, image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getWidth() {
        return tileWidth;
    }

    public final int getHeight() {
        return image.getHeight();
    }

    /** The frame count, as SpriteSheet. */
    public final int getFrameCount() {
        // The count uses integer division, so a partial tile at the right edge is not counted.
        // After release the count is 0, so drawFrame draws nothing.
        return (null != image) ? image.getWidth() / tileWidth : 0;
    }
}
