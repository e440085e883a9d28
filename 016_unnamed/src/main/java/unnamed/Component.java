/*
 * A panel with a fixed screen rectangle; setActive() passes the flag to each child widget and
 * repaints only that rectangle when the panel's own flag changes.
 */
package unnamed;

/**
 * top-level panel
 *
 */
public abstract class Component extends Container
{
    /** component x-coord in screen space */
    public final int originX;

    /** component y-coord in screen space */
    public final int originY;

    /** component width */
    public final int width;

    /** component height */
    public final int height;


    public Component( GameScreen screen, int x, int y, int width, int height )
    {
        super( screen );

        originX = x;
        originY = y;

        this.width = width;
        this.height = height;
    }

    //--------------------------------------------------------------------------

    public void setActive( boolean value )
    {
        // Children get the flag even when this panel's flag is unchanged; each child is cast to
        // Widget.
        for (int i = 0, size = children.size(); i < size; ++i) {
            ((Widget) children.elementAt( i )).setActive( value );
        }

        // Only a real change repaints, so repeated calls with the same value cause no redraw.
        if (active != value) {
            active = value;
            repaint( originX, originY, width, height );
        }
    }

    //--------------------------------------------------------------------------
}
