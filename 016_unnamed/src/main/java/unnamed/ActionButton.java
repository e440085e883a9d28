/*
 * Binds any number of key codes to one event id. While the button is active, its keys are
 * registered with the screen, and a key press reaching handleKey sends key to the parent
 * container's onEvent. It draws and updates nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Invisible key binding: while active, a press of one of its keys sends key as an event to the
 * container.
 */
public class ActionButton extends InputControl {
    public int key;
    private int[] keys = new int[0];
    public boolean active;

    public ActionButton(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
    }

    /**
     * Grows the array by one per call, so duplicate codes are kept. A key added while active is
     * registered at once; otherwise setActive registers it later.
     */
    public final void addKey(int code) {
        int[] more = new int[keys.length + 1];
        System.arraycopy(keys, 0, more, 0, keys.length);
        more[keys.length] = code;
        keys = more;
        if (active) {
            screen.register(code, this);
        }
    }

    public void setActive(boolean value) {
        // The guard keeps repeated calls from registering or unregistering every key twice.
        if (active != value) {
            active = value;
            for (int i = 0; i < keys.length; ++i) {
                if (active) {
                    screen.register(keys[i], this);
                } else {
                    screen.unregister(keys[i], this);
                }
            }
        }
    }

    public void handleKey(int code, int kind) throws Exception {
        if (active && (GameScreen.KEY_PRESSED == kind)) {
            parent.onEvent(key, this);
        }
    }

    public void update() throws Exception {
    }

    public void paint(Graphics g) {
    }
}
