/*
 * Map tile that animates at random intervals and, once visited, sends its payload over the next
 * two ticks. visit() sets state 2 and loads the payload with the visitor's capacity; tick() then
 * calls beginPayload() and sendPayload() and moves to state 3, and the following tick calls
 * endPayload() and returns to state 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * a tile which sends its payload when visited and animates periodically
 *
 */
public final class TimedTile extends Entity implements Visitor
{
    /** payload generator */
    private Payload payload;

    /**
     * Map time after which the next animation frame is due.
     */
    private long nextTick;


    public TimedTile( int type, DataInputStream in, Context context ) throws IOException
    {
        super( type, in, context );

        payload = new Payload( in );

        // The first frame falls at least 200 time units after load, plus Context.randomDelay(300).
        nextTick = context.time + 200L + Context.randomDelay( 300 );
    }

    public final void save( DataOutputStream outputStream ) throws IOException
    {
        super.save( outputStream );

        payload.save( outputStream );
    }

    //--------------------------------------------------------------------------

    public final Rect tick() throws Exception
    {
        Rect result = null;

        if (null != tiles[0]) {
            if (map.time > nextTick) {
                animation.tick();
                nextTick = map.time + 200L + Context.randomDelay( 300 );
            }

            // While placed, the tile's rectangle is returned every tick, so it is redrawn even
            // without a new frame.
            result = new Rect( tiles[0].x, tiles[0].y, width, height );
        }

        if (2 == state) {
            map.beginPayload();
            map.sendPayload( payload );

            state = 3;
            
        } else if (3 == state) {
            map.endPayload();

            state = 0;
        }

        return result;
    }

    //--------------------------------------------------------------------------

    public final boolean isInteractive()
    {
        return true;
    }

    public final void visit( StatusObject owner )
    {
        // trigger
        state = 2;

        payload.setValue( owner.getCapacity() );
    }

    //--------------------------------------------------------------------------

    public final boolean tryMove( int x, int y )
    {
        // Leaves its current layer first; if the new place fails, the tile stays off the map and
        // false is returned.
        if (null != tiles[0]) {
            map.remove( this, tiles[0].x, tiles[0].y, index );
            clearTiles();
        }

        if (map.place( this, x, y, index )) {
            placeAt( x, y );
        } else {
            System.out.println( "Failed setting layer: [" + x + ',' + y + ',' + index + "] for " + toString() );
            return false;
        }

        return true;
    }
}
