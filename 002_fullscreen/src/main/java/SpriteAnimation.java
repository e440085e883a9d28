import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a frame sequence loaded from a resource, drawing each frame as palette-coloured pieces
 * through the Nokia DirectGraphics API.
 */
final class SpriteAnimation {

    // Sequence of frames to be used
    byte[] frameGroups;

    // Per-frame properties: width (0), x offset (4),
    // y offset (5), duration in ms (6)
    short [][] frameData;

    // Piece indices (0), transform codes (1),
    // x (2), y (3)
    short[][][] frameParts;

    long startTime;
    byte currentFrame;
    short pieceWidth, pieceHeight;
    boolean finished = false;
    boolean looping;

    SpriteAnimation(String resource, boolean looping) throws Exception {
        this.looping = looping;
        loadResource(resource);
    }

    // Load the animation resource data from file.
    final void loadResource(String resource) throws Exception {
        // The stream is read strictly in order: frame count, group bytes, seven rows of big-endian
        // shorts, then per-frame part tables.
        final DataInputStream stream = new DataInputStream(
                resource.getClass().getResourceAsStream(resource));
        // A signed byte, so more than 127 frames reads as negative and the array allocation
        // throws.
        final byte totalFrames = stream.readByte();

        frameGroups = new byte[totalFrames];
        stream.readFully(frameGroups);

        // Load frame properties (one short per frame property)
        frameData = new short[7][totalFrames];

        int i = 0;
        byte j;
        for (i = 0; i < 7; i++) {
            for (j = 0; j < totalFrames; j++) {
                // Each property is two bytes, high first; combineBytes yields the same value
                // readShort would.
                frameData[i][j] = combineBytes(stream.readByte(), stream.readByte());
            }
        }

        int t = 0;

        // Load frame structure data
        frameParts = new short[totalFrames][][];
        for (i = 0, t = frameParts.length; i < t; i++) {
            // Part count per frame, also a signed byte, capped at 127 parts.
            final byte structSize = stream.readByte();

            frameParts[i] = new short[4][structSize];

            for (j = 0; j < 4; j++) {
                for (int k = 0; k < structSize; k++) {
                    // Piece indices and transform codes are single bytes; positions are two-byte
                    // signed shorts.
                    if (j < 2) {
                        frameParts[i][j][k] = stream.readByte();
                    } else {
                        frameParts[i][j][k] = combineBytes(stream.readByte(), stream.readByte());
                    }
                }
            }
        }

        stream.close();
        System.gc();
    }

    final short combineBytes(final byte high, final byte low) {
        // Masking stops sign extension of the low byte; for example 0x01 and 0xF4 combine to
        // 0x01F4, which is 500.
        return (short) ((0xFF & high) << 8 | (0xFF & low));
    }

    public final void render(
                              Graphics g, final int x,
                              final int y,
                              final short[] colours, // Passed through, not used for drawing
                              final byte[][] pixelData, // Piece pixel data (they're packed up!)
                              final short[] palette, // 12-bit colour palette looked up by pixel value
                              final byte[][] pieceDimensions,
                              final byte direction) {

        // Zero marks a frame whose timer has not started, so the first render of each frame stamps
        // it.
        if (startTime == 0) {
            // Start time of frame animation
            startTime = System.currentTimeMillis();
        }

        long duration = 0l;

        // Duration
        duration = frameData[6][currentFrame];

        // Draw frame
        drawFrame(
                   g, x, y,
                   colours,
                   pixelData,
                   palette,
                   pieceDimensions,
                   currentFrame,
                   direction);

        // The frame is drawn before the timer is checked, so every frame shows at least once even
        // if its duration is zero.
        if ((System.currentTimeMillis() - startTime) > duration && !finished) {
            // Go to next frame
            nextFrame();
            // Reset timer
            startTime = 0;
        }
    }

    public final int getTransform(final short t) {
        // Unknown codes fall through to 0, no transform. Codes 1 and 2 map to the DirectGraphics
        // horizontal and vertical flip flags, and 3 to 5 to rotation angles in degrees.
        switch (t) {
            default:
            case 0:
                return 0;
            case 1:
                return 8192;
            case 2:
                return 16384;
            case 3:
                return 180;
            case 4:
                return 270;
            case 5:
                return 90;
        }
    }

