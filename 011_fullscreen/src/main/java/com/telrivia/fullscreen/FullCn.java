package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    // Reports a fixed 160x220 screen size regardless of the device
    public int getWidth() {
        return 160;
    }

    /**
     * Fixed height pairs with the fixed 160 width, ignoring the real display size.
     */
    public int getHeight() {
        return 220;
    }

    protected FullCn() {
        super();
        // Switching to full-screen in the constructor means every subclass canvas starts without
        // title or softkey areas.
        setFullScreenMode(true);
    }
}
