/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. Written from
 * its callers in 002_fullscreen (SpriteAnimation), not from the maker's API: only what they call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A DirectGraphics drawing on g. The pixels go through an RGB image, as the host's drawRGB
     * (MicroEmulator 2.0.4) copies them without alpha blending, translation or clipping.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                final boolean turned = manipulation == 90 || manipulation == 270;
                final int w = turned ? height : width;
                final int h = turned ? width : height;
                final int[] rgb = new int[w * h];
                for (int dy = 0; dy < h; dy++) {
                    for (int dx = 0; dx < w; dx++) {
                        int sx = dx, sy = dy;
                        // A sum such as 8192 + 90, which Nokia's API accepts, draws unflipped and
                        // unturned here.
                        switch (manipulation) {
                            case 8192:
                                sx = width - 1 - dx;
                                break;
                            case 16384:
                                sy = height - 1 - dy;
                                break;
                            case 180:
                                sx = width - 1 - dx;
                                sy = height - 1 - dy;
                                break;
                            case 90:
                                sx = width - 1 - dy;
                                sy = dx;
                                break;
                            case 270:
                                sx = dy;
                                sy = height - 1 - dx;
                                break;
                        }
                        // format is never read: every array is taken as ARGB 4444.
                        final int p = pixels[offset + sy * scanlength + sx];
                        // Each 4-bit channel n becomes the 8-bit value n * 17 (0xF to 0xFF).
                        final int a = transparency ? (p >> 12 & 0xF) * 17 : 0xFF;
                        rgb[dy * w + dx] = a << 24 | (p >> 8 & 0xF) * 17 << 16
                                | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
