/*
 * A one-shot timer task that starts the demo on the given screen when its Timer fires.
 */
package com.bradetro.j2me.colin;

import java.util.TimerTask;

public class IdleTask extends TimerTask {
    public DemoScreen canvas;
    private final DemoScreen owner;

    public IdleTask(DemoScreen demoScreen, DemoScreen canvas) {
        this.owner = demoScreen;
        this.canvas = canvas;
    }
    
    public void run() {
        canvas.startDemo();
    }
}
