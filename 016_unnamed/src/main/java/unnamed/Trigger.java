package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * an entity activated by another card with matching value, which then runs its commands
 *
 */
public class Trigger extends Entity implements Visitor
{
    public Command[] steps;

    public int triggerType;
    public int triggerValue;


    public Trigger( int type, DataInputStream in, Context context ) throws IOException
    {
        super( type, in, context );

        triggerType = in.readShort();
        triggerValue = in.readByte();

        // The step count is a signed byte; a negative count makes array creation throw.
        byte n = in.readByte();
        steps = new Command[n];
        for (int i = 0; i < n; ++i) {
            steps[i] = new Command( in );
        }
    }

    public void save( DataOutputStream outputStream ) throws IOException
    {
        super.save( outputStream );

        outputStream.writeShort( triggerType );
        outputStream.writeByte( triggerValue );

        int n = steps.length;
        outputStream.writeByte( n );
        for (int i = 0; i < n; ++i) {
            steps[i].save( outputStream );
        }
    }

    //--------------------------------------------------------------------------

    public Rect tick() throws Exception
    {
        // State 1 runs the steps once and then goes to 4, which visit() does not handle, so the
        // trigger cannot fire again.
        if (1 == state) {
            map.runCommands( steps );
            state = 4;

            clearTiles();
            map.addEntity( this );
        }

        return null;
    }

    //--------------------------------------------------------------------------

    public final boolean isInteractive()
    {
        return true;
    }

    public void visit( StatusObject owner )
    {
        if (null != owner) {
            if (0 == owner.type) {
                // An idle trigger fires on any player visit; a locked one (3) needs the same match
                // rules as Card.
                if (0 == state) {
                    state = 1;
                    
                } else if (3 == state) {
                    PlayerActor p = (PlayerActor) owner;

                    // -1 means no requirement, type 20 needs the value to be among the cards, and any
                    // other type compares against the level of the current card.
                    if (-1 == triggerType) {
                        // nothing to match, just enable this
                        state = 1;

                    } else if (20 == triggerType) {
                        if (p.hasCard( triggerValue )) {
                            // enable
                            state = 1;
                        }

                    } else { // match by card level
                        Card card = p.getCurrentCard();
                        if (null != card) {
                            if (triggerValue == card.getLevel()) {
                                // enable
                                state = 1;
                            }
                        }
                    }
                }
            }
        }
    }
}
