/*
 * StatusObject that steers toward queued snapshot positions one at a time and, with an empty
 * queue, turns to match the player's facing. Capacity and limit are read after the Actor fields
 * and saved back in the same order; the queue is not saved and starts empty. chooseDirection
 * removes targets as they are reached or passed over. enqueue adds targets except in states 2 and
 * 3.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class QueuedMover extends StatusObject {
    private Vector queue;

    // stats
    public int capacity;
    public int limit;


    public QueuedMover(int objectIndex, DataInputStream in, Context context) throws IOException {
        super(objectIndex, in, context);
        this.capacity = in.readByte();
        this.limit = in.readByte();
        this.queue = new Vector();
    }

    public final void save(DataOutputStream out) throws IOException {
        this.state = 0;
        super.save(out);

        out.writeByte(this.capacity);
        out.writeByte(this.limit);
    }

    public final void chooseDirection() throws Exception {
        if (0 < queue.size()) {
            Snapshot target = (Snapshot) queue.firstElement();

            if ((tiles[0].x != target.x) || (tiles[0].y != target.y)) {
                // A target of kind 2 or 3 sets direction 4 and clears the whole queue.
                if ((2 == target.kind) || (3 == target.kind)) {
                    direction = 4;
                    queue.removeAllElements();
                    return;
                }

                // With more targets waiting, the head is dropped now but still steered toward on
                // this call; e.g. [A, B] steers to A and leaves [B]. The last target stays until
                // it is reached.
                if (1 < queue.size()) {
                    queue.removeElementAt(0);
                }

                final int dx = (target.x - tiles[0].x);
                final int dy = (target.y - tiles[0].y);

                // The larger axis wins and ties go vertical: 1 is +x, 3 is -x, 2 is +y, 0 is -y.
                if (Math.abs(dx) > Math.abs(dy)) {
                    direction = (0 < dx) ? 1 : 3;
                } else {
                    direction = (0 < dy) ? 2 : 0;
                }
            } else {
                // The target is reached, so it is removed without changing direction.
                queue.removeElementAt(0);
            }
        }
    }

    public final int getCapacity() {
        return capacity;
    }

    public final int getQueueSize() {
        return queue.size();
    }

    public final void enqueue(Snapshot target) {
        if ((2 != this.state) && (3 != this.state)) {
            queue.addElement(target);
        }
    }

    public final int getFacing() {
        return this.facing;
    }

    /**
     * With an empty queue, follows the player's facing as direction, or falls back to state 0 when
     * facings match.
     */
    public final Rect idle() {
        Rect dirty = null;

        if (0 == queue.size()) {
            Actor player = map.player;

            if (player.facing != facing) {
                direction = player.facing;
                dirty = new Rect(tiles[0].x, tiles[0].y, width, height);
            } else {
                if (0 != state) {
                    state = 0;
                    dirty = new Rect(tiles[0].x, tiles[0].y, width, height);
                }
            }
        }

        return dirty;
    }
}
