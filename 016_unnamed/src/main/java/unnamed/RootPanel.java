/*
 * Root container for the whole canvas: setActive() passes the flag to each child, then repaints
 * the full canvas area only when the root's own flag changes.
 */
package unnamed;

/**
 * top/root level panel
 *
 */
public final class RootPanel extends Container
{
    public RootPanel( GameScreen screen )
    {
        super( screen );
    }

    //--------------------------------------------------------------------------

    public final void setActive( boolean value )
    {
        for (int i = 0, size = children.size(); i < size; ++i) {
            ((Widget) children.elementAt( i )).setActive( value );
        }

        if (active != value) {
            active = value;
            repaint( 0, 0, canvas.getWidth(), canvas.getHeight() );
        }
    }

    //--------------------------------------------------------------------------
}
