package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Subclasses override the upper-case KEYPRESSED, KEYRELEASED and KEYREPEATED hooks; the Canvas key
 * callbacks here only translate the code and forward it.
 */
public abstract class FullCn extends Canvas {
    /**
     * Maps the E398 soft key codes -22 and -21 to their positive counterparts;
     * every other key code is passed through unchanged.
     */
    private int translateE398KeyToVxxxSoft(int inputKeycode) {
        int keycode = inputKeycode;

        switch (keycode) {
            // For example, -22 arrives and 22 is delivered, so handlers test only the positive
            // codes.
            case -22:
                keycode = 22;
                break;
            case -21:
                keycode = 21;
                break;
        }

        return keycode;
    }

    public void KEYPRESSED(int inputKeycode) {
    }

    /**
     * {@inheritDoc}
     */
    public void keyPressed(int inputKeycode) {
        KEYPRESSED(translateE398KeyToVxxxSoft(inputKeycode));
    }

    public void KEYRELEASED(int inputKeycode) {
    }

    /**
     * {@inheritDoc}
     */
    public void keyReleased(int inputKeycode) {
        KEYRELEASED(translateE398KeyToVxxxSoft(inputKeycode));
    }

    public void KEYREPEATED(int inputKeycode) {
    }

    /**
     * {@inheritDoc}
     */
    public void keyRepeated(int inputKeycode) {
        KEYREPEATED(translateE398KeyToVxxxSoft(inputKeycode));
    }

    public int getWidth() {
        // Fixed size regardless of the real display, so layout code always sees 176 by 204.
        return 176;
    }
    public int getHeight() {
        return 204;
    }

    /**
     * Create an instance of FullCn in fullscreen mode.
     */
    protected FullCn() {
        // Runs during construction, before any subclass constructor body executes.
        setFullScreenMode(true);
    }
}
