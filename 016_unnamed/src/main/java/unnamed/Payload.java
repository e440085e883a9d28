package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What a timed tile sends: it wakes the waiting movers of one object type. Layout: short target
 * type, byte value.
 */
public final class Payload {
    public final int target;
    public int value;

    public Payload(DataInputStream in) throws IOException {
        // target is a signed short, value a signed byte; save writes them back in the same order.
        target = in.readShort();
        value = in.readByte();
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeShort(target);
        out.writeByte(value);
    }

    public final void setValue(int value) {
        this.value = value;
    }
}
