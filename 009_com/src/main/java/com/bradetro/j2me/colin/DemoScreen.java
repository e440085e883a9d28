/*
 * Runs a demo race on top of RaceCanvas when the player stays idle. An IdleTask on a
 * java.util.Timer calls startDemo after 60 seconds. startDemo picks a random unlocked track and
 * car and loads the game, and each frame run() steers the player along its lane before the normal
 * frame step. The demo ends after 30 seconds, on one of three keys, or when the canvas is hidden.
 * endDemo then returns to the main menu and arms a fresh idle task. demoRunning and loading are
 * shared with RaceCanvas and read by the key, paint and frame paths.
 */
package com.bradetro.j2me.colin;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public class DemoScreen extends RaceCanvas {
    /**
     * Replaced with a new instance whenever the timer is re-armed, since a java.util.TimerTask
     * cannot be scheduled again once it has been cancelled or has run.
     */
    public IdleTask idleTask;
    public Timer timer;
    /**
     * Set when the demo starts driving, so the 30 second limit in updateDemo does not count
     * loading time.
     */
    public long demoStartTime;
    /**
     * Flips every 8 frames to blink the banner.
     */
    public boolean demoBlink;

    public DemoScreen(ColinMidlet midlet) {
        super(midlet, 1);
        idleTask = new IdleTask(this, this);
        timer = new Timer();
        // Start the demo after a minute without input
        timer.schedule(idleTask, 60000L);
    }

    public void KEYPRESSED(int key) {
        if (demoRunning) {
            // Other keys are swallowed during a demo, and even the ending keys are ignored while
            // loading is true.
            if (!loading && (key == 22 || key == 21 || key == 20)) {
                endDemo();
            }
        } else {
            super.KEYPRESSED(key);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (!loading && demoRunning && demoBlink) {
            drawBanner(g, "Demo", "Demo");
        }
    }

    /**
     * The text argument is ignored; the message depends only on whether a demo is running.
     */
    public void drawMessage(Graphics g, String text) {
        if (demoRunning) {
            super.drawMessage(g, "Demo Loading...");
        } else {
            super.drawMessage(g, "Loading\u2026");
        }
    }

    public void run() {
        if (demoRunning) {
            updateDemo();
        }
        super.run();
    }

    public void hideNotify() {
        if (demoRunning) {
            endDemo();
        } else {
            super.hideNotify();
        }
    }

    public void startDemo() {
        if (midlet.raceActive || demoRunning) {
            return;
        }
        idleTask.cancel();
        demoRunning = true;
        pickRandomSlot();
        // Each step may be interrupted by a key press that ends the demo
        if (!demoRunning) {
            loading = false;
            return;
        }
        midlet.menu.prepare();
        if (!demoRunning) {
            loading = false;
            return;
        }
        loading = true;
        progress = 0;
        if (!demoRunning) {
            loading = false;
            return;
        }
        midlet.display.setCurrent(this);
        if (!demoRunning) {
            loading = false;
            return;
        }
        loadGame();
        if (!demoRunning) {
            loading = false;
            return;
        }
        loadImages(false);
        paused = false;
        if (!demoRunning) {
            loading = false;
            return;
        }
        demoStartTime = System.currentTimeMillis();
        resumeGame();
        placeCar();
        loading = false;
    }

    public void endDemo() {
        // Cleared first so that a startDemo still between its steps sees it and stops.
        demoRunning = false;
        stopTicker();
        finished = true;
        releaseGame();
        midlet.raceActive = false;
        midlet.showMainMenu();
        idleTask.cancel();
        idleTask = new IdleTask(this, this);
        timer.schedule(idleTask, 60000L);
        midlet.menu.selectedIndex = 1;
    }

    /**
     * Walks bits 0-9 of unlockedTrackMask to find the position of the slot-th set bit, counting
     * from 0, and stores it in stage. With mask 1011 in binary (tracks 0, 1 and 3) and slot 2,
     * bits 0 and 1 bring slot to 0, bit 2 passes with slot unchanged, and bit 3 breaks with count
     * 3. If fewer than slot + 1 bits are set, count ends at 10.
     */
    public void pickRandomSlot() {
        int slot;
        int carType;
        int count;
        int r = random.nextInt();
        // Taking the absolute value leaves Integer.MIN_VALUE negative, so slot and carType can come
        // out negative in that one case.
        slot = r > 0 ? r : -r;
        slot %= midlet.trackCount;
        r = random.nextInt();
        carType = r > 0 ? r : -r;
        carType %= midlet.carCount;
        count = 0;
        // Map the random slot onto the unlocked tracks
        for (int i = 0; i < 10; i++) {
            if (slot != 0 || (1 << i & midlet.unlockedTrackMask) == 0) {
                if ((1 << i & midlet.unlockedTrackMask) != 0) {
                    slot--;
                }
                count++;
            } else {
                break;
            }
        }
        this.carType = carType;
        stage = count;
    }

    public void placeCar() {
        player.setDriveMode(1);
        player.trackPos = trackLength;
        player.speed = 0;
        player.power--;
        countdown = -1;
        player.setLane((byte) 2);
        race.prepareFrame();
    }

    public void updateDemo() {
        player.heading = race.track.trackAngle;
        player.pickLane(true);
        int lateral = player.lateral;
        // Steer towards the chosen lane by at most 30 per frame
        if (lateral < Racer.laneOffsets[player.laneIndex] - 30) {
            // Moves 30 per frame toward the lane offset: with an offset of 100, lateral 20 becomes
            // 50 this frame, and lateral 95 snaps straight to 100.
            player.lateral += 30;
        } else if (lateral > Racer.laneOffsets[player.laneIndex] + 30) {
            player.lateral -= 30;
        } else if (lateral != Racer.laneOffsets[player.laneIndex]) {
            player.lateral = Racer.laneOffsets[player.laneIndex];
        }
        if (Racer.frameCounter % 8 == 0) {
            demoBlink = !demoBlink;
        }
        if (System.currentTimeMillis() - demoStartTime > 30000) {
            endDemo();
        }
    }

    public void postponeDemo() {
        // cancel() returns true only if the task had not yet run, so the timer is re-armed;
        // otherwise the demo has started and this call ends it through a key press.
        if (idleTask.cancel()) {
            idleTask = new IdleTask(this, this);
            timer.schedule(idleTask, 60000L);
        } else {
            // 20 is one of the keys that end a running demo, unless loading is set.
            KEYPRESSED(20);
        }
    }
}
