package unnamed;

/**
 * Sends key once its duration has run out or one of its keys is pressed, whichever is first.
 */
public final class Fader extends ActionButton {
    private int duration;
    private long start;

    public Fader(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
    }

    public final void setDuration(int ms) {
        duration = ms;
    }

    public final void handleKey(int code, int kind) throws Exception {
        if (active && (GameScreen.KEY_PRESSED == kind)) {
            // Deactivating before sending means a later key or timeout cannot send key a second
            // time.
            setActive(false);
            parent.onEvent(key, this);
        }
    }

    public final void update() throws Exception {
        if (active) {
            long now = screen.getFrameTime();
            // A start of 0 marks the first active frame and timing begins there. So even a
            // duration of 0 fires one update later, never on the first one.
            if (0 == start) {
                start = now;
            } else if (now - start >= duration) {
                setActive(false);
                parent.onEvent(key, this);
            }
        }
    }
}
