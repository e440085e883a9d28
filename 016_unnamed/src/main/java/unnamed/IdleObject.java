package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Actor that never moves on its own; only a side-0 PlayerActor event changes its facing and direction.
 */
public final class IdleObject extends Actor {
    public IdleObject(int objectIndex, DataInputStream in, Context context) throws IOException {
        super(objectIndex, in, context);
    }

    public final void save(DataOutputStream out) throws IOException {
        // Always saved in state 0 whatever its current state.
        this.state = 0;
        super.save(out);
    }

    public final boolean isInteractive() {
        return false;
    }

    public final Rect handleEvent(Entity e) throws Exception {
        Rect dirty = null;

        if ((null != e) && (0 == e.type)) {
            PlayerActor player = (PlayerActor) e;
            if (0 == player.direction) {
                // Facing is read before direction, so the player values must be in that order.
                facing = player.nextValue();
                direction = player.nextValue();
            }
        }

        return dirty;
    }

    public final void chooseDirection() throws Exception {}
}
