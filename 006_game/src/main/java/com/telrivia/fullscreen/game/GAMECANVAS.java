/*
 * Puts a GameCanvas into full-screen mode, passes each key press, release and repeat through one
 * code-translation table, and forwards the result to empty upper-case hooks that subclasses
 * override.
 */
package com.telrivia.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {
    public GAMECANVAS(boolean flag) {
        super(flag);
        setFullScreenMode(true);
    }

    /**
     * Seven codes from -1 to -7 are remapped and every other code passes through unchanged; for
     * example, -5 becomes -26, while 50 stays 50.
     */
    private int translateNokiaKeyToSiemensFull(int keyChar) {
        int i;
        switch (keyChar) {
            case -5:
                i = -26;
                break;
            case -4:
                i = -62;
                break;
            case -3:
                i = -61;
                break;
            case -7:
                i = -4;
                break;
            case -2:
                i = -60;
                break;
            case -6:
                i = -1;
                break;
            case -1:
                i = -59;
                break;
            default:
                i = keyChar;
                break;
        }
        return i;
    }



    public void KEYPRESSED(int i) {
    }
    /**
     * Subclasses should override KEYPRESSED rather than this method, so that they receive the
     * translated code.
     */
    public void keyPressed(int i) {
        KEYPRESSED(this.translateNokiaKeyToSiemensFull(i));
    }


    public void KEYRELEASED(int i) {
    }
    public void keyReleased(int i) {
        KEYRELEASED(this.translateNokiaKeyToSiemensFull(i));
    }

    public void KEYREPEATED(int i) {
    }
    public void keyRepeated(int i) {
        KEYREPEATED(this.translateNokiaKeyToSiemensFull(i));
    }


    /**
     * The size is fixed and ignores the real display, so any layout based on getWidth and
     * getHeight assumes 176 by 204.
     */
    public int getWidth() {
        return 176;
    }
    public int getHeight() {
        return 204;
    }
}
