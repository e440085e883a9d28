package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One-pixel control the main menu adds on request; it takes no keys and draws nothing.
 */
public final class EmptyControl extends InputControl {
    public EmptyControl(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
    }

    /**
     * Keys are ignored, but routeKey still counts this control as having taken any key it is
     * registered for.
     */
    public final void handleKey(int code, int kind) throws Exception {
    }

    public final void update() throws Exception {
    }

    public final void paint(Graphics g) {
    }
}
