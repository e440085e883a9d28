package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws an actor with the frame of the direction it faces.
 */
public final class TilePainter extends Animation {
    private final Actor actor;

    public TilePainter(Actor actor) {
        this.actor = actor;
    }

    public final void paint(Graphics g, int viewX, int viewY) {
        if (null != sprite) {
            // facing is the frame index; a facing past the last frame falls back to frame 0.
            frame = (actor.facing < sprite.getFrameCount()) ? actor.facing : 0;
            // viewY is the bottom edge; the sprite is drawn upward from it.
            sprite.drawFrame(g, frame, viewX, viewY - sprite.getHeight());
        }
    }
}
