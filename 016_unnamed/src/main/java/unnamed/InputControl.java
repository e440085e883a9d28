package unnamed;

/**
 * Widget that takes keys registered with its screen and is updated every frame.
 */
public abstract class InputControl extends Widget {
    public GameScreen screen;

    public InputControl(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
        // Keeps the parent's canvas so subclasses can register keys and read the frame time.
        screen = parent.canvas;
    }

    /**
     * kind is GameScreen.KEY_PRESSED, KEY_REPEATED or KEY_RELEASED.
     */
    public abstract void handleKey(int code, int kind) throws Exception;

    public abstract void update() throws Exception;
}
