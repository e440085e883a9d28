package com.valroto.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Config;

/**
 * Shared texts, positions and backdrops of the screens.
 */
final class GameText {
    // difficulty choice (state 16) and story pages (state 101); no screen leads there
    static final int[][] positions = { { 120, 100 }, { 120, 200 }, { 120, 300 } };
    static final String[] labels = { "", "", "" };
    static final String[] stories = {};
    private static Image shade;

    /**
     * Dims the screen behind the dialog banner.
     */
    static void drawBackground(Graphics g) {
        paintOverlay(g);
    }

    /**
     * Half-transparent black over the whole screen.
     */
    static void paintOverlay(Graphics g) {
        if (shade == null) {
            int w = Config.getInstance().getWidth();
            int h = Config.getInstance().getHeight();
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0x80000000;
            }
            shade = Image.createRGBImage(argb, w, h, true);
        }
        g.drawImage(shade, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Seconds as the glyphs m, ':', s, s of the /timenum.png strip (glyph 10 is the colon).
     */
    static int[] splitTime(int seconds) {
        return new int[] { seconds / 60 % 10, 10, seconds % 60 / 10, seconds % 10 };
    }
}