    // Draw the specified frame to the screen at position x, y.
    public final void drawFrame(
                                 Graphics g,
                                 final int x,
                                 final int y,
                                 final short[] colours, // Not used for drawing
                                 final byte[][] pixelData, // Piece pixel data (they're packed up!)
                                 final short[] palette, // 12-bit colour palette looked up by pixel value
                                 final byte[][] pieceDimensions,
                                 final byte frame,
                                 final byte direction) {

        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        int i = 0, j = 0;
        short moveX = 0, moveY = 0;
        
        i = x;
        j = y;
        
        // Frame offsets.
        moveX = frameData[4][frame];
        moveY = frameData[5][frame];

        final short totalWidth = frameData[0][frame];
        
        int finalX = 0;
        int finalY = 0;
        int width, height, transform, x2, y2;
        short[] buffer;

        final short firstWidth = frameData[0][0];

        // The frame indexes frameData, and its group value, minus one, indexes frameParts.
        for (int k = 0, t = frameParts[frameGroups[frame] - 1][0].length; k < t; k++) {
            width = pieceWidth = (short) ((pieceDimensions[0][frameParts[frameGroups[frame] - 1][0][k]]) & 0xFF);
            height = pieceHeight = (short) ((pieceDimensions[1][frameParts[frameGroups[frame] - 1][0][k]]) & 0xFF);

            x2 = frameParts[frameGroups[frame] - 1][2][k];
            y2 = frameParts[frameGroups[frame] - 1][3][k];
            
            // Get transform value as determined by flip instruction
            if ((transform = getTransform(direction)) == 0) {
                transform = getTransform(frameParts[frameGroups[frame] - 1][1][k]);
            }
            
            // Generate frame buffer
            buffer = new short[width * height];

            // Generate colours from colour palette
            fillPixels(buffer, pixelData, palette, pieceWidth, pieceHeight, k, frame);
            
            // Draw frame buffer
            if (direction == 0) {
                finalX = i + moveX;
                finalY = j + moveY;

                finalX += x2;
                finalY += y2;

                // The format 4444 tells drawPixels the buffer holds ARGB 4444 shorts, matching the
                // palette built by PixelLoader.
                dg.drawPixels(buffer, true, 0, width, finalX, finalY, width, height, transform, 4444);
            } else if (direction == 1) {
                // Mirrored: place the piece from the opposite side of the frame
                finalX = (firstWidth - (moveX + totalWidth)) + (totalWidth - (x2 + width));
                finalY = j + moveY;

                finalY += y2;
                finalX += i;
                
                
                dg.drawPixels(buffer, true, 0, width, finalX, finalY, width, height, transform, 4444);
            }
        }
    }

    // Fill the buffer with the palette colours of one piece's pixels.
    private void fillPixels(
                             final short[] buffer,
                             final byte[][] pixels,
                             final short[] palette,
                             final short pieceWidth,
                             final short pieceHeight,
                             final int index, final int frame) {
        int totalSize = pieceWidth * pieceHeight;

        final short pieceIndex = frameParts[frameGroups[frame] - 1][0][index];

        for (int i = 0; i < totalSize; i++) {
            // Find colour within the pixel row data based on palette index.
            buffer[i] = palette[pixels[pieceIndex][i] & 0xFF];
        }
    }

    /** Set current frame */
    final void setFrame(final int frame) {
        startTime = 0;
        finished = false;
        currentFrame = (byte) frame;
    }

    /** Move to next frame */
    public final void nextFrame() {
        if (looping) {
            // The pre-increment updates the field, then the modulo wraps it to 0 after the last
            // group.
            currentFrame = (byte) (++currentFrame % frameGroups.length);
        } else {
            if (currentFrame < frameGroups.length - 1) {
                currentFrame++;
            } else {
                // A non-looping animation stays on its last frame; only setFrame clears finished.
                finished = true;
            }
        }
    }
}
