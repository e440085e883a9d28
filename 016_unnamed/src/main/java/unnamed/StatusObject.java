/*
 * Abstract non-interactive actor whose key is a shared Integer 0 when getCapacity returns 0 and 1
 * otherwise, reusing the same two instances on every call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class StatusObject extends Actor {
    private static final Integer ZERO = new Integer(0);
    private static final Integer ONE = new Integer(1);

    public StatusObject(int objectIndex, DataInputStream in, Context context) throws IOException {
        super(objectIndex, in, context);
    }

    public final boolean isInteractive() {
        return false;
    }

    public final Integer getKey() {
        return (0 == getCapacity()) ? ZERO : ONE;
    }

    public abstract int getCapacity();
}
