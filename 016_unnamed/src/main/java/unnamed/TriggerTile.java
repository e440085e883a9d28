package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The exit: a trigger that, once it fires, finishes the room.
 */
public final class TriggerTile extends Trigger {
    public TriggerTile(int type, DataInputStream in, Context context) throws IOException {
        super(type, in, context);
    }

    public final Rect tick() throws Exception {
        // Checked before super.tick runs, so it sees the state from the previous tick.
        if (1 == state) {
            map.finished = true;
        }
        return super.tick();
    }
}
