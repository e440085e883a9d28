/*
 * Drawable image with frames: sizes, frame count, drawing one frame at a point, and release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * a drawable cache item
 *
 */
public interface Sprite
{
    public void release();
    public void drawFrame( Graphics g, int frame, int x, int y );

    public int getWidth();
    public int getHeight();
    public int getFrameCount();
}
