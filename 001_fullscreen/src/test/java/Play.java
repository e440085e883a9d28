import java.util.Random;
import java.util.function.BooleanSupplier;

import testkit.Host;

/**
 * Starts MainMidlet once for all tests, then stops its frame thread and runs the frames itself
 * (GameCanvas.updateFrame), so a test plays seconds of game time in milliseconds. Keys go in
 * through the canvas's own key callbacks.
 */
public class Play
{
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Called by every test. The frame thread is stopped only on the first call, and later calls
     * only set running again.
     */
    static void boot()
    {
        Sprite.musicDisabled = true;
        // A canvas means an earlier test already booted. The frame thread is gone by then, so only
        // running needs restoring.
        if (Control.canvas != null)
        {
            MainMidlet.running = true;
            return;
        }
        Host.start("MainMidlet", 176, 204, true);
        Host.sleep(200);
        MainMidlet midlet = MainMidlet.instance;
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the first screen to reach drawState 1 before taking over the
        // frames.
        while ((Control.canvas.currentScreen == null || Control.canvas.currentScreen.drawState != 1)
            && System.currentTimeMillis() < end)
        {
            Host.sleep(20);
        }
        // the thread leaves its loop; without an instance it ends before notifyDestroyed
        MainMidlet.instance = null;
        MainMidlet.running = false;
        // Finds the thread that is inside GameCanvas.run by its stack and waits for it to end.
        // After that, only the test calls updateFrame.
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            for (StackTraceElement f : t.getStackTrace())
            {
                if (f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))
                {
                    try
                    {
                        t.join(10000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
        // Restored only after the thread has ended, so it cannot pick them up and carry on.
        MainMidlet.instance = midlet;
        MainMidlet.running = true;
        // A fixed seed makes random spawns the same on every run.
        LevelData.randomizer = new Random(7);
    }

    static void step(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            Control.canvas.updateFrame();
        }
    }

    static void press(int key)
    {
        Control.canvas.keyPressed(key);
    }

    static void release(int key)
    {
        Control.canvas.keyReleased(key);
    }

    static void hold(int key, int frames)
    {
        press(key);
        step(frames);
        release(key);
    }

    static void tap(int key)
    {
        // Two frames held and one frame released, so the release is seen before the next key.
        hold(key, 2);
        step(1);
    }

    /** Runs frames until done, at most frames of them. */
    static boolean until(BooleanSupplier done, int frames)
    {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++)
        {
            step(1);
        }
        return done.getAsBoolean();
    }

    static Control screen()
    {
        return Control.canvas.currentScreen;
    }

    /** The main menu, as after a game: it unloads the frames of the last level. */
    static Control menu()
    {
        boot();
        Control.canvas.currentScreen = null;
        Control.canvas.currentScreen = new Control((byte)2);
        return screen();
    }

    /** Loads story level number (mode 0) or the versus map (mode 1), and plays past its prompts. */
    static GameScreen level(int mode, int number)
    {
        menu();
        Control.playMode = (byte)mode;
        Control.levelNumber = number;
        Control.lives = 2;
        Control.canvas.currentScreen = new Control((byte)1);
        step(1);
        GameScreen s = (GameScreen)screen();
        // Taps '5' until no prompt or state 2 is left.
        while (s.waitingForKey || s.state == 2)
        {
            tap('5');
        }
        // In story mode the condition is already true, so this returns at once. Versus mode waits
        // up to 5 frames for ready.
        until(() -> s.ready || mode == 0, 5);
        return s;
    }

    /** Moves unit to (xPx, yPx) and runs a few frames. */
    static void put(LevelData unit, int xPx, int yPx)
    {
        // Positions are pixels shifted left by 10: 450 px is 460800.
        unit.posX = xPx << 10;
        unit.posY = yPx << 10;
        step(3);
    }
}
