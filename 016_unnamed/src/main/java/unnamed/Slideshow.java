/*
 * lastFrameTime starts at Long.MIN_VALUE and frameIndex at -1, so the first update shows frame 0
 * at once without trying to load. Each later update past the deadline first asks the game to load
 * resources: true sends the event and deactivates, false moves on to the next frame. Indexes past
 * the last image or null images show only the white fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows up to three frames in turn, one step per delay, then sends 1110 once the game has
 * loaded.
 */
public final class Slideshow
    extends InputControl
{
    private Image[] frames;
    private int frameIndex = -1;
    public GameSave game;
    private int frameDelay;
    private long lastFrameTime;

    public Slideshow( Container container, int x, int y, int width, int height, int hAlign, int vAlign, Image first, Image second, Image third, int delay )
    {
	super( container, x, y, width, height, hAlign, vAlign );
	frames = new Image[ 3 ];
	frames[ 0 ] = first;
	frames[ 1 ] = second;
	frames[ 2 ] = third;
	frameDelay = delay;
	lastFrameTime = Long.MIN_VALUE;
    }

    public final void releaseImages()
    {
	// Drops the image references.
	frames = null;
    }

    public final void paint( Graphics target )
    {
	if( visible )
        {
	    target.setColor( 0xFFFFFF );
	    target.fillRect( x, y, width, height );
	    // An index outside 0..2 or a null image leaves only the white background.
	    if( 0 <= frameIndex && frames.length > frameIndex && null != frames[ frameIndex ] )
            {
                target.drawImage( frames[ frameIndex ], x + ( width >> 1 ), y + ( height >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
            }
        }
    }

    public final void handleKey( int code, int kind )
        throws Exception
    {
    }

    public final void update()
        throws Exception
    {
	if( visible )
        {
            long now = screen.getFrameTime();

            if( now > lastFrameTime )
            {
                // Next step is due frameDelay ms after this one.
                lastFrameTime = now + frameDelay;
                // The -1 check keeps loading from starting before the first frame is shown; game
                // must be set before updates run.
                if( -1 < frameIndex && game.loadResources() )
                {
                    screen.dispatchEvent( 1110, null );
                    setActive( false );
                }
                else
                {
                    frameIndex++;
                    repaint();
                }
            }
        }
    }

}
