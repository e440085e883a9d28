package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * How a map object is drawn: a frame of its sprite, with the bottom at the given y.
 */
public abstract class Animation {
    public Sprite sprite;
    public int frame;

    /**
     * viewY is the bottom edge: Context passes (cell y + height) * tileSize.
     */
    public abstract void paint(Graphics g, int viewX, int viewY);

    /** Moves on to the next frame. */
    public void tick() {
        ++frame;
    }
}
