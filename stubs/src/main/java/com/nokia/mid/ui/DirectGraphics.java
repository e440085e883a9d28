/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. Written from
 * its callers in 002_fullscreen (SpriteAnimation), not from the maker's API: only what they call.
 */
package com.nokia.mid.ui;

/**
 * Nokia's interface also has named constants and more methods; this has neither.
 */
public interface DirectGraphics {

    /**
     * Draws width x height pixels read from pixels (offset, scanlength). format 4444: ARGB 4444
     * shorts, alpha kept when transparency is true. manipulation: 0 none, 8192 flip horizontal,
     * 16384 flip vertical, 90/180/270 degrees of anticlockwise rotation (90 and 270 swap width and
     * height on screen).
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
