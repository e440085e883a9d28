/*
 * Draws the road of a track view row by row from the tables that TrackView.projectTrack fills.
 * Each filled row becomes a horizontal line whose half width scales with depth. The rows are
 * banded in two shades by distance along the lap, with centre and side markings picked by the
 * background image id. allocateBuffers, called from the TrackView constructor, sets up the tables,
 * colours and images. release drops them and sets disposed, so prepareFrame stops projecting.
 */
package com.bradetro.j2me.colin;

import javax.microedition.lcdui.Graphics;

public class StripeTrackView extends TrackView {
    /**
     * These fields are set in allocateBuffers while the superclass constructor runs, so field
     * initializers here would overwrite those values afterwards.
     */
    public int grayColor;
    public int lightColor;
    public int darkColor;
    public int imageId;

    public StripeTrackView(Racer racer, int trackVariant, byte[] data) {
        super(racer, trackVariant, data);
    }

    // Draws one horizontal line of road per projected row
    public void drawSegments(Graphics g) {
        int baseY = 24 + topRow;
        for (int rowIdx = topRow; rowIdx < 180; rowIdx++) {
            int rowDepth = rowDepths[rowIdx];
            if (rowDepth != Integer.MAX_VALUE) {
                int centerX = xs[rowIdx];
                // Scales carry 12 fractional bits, so shifting by 13 also halves: roadWidth 600 at
                // scale 4096 gives a half width of 300 pixels.
                int halfWidth = (roadWidth * scales[rowIdx]) >> 13;
                int lineHalf = (10 * scales[rowIdx]) >> 13;
                int lineWidth = lineHalf << 1;
                // trackPos divided by 8, plus the row depth, gives the distance along the lap
                // shown on this row.
                int mapY = (owner.trackPos >> 3) + rowDepth;
                // Wrap around at the end of the lap
                if (mapY > Racer.trackLength >> 3) {
                    mapY -= Racer.trackLength >> 3;
                }

                // Start/finish line
                if (mapY > 500 && mapY < 520) {
                    g.setColor(0xff0000);
                    g.drawLine(centerX - halfWidth, baseY, centerX + halfWidth, baseY);
                } else {
                    // Alternating light and dark bands
                    if ((mapY & 0xff) > 128) {
                        g.setColor(darkColor);
                        g.drawLine(0, baseY, 176, baseY);
                        g.setColor(lightColor);
                        g.drawLine(centerX - halfWidth, baseY, centerX + halfWidth, baseY);
                    } else {
                        g.setColor(grayColor);
                        g.drawLine(centerX - halfWidth, baseY, centerX + halfWidth, baseY);
                    }

                    // Road markings depend on the track's background image
                    if (imageId == 13) {
                        if ((mapY & 0x7f) > 64) {
                            g.setColor(0xffffff);
                            g.drawLine(centerX - lineHalf, baseY, centerX + lineHalf, baseY);
                        }
                        g.setColor(0xccbb22);
                        g.drawLine(centerX - halfWidth + lineWidth, baseY, centerX - halfWidth + lineWidth + lineWidth, baseY);
                        g.drawLine(centerX + halfWidth - lineWidth - lineWidth, baseY, centerX + halfWidth - lineWidth, baseY);
                    } else if (imageId == 14) {
                        g.setColor(0xffffff);
                        g.drawLine(centerX - lineHalf, baseY, centerX + lineHalf, baseY);
                        if ((mapY & 0x7f) > 64) {
                            g.drawLine(centerX - halfWidth + lineWidth, baseY, centerX - halfWidth + lineWidth + lineWidth, baseY);
                            g.drawLine(centerX + halfWidth - lineWidth - lineWidth, baseY, centerX + halfWidth - lineWidth, baseY);
                        }
                    } else {
                        g.setColor(0xffffff);
                        if ((mapY & 0x7f) > 64) {
                            g.drawLine(centerX - lineHalf, baseY, centerX + lineHalf, baseY);
                        }
                        g.drawLine(centerX - halfWidth, baseY, centerX - halfWidth + lineWidth, baseY);
                        g.drawLine(centerX + halfWidth - lineWidth, baseY, centerX + halfWidth, baseY);
                    }
                }
            }
            baseY++;
        }
    }

    public void allocateBuffers() {
        xs = new int[180];
        rowDepths = new int[180];
        scales = new int[180];

        grayColor = TrackPalette.grayShades[variant];
        lightColor = TrackPalette.lightGrays[variant];
        darkColor = TrackPalette.midShades[variant];
        imageId = imageIds[variant];

        if (background == null) {
            background = GameScreen.loadImage(imageIds[variant]);
            hillImage = GameScreen.loadImage(imageIds[variant] + 6);
        }
        disposed = false;
    }

    public void release() {
        disposed = true;
        xs = null;
        rowDepths = null;
        scales = null;
        background = null;
        hillImage = null;
        overlayImage = null;
        System.gc();
    }
}
