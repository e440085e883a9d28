/*
 * Transition whose neighbour cells sit one step off from the base class's: types 250/254 and
 * 252/256 start one column further right, and 251/255/258 start at top instead of top + 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MirroredTransition
    extends Transition
{
    public MirroredTransition( int id, DataInputStream in, Context context )
        throws IOException
    {
	super( id, in, context );
    }

    public final void linkTile( int left, int top, int index )
    {
	switch( type )
        {
	case 250:
	case 254:
            links[ index ] = map.getTile( left + index + 1, top + 1 );
            return;

	case 251:
	case 255:
	case 258:
            links[ index ] = map.getTile( left - 1, top + index );
            return;

	case 252:
	case 256:
            links[ index ] = map.getTile( left + index + 1, top - 1 );
            return;

	case 253:
	case 257:
            links[ index ] = map.getTile( left + 1, top + index );
            return;
        }
    }

}
