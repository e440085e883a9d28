/*
 * Map entity that waits in state 0 until a player visit meets its trigger, then tick moves it from
 * state 1 to 3 and takes it off the map. While in state 0, placeAt attaches it to the neighbour
 * cells picked by linkTile, and clearTiles detaches them. save writes the two trigger fields in
 * the order the constructor reads them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Transition
    extends Entity
    implements Visitor
{
    public Cell[] links;
    private int triggerType;
    private int triggerArg;
    private Card pendingTarget;

    public Transition( int id, DataInputStream in, Context context )
        throws IOException
    {
	super( id, in, context );
	// A short trigger type, then a byte argument, after the base fields.
	triggerType = in.readShort();
	triggerArg = in.readByte();
	// One link slot per cell of the longer side minus one, e.g. 4x1 gives 3.
	links = new Cell[ Math.max( width, height ) - 1 ];
	pendingTarget = null;
    }

    public final void save( DataOutputStream out )
        throws IOException
    {
	super.save( out );
	out.writeShort( triggerType );
	out.writeByte( triggerArg );
    }

    public final Rect tick()
        throws Exception
    {
	Rect rect = null;

	// State 1 is set by visit; state 3 is set before tryMove so the object is taken off and not
	// placed again. The returned rect covers the old area, and tiles[0] must still be set here.
	if( 1 == state )
	{
	    int originX = tiles[ 0 ].x;
	    int originY = tiles[ 0 ].y;

	    state = 3;
	    tryMove( originX, originY );
	    rect = new Rect( originX, originY, width, height );
	    // Only the level trigger sets pendingTarget, so only that path releases a card.
	    if( null != pendingTarget )
	    {
		pendingTarget.release();
		pendingTarget = null;
	    }
	}
	return rect;
    }

    public final boolean isInteractive()
    {
	return true;
    }

    public final boolean tryMove( int posX, int posY )
    {
	if( null != tiles[ 0 ] )
        {
	    map.remove( this, tiles[ 0 ].x, tiles[ 0 ].y, index );
	    clearTiles();
        }

	// In state 3 the object stays off the map and still reports success.
	if( 3 != state )
        {
            if( map.place( this, posX, posY, index ) )
            {
                placeAt( posX, posY );
                return true;
            }
            System.out.println( new StringBuffer().append( "Failed setting layer: [" ).append( posX ).append( ',' ).append( posY ).append( ',' ).append( index ).append( "] for " ).append( toString() ).toString() );
            return false;
        }

        return true;
    }

    /**
     * Type 0 objects are treated as PlayerActor; trigger -1 opens at once, 20 needs a card, others
     * need the current card's level.
     */
    public final void visit( StatusObject visitor )
    {
	if( null != visitor && 0 == visitor.type )
        {
	    // Only state 0 reacts, so visits after opening change nothing.
	    if( 0 == state )
            {
                if( -1 == triggerType )
                {
                    state = 1;
                }
                else
                {
                    PlayerActor player = (PlayerActor)visitor;

                    if( 20 == triggerType )
                    {
                        if( player.hasCard( triggerArg ) )
                        {
                            state = 1;
                        }
                    }
                    else
                    {
                        Card tile = player.getCurrentCard();

                        if( null != tile && triggerArg == tile.getLevel() )
                        {
                            state = 1;
                            pendingTarget = tile;
                        }
                    }
                }
            }
        }
    }

    public final void placeAt( int posX, int posY )
    {
	super.placeAt( posX, posY );
	// Links are attached only while closed, so a reopened placement attaches none.
	if( 0 == state )
        {
            int tileCount = links.length;

            for( int iter = 0; iter < tileCount; iter++ )
            {
                linkTile( posX, posY, iter );
                if( null != links[ iter ] )
                {
                    links[ iter ].attach( this, false );
                }
            }
        }
    }

    public final void clearTiles()
    {
	super.clearTiles();
	int tileCount = links.length;

	for( int iter = 0; tileCount > iter; iter++ )
        {
	    if( null != links[ iter ] )
            {
		links[ iter ].detach( this, false );
            }
            // Every slot is cleared, including those already null.
            links[ iter ] = null;
        }
    }

    /**
     * Picks the neighbour cell for one link slot by type, e.g. type 250 at (5,7) slot 2 gives cell
     * (7,8); other types leave the slot unchanged.
     */
    public void linkTile( int left, int top, int index )
    {
	switch( type )
        {
	case 250:
	case 254:
            links[ index ] = map.getTile( left + index, top + 1 );
            return;

	case 251:
	case 255:
	case 258:
            links[ index ] = map.getTile( left - 1, top + index + 1 );
            return;

	case 252:
	case 256:
            links[ index ] = map.getTile( left + index, top - 1 );
            return;

	case 253:
	case 257:
            links[ index ] = map.getTile( left + 1, top + index );
            return;
        }
    }

}
