package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * a card on the map, which the player picks up
 *
 */
public final class Card extends Entity implements Visitor
{
    /**
     * Links to the tiles above, right, below and left, in that order; filled by placeAt and
     * cleared by clearTiles.
     */
    private Cell[] neighbors;

    /** tile type */
    public final int kind;

    private int targetType;
    private int targetValue;
    /**
     * References left; each release() takes one, and at zero or below the player removes this
     * card.
     */
    private int refCount;

    /** attached command */
    public Command command;    

    /**
     * Set in visit() together with state 1 and cleared in tick().
     */
    private PlayerActor owner;
    /**
     * Card whose level unlocked this tile; tick() releases it once and clears it.
     */
    private Card linked;


    public Card( int type, DataInputStream in, Context context ) throws IOException
    {
        super( type, in, context );
        
        targetType = in.readShort();
        // Signed byte, so values range from -128 to 127.
        targetValue = in.readByte();

        kind = in.readByte();
        refCount = in.readByte();

        // A stored count of 127 means unlimited, so release() never brings it to zero; save()
        // writes it back as 127.
        if (Byte.MAX_VALUE == refCount) {
            refCount = Integer.MAX_VALUE;
        }

        // The command format depends on the entity type read by the superclass: 20 and 22 have
        // their own readers, all others are read as DynamicText.
        if (20 == type) {
            command = new NamedItem( in );

        } else if (22 == type) {
            command = new ConditionalText( in );

        } else {
            command = new DynamicText( in );
        }

        // Stays all null until placeAt() fills it.
        neighbors = new Cell[4];
        owner = null;
        linked = null;
    }

    /**
     * Writes fields in the same order the constructor reads them; any change must be made in both
     * places.
     */
    public final void save( DataOutputStream outputStream ) throws IOException
    {
        super.save( outputStream );

        outputStream.writeShort( targetType );
        outputStream.writeByte( targetValue );
        outputStream.writeByte( kind );
        // Clamps to 127, so an unlimited count (Integer.MAX_VALUE) is saved as 127 and read back
        // as unlimited.
        outputStream.writeByte( (Byte.MAX_VALUE < refCount) ? Byte.MAX_VALUE : refCount );

        command.save( outputStream );
    }

    //--------------------------------------------------------------------------

    public final Rect tick() throws Exception
    {
        Rect result = null;

        // State 1 is set by visit() once the player has taken this tile; the tile then moves into
        // the player's cards.
        if (1 == state) {

            // visit() sets owner together with state 1, so it is set here.
            owner.addCard( this );

            if (null != tiles[0]) {
                result = new Rect( tiles[0].x, tiles[0].y, width, height );
                // The tile is taken off the grid and its neighbor links are dropped before it is
                // re-added to the level's entity list.
                map.remove( this, tiles[0].x, tiles[0].y, index );
                
                clearTiles();
                // The remove above clears only layer slots and leaves the entities entry;
                // addEntity adds only when absent, so no duplicate is made.
                map.addEntity( this );
            }

            owner = null;

            // A tile matched by card level in visit() uses up one reference of the matching card.
            if (null != linked) {
                linked.release();
                linked = null;
            }
            
            // Back to 0 so the next frame does not add the card to the player again.
            state = 0;
        }
        
        return result;
    }

    //--------------------------------------------------------------------------

    public final boolean isInteractive()
    {
        return true;
    }

    public final boolean tryMove( int x, int y )
    {
        // The old cells are left first, so a failed placement leaves the card off the grid with no
        // neighbor links.
        if (null != tiles[0]) {
            map.remove( this, tiles[0].x, tiles[0].y, index );
            clearTiles();
        }

        // In state 3 the tile is only linked to its neighbors and is not registered in the level's
        // layer.
        if (3 != state) {
            // index serves as the layer number.
            if (map.place( this, x, y, index )) {
                placeAt( x, y );
            } else {
                System.out.println( "Failed setting layer: [" + x + ',' + y + ',' + index + "] for " + toString() );
                return false;
            }

        } else {
            placeAt( x, y );
        }

        return true;
    }

    //--------------------------------------------------------------------------

    public final void visit( StatusObject owner )
    {
        // Only the player (type 0) takes cards; the cast relies on Context creating every type 0
        // object as a PlayerActor.
        if (null != owner) {
            if (0 == owner.type) {
                PlayerActor p = (PlayerActor) owner;

                // State 3 is locked; a match against the visiting player's cards unlocks it to state
                // 0.
                if (3 == state) {
                    // A target type of -1 means the tile has no requirement.
                    if (-1 == targetType) {
                        // nothing to match, just enable this
                        state = 0;

                    } else if (20 == targetType) {
                        // Type 20 needs the card value to be among the player's cards; any other type
                        // compares against the level of the player's current card.
                        if (p.hasCard( targetValue )) {
                            // enable
                            state = 0;
                        }

                    } else { // match by card level
                        Card card = p.getCurrentCard();
                        if (null != card) {
                            if (targetValue == card.getLevel()) {
                                // enable
                                state = 0;
                                linked = card;
                            }
                        }
                    }
                }

                // An unlocked tile is claimed by the visiting player; tick() finishes the move on
                // the next frame.
                if (0 == state) {
                    // this.owner is the field; the parameter of the same name shadows it.
                    this.owner = p;
                    state = 1;
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    public final int getLevel()
    {
        return command.cardLevel;
    }

    public final boolean isActive()
    {
        return command.isEnabled();
    }

    /**
     * Each call uses up one reference; the tile leaves the deck once the count reaches zero or
     * below.
     */
    public final void release()
    {
        --refCount;
        if (0 >= refCount) {
            map.player.remove( this );
        }
    }

    //--------------------------------------------------------------------------

    public final void placeAt( int x, int y )
    {
        super.placeAt( x, y );

        // Non-blocking links: a player standing on an adjacent cell also visits this card, yet no
        // actor is kept out. Off-map neighbors stay null. The order 0 up, 1 right, 2 down, 3 left
        // matches Actor's directions.
        neighbors[0] = map.getTile( x, y - 1 );
        if (null != neighbors[0]) {
            neighbors[0].attach( this, false );
        }
        neighbors[1] = map.getTile( x + 1, y );
        if (null != neighbors[1]) {
            neighbors[1].attach( this, false );
        }
        neighbors[2] = map.getTile( x, y + 1 );
        if (null != neighbors[2]) {
            neighbors[2].attach( this, false );
        }
        neighbors[3] = map.getTile( x - 1, y );
        if (null != neighbors[3]) {
            neighbors[3].attach( this, false );
        }
    }

    /**
     * Detaches in both directions and nulls every slot, so a second call does nothing.
     */
    public final void clearTiles()
    {
        super.clearTiles();

        for (int i = 0; 4 > i; i++) {
            if (null != neighbors[i]) {
                neighbors[i].detach( this, false );
            }
            neighbors[i] = null;
        }
    }
}
