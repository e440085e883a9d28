/*
 * Moves a map object: tryMove takes it off its old cells, then places it at the new spot. If place
 * fails, it logs and returns false, leaving the object removed from the map. It never counts as
 * interactive.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileLayer
    extends MapObject
{
    public TileLayer( int id, DataInputStream in, Context context )
        throws IOException
    {
	super( id, in, context );
    }

    public final boolean tryMove( int posX, int posY )
    {
	if( null != tiles[ 0 ] )
        {
	    map.remove( this, tiles[ 0 ].x, tiles[ 0 ].y, index );
	    clearTiles();
        }

	if( map.place( this, posX, posY, index ) )
        {
	    placeAt( posX, posY );
	    return true;
        }
	System.out.println( new StringBuffer().append( "Failed setting layer: [" ).append( posX ).append( ',' ).append( posY ).append( ',' ).append( index ).append( "] for " ).append( toString() ).toString() );

	return false;
    }

    public final boolean isInteractive()
    {
	return false;
    }
}
