/*
 * Draws one frame of the sprite above the given view point, raised by the sprite height plus three
 * tiles, and draws nothing until a sprite is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelRenderer
    extends Animation
{
    private Card card;

    public LabelRenderer( Card card )
    {
	this.card = card;
    }

    public final void paint( Graphics target, int viewX, int viewY )
    {
	if( null != sprite )
        {
	    // Card level 1 picks frame 0.
	    int frameNum = card.getLevel() - 1;

	    sprite.drawFrame( target, frameNum, viewX, viewY - sprite.getHeight() - ( card.tileSize * 3 ) );
        }
    }
}
