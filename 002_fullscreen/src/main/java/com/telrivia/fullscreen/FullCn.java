/*
 * Full-screen Canvas base that reports a fixed 240 by 299 size instead of querying the device.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 299;
    }

    protected FullCn() {
        setFullScreenMode(true);
    }
}
