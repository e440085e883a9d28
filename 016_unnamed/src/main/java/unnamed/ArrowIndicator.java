/*
 * Draws an up triangle at the top and a down triangle at the bottom of a square aligned inside the
 * widget, each only while its flag is set. updateArrows sets the flags from a list position and
 * repaints only when one changes; paint just reads them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ArrowIndicator
    extends Widget
{
    public int color;
    private boolean showUp = false;
    private boolean showDown = false;

    public ArrowIndicator( Container container, int x, int y, int width, int height, int hAlign, int vAlign )
    {
	super( container, x, y, width, height, hAlign, vAlign );
	prefWidth = prefHeight = height;
	color = 0xFFFFFF;
    }

    public final void paint( Graphics target )
    {
	if( visible )
	{
	    // Half the square's side, e.g. height 10 gives size 5: four rows 1, 3, 5 and 7 px wide,
	    // the down arrow mirrored to end at the square's bottom.
	    int size = prefHeight >> 1;
            int centerX = x + align( width, prefWidth, hAlign, true ) + size;
            int bottomY = y + align( height, prefHeight, vAlign, true );

	    target.setColor( color );
	    if( showUp )
            {
                for( int iter = 0; iter < size - 1; iter++ )
                {
                    target.drawLine( centerX - iter, bottomY + iter, centerX + iter, bottomY + iter );
                }
            }
	    if( showDown )
            {
                for( int iter = size - 2; 0 <= iter; iter-- )
                {
                    target.drawLine( centerX - iter, ( bottomY + ( size << 1 ) ) - iter, centerX + iter, ( bottomY + ( size << 1 ) ) - iter );
                }
            }
	}
    }

    public final void updateArrows( int offset, int selected, int max )
    {
	boolean flag;

	// Up shows while offset is above 0; down while selected is before the last index, e.g. max 5
	// and selected 4 hides it.
	if( ( flag = 0 < offset ) != showUp )
	{
	    showUp = flag;
	    repaint();
	}
	if( ( flag = selected < max - 1 ) != showDown )
	{
	    showDown = flag;
	    repaint();
	}
    }
}
