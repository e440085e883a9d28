package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows up to three frames in turn, one step per delay, then sends 1110 once nextScreen is
 * running.
 */
public final class Slideshow
    extends InputControl
{
    private Image[] frames;
    /**
     * Starts at -1 so nothing draws before the first update.
     */
    private int frameIndex = -1;
    public GameSave nextScreen;
    private int frameDelay;
    private long lastFrameTime;

    public Slideshow( Container container, int x, int y, int width, int height, int layoutWidth, int layoutHeight, Image idleIndex, Image activeImage, Image imageIndex, int delay )
    {
	super( container, x, y, width, height, layoutWidth, layoutHeight );
	frames = new Image[ 3 ];
	frames[ 0 ] = idleIndex;
	frames[ 1 ] = activeImage;
	frames[ 2 ] = imageIndex;
	frameDelay = delay;
	// MIN_VALUE makes the first update step at once.
	lastFrameTime = Long.MIN_VALUE;
    }

    public final void releaseImages()
    {
	frames = null;
    }

    public final void paint( Graphics target )
    {
	if( visible )
        {
	    target.setColor( 0xFFFFFF );
	    target.fillRect( x, y, width, height );
	    // Past the last frame or on a null image only the white fill is drawn.
	    if( 0 <= frameIndex && frames.length > frameIndex && null != frames[ frameIndex ] )
            {
                target.drawImage( frames[ frameIndex ], x + ( width >> 1 ), y + ( height >> 1 ), 3 );
            }
        }
    }

    public final void handleKey( int keyCode, int repeatCount )
        throws Exception
    {
    }

    public final void update()
        throws Exception
    {
	if( visible )
        {
            long now = screen.collectUpdate();

            // The delay is kept from this update's time, so a late update pushes the next one
            // later too.
            if( now > lastFrameTime )
            {
                lastFrameTime = now + frameDelay;
                // It moves on only after at least one frame has been shown.
                if( -1 < frameIndex && nextScreen.isRunning() )
                {
                    screen.dispatchEvent( 1110, (Object)null );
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
