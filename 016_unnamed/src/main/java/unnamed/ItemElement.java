package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Invisible map object (type 12) that only takes up its cells.
 */
public final class ItemElement extends Entity {
    public ItemElement(int type, DataInputStream in, Context context) throws IOException {
        // Reads only the common entity fields; no extra layout follows.
        super(type, in, context);
    }
}
