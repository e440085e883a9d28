package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that switches to full-screen mode and reports a fixed 50x50 size.
 */
public abstract class FullCn extends Canvas {
    protected FullCn() {
        // Set in the constructor so every subclass starts full-screen.
        setFullScreenMode(true);
    }
    
    /**
     * Overrides Canvas size, so layout code sees 50x50 regardless of the actual display.
     */
    public int getWidth() {
        return 50;
    }
    
    public int getHeight() {
        return 50;
    }
}
