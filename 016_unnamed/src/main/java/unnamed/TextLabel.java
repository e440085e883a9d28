package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Soft-key label: a text that sends key when one of its keys is pressed; inactive it is neither
 * drawn nor listening.
 */
public final class TextLabel extends TextWidget {
    public int key;
    private final ActionButton button;

    public TextLabel(Container holder, int x, int y, int width, int height, int align, int slots) {
        super(holder, x, y, width, height, align, slots);
        // The hidden zero-size button does the key listening; the label only draws.
        button = new ActionButton(holder, x, y, 0, 0, 0, 0);
    }

    public final void addKey(int code) {
        button.addKey(code);
    }

    public final void setActive(boolean value) {
        // key is copied on every call, so a changed key takes effect on the next setActive.
        button.key = key;
        // Repaints only when the state changes.
        if (button.active != value) {
            button.setActive(value);
            repaint();
        }
    }

    public final void paint(Graphics g) {
        if (button.active) {
            super.paint(g);
        }
    }
}
