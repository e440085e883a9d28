package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Drawn decoration (types 13 to 15) that takes up its cells.
 */
public final class Bonus extends Entity {
    /**
     * Adds no fields of its own to what Entity reads.
     */
    public Bonus(int type, DataInputStream in, Context context) throws IOException {
        super(type, in, context);
    }
}
