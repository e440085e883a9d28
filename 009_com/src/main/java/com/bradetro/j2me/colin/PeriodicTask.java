/*
 * Scheduling starts in the constructor with no delay, so the first run() can happen on the timer
 * thread before the constructor returns.
 */
package com.bradetro.j2me.colin;

import java.util.Timer;
import java.util.TimerTask;

// Runs a Runnable repeatedly on its own timer
public class PeriodicTask extends TimerTask {
    private Runnable task;
    private Timer timer;

    PeriodicTask(Runnable runnable, int period) {
        this.task = runnable;
        this.timer = new Timer();
        timer.schedule(this, 0L, period);
    }

    public void run() {
        task.run();
    }

    /**
     * The null check turns repeat calls into no-ops.
     */
    void cancelTimer() {
        if (timer != null) {
            this.cancel();
            timer.cancel();
            timer = null;
        }
    }
}
