/*
 * Sprite cut from one image laid out as a grid of equal frames. The constructor reads the frame
 * size, a draw offset and a length-prefixed image, decodes the image with Image.createImage and
 * records each frame's top-left corner in row-major order. drawFrame clips to one frame and draws
 * the whole image shifted so that frame lands inside the clip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet implements Sprite {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int offsetX;
    private int offsetY;  
    private short[] frameX;
    private short[] frameY;
    
    public SpriteSheet(DataInputStream data) throws IOException {
        frameWidth = data.readShort();
        frameHeight = data.readShort();
        offsetX = data.readShort();
        offsetY = data.readShort();
        int size = data.readInt();
        byte[] buffer = new byte[size];
        int count = 0;
        if (0 < size) {
            // read may return fewer bytes than asked for, so it repeats until size bytes are in.
            while (count < size) {
                count += data.read(buffer, count, size - count);
            }
            image = Image.createImage(buffer, 0, size);
        }
        int columns = image.getWidth() / frameWidth;
        int frameCount = columns * (image.getHeight() / frameHeight);
        frameX = new short[frameCount];
        frameY = new short[frameCount];
        // Example: a 64x32 image with 16x16 frames gives 4 columns and 8 frames; frame 5 is row 1,
        // column 1, with origin (16,16).
        for (int i = 0; i < frameCount; i++) {
            int row = i / columns;
            int col = i % columns;
            int x = col * frameWidth;
            int y = row * frameHeight;
            frameX[i] = ((short) x);
            frameY[i] = ((short) y);
        }
    }
    
    public final void release() {
        image = null;
        frameX = null;
        frameY = null;
    }
    
    public final void drawFrame(Graphics GC, int index, int viewX, int viewY) {
        // An out-of-range index draws nothing.
        if (frameX.length <= index || 0 > index) {
            return;
        }
        int oldClipX = GC.getClipX();
        int oldClipY = GC.getClipY();
        int clipWidth = GC.getClipWidth();
        int clipHeight = GC.getClipHeight();
        // clipRect narrows the existing clip, so the old clip is saved first and restored after
        // drawing.
        GC.clipRect(viewX - offsetX, viewY - offsetY, frameWidth, frameHeight);
        viewX = viewX - offsetX - frameX[index];
        viewY = viewY - offsetY - frameY[index];
        GC.drawImage(image, viewX, viewY, Graphics.TOP | Graphics.LEFT);
        GC.setClip(oldClipX, oldClipY, clipWidth, clipHeight);
    }
    
    public final int getWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return frameHeight;
    }

    /**
     * Returns the frame count; callers use it as the frame limit.
     */
    public final int getFrameCount() {
        if (null != frameX) {
            return frameX.length;
        }
        return 0;
    }
}
