import com.telrivia.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: the screen size, 16.16 fixed-point and clip helpers used by the layout
 * interfaces and ScreenTransition, and the run state the MIDlet pauses, resumes and destroys.
 */
abstract class GameCanvas extends FullCn {
    static GameCanvas canvas;
    static Display display;
    // Graphics being painted, for the clip helpers.
    static Graphics graphics;
    // Ticks (milliseconds) elapsed in the last frame.
    static int frameTicks;
    static boolean paused;
    static boolean running;

    GameCanvas(Display display) {
        canvas = this;
        GameCanvas.display = display;
    }

    static int getScreenWidth() {
        return canvas.getWidth();
    }

    static int getScreenHeight() {
        return canvas.getHeight();
    }

    // Integer to 16.16 fixed point.
    static int scaled(int value) {
        return value << 16;
    }

    static int multiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    static int inverse(int value) {
        return (int) ((1L << 32) / value);
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int clipX() {
        return graphics.getClipX();
    }

    static int clipY() {
        return graphics.getClipY();
    }

    static int clipWidth() {
        return graphics.getClipWidth();
    }

    static int clipHeight() {
        return graphics.getClipHeight();
    }

    static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static void pauseGame() {
        paused = true;
    }

    static void destroyGame() {
        running = false;
    }

    void resume() {
        paused = false;
        display.setCurrent(this);
    }
}
