package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends the player back to a cell. Layout: byte x, byte y.
 */
public final class Movement {
    public final int x;
    public final int y;
    /** the visitor's capacity when it was started, -1 while not started */
    public int value = -1;

    public Movement(DataInputStream in) throws IOException {
        // Signed bytes, so coordinates run from -128 to 127.
        x = in.readByte();
        y = in.readByte();
    }

    /**
     * value is not saved, so a loaded Movement starts at -1.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeByte(x);
        out.writeByte(y);
    }

    public final void start(int capacity) {
        value = capacity;
    }
}
