/*
 * Actor that waits out a delay, then heads toward the player, and on a visit from a StatusObject
 * hands its Movement to the map. update is a small state machine. State 4 waits for map.time to
 * pass the deadline set by startDelay, then relinks at its cell and drops to state 0. State 5
 * starts a map hold and schedules the movement, state 6 keeps finishing the hold, and other states
 * defer to Actor. Outside state 4, placement also links the object, without blocking, into the 3x3
 * block of cells around its position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MovingObject extends Actor implements Visitor {
    private int delay;
    private long deadline;
    private int lastDirection;
    private boolean flipPending;
    private Movement movement;
    private Cell[] neighbors;

    /**
     * Offsets are listed column by column; index 4 is (0,0), the object's own cell.
     */
    private static final byte[] neighborDx = {-1, -1, -1, 0, 0, 0, 1, 1, 1};
    private static final byte[] neighborDy = {-1, 0, 1, -1, 0, 1, -1, 0, 1};


    public MovingObject(int objectIndex, DataInputStream in, Context context) throws IOException {
        super(objectIndex, in, context);
        // Stored as a byte times 100; e.g. 5 gives a delay of 500 in map.time units, and save
        // divides it back.
        this.delay = in.readByte() * 100;
        this.movement = new Movement(in);
        // MAX_VALUE marks that no deadline is set yet, so state 4 waits until startDelay runs.
        this.deadline = Long.MAX_VALUE;
        // One slot per offset, so all nine cells of the 3x3 block are linked.
        this.neighbors = new Cell[neighborDx.length];
        flipPending = false;
    }

    public final void save(DataOutputStream out) throws IOException {
        // Saved objects always reload in the waiting state 4.
        this.state = 4;
        super.save(out);
        out.writeByte(delay / 100);
        movement.save(out);
    }

    public final boolean tryMove(int x, int y) {
        if (4 != state) {
            return super.tryMove(x, y);
        }

        // In state 4, placement always succeeds and skips the neighbor links.
        if (null != tiles[0]) {
            // detach this actor from its current tiles
            clearTiles();
        }

        placeAt(x, y);

        // posX of -1 means there is no position yet; it is taken from the first covered cell.
        if (-1 == posX) {
            posX = tiles[0].x;
            posY = tiles[0].y;
        }

        return true;
    }

    public final Rect update() throws Exception {
        Rect dirty = null;

        switch (state) {
            case 4:
                // tryMove in state 4 always returns true, so only the deadline decides; the object
                // relinks at its own cell.
                if ((map.time > deadline) && tryMove(tiles[0].x, tiles[0].y)) {
                    dirty = new Rect(tiles[0].x, tiles[0].y, width, height);
                    lastTick = map.time;
                    state = 0;
                }

                break;

            case 5:
                map.beginHold();
                map.scheduleMove(movement);
                state = 6;

                break;

            case 6:
                map.finishHold();

                break;

            default:
                dirty = super.update();
        }

        return dirty;
    }

    public final boolean isInteractive() {
        return true;
    }

    public final void startDelay() {
        // Only the first call sets the deadline; later calls keep it.
        if (Long.MAX_VALUE == deadline) {
            deadline = map.time + delay;
        }
    }

    public final void visit(StatusObject object) {
        // Ignored while waiting or holding; the visitor's capacity starts the movement.
        if ((4 != state) && (6 != state)) {
            state = 5;
            movement.start(object.getCapacity());
        }
    }

    public final Rect handleEvent(Entity e) throws Exception {
        Rect dirty = null;

        return dirty;
    }

    public final void chooseDirection() {
        Snapshot target  = map.player.latestSnapshot();
        if ((null == target) || ((tiles[0].x == target.x) && (tiles[0].y == target.y))) {
            return;
        }
        // The axis with the larger distance wins and ties go vertical: 1 is +x, 3 is -x, 2 is +y,
        // 0 is -y. E.g. from (5,5) to (8,6), dx 3 and dy 1 give 1.
        final int dx = (target.x - tiles[0].x);
        final int dy = (target.y - tiles[0].y);

        if (flipPending) {
            direction = lastDirection;
            flipPending = false;
        } else {
            if (!reversing) {
                if (Math.abs(dx) > Math.abs(dy)) {
                    direction = (0 < dx) ? 1 : 3;
                } else {
                    direction = (0 < dy) ? 2 : 0;
                }
                flipPending = false;
            } else {
                // While reversing, it turns onto the axis crossing the last direction and sets
                // flipPending, so the next call repeats this direction once.
                if ((0 == lastDirection) || (2 == lastDirection)) {
                    direction = (0 < dx) ? 1 : 3;
                } else {
                    direction = (0 < dy) ? 2 : 0;
                }
                flipPending = true;
            }
        }

        lastDirection = direction;
    }

    public final void placeAt(int x, int y) {
        super.placeAt(x, y);

        if (4 != state) {
            for (int i = 0, count = neighbors.length; i < count; ++i) {
                neighbors[i] = map.getTile(x + neighborDx[i], y + neighborDy[i]);

                if (null != neighbors[i]) {
                    neighbors[i].attach(this, false);
                }
            }
        }
    }

    public final void clearTiles() {
        super.clearTiles();
        for (int i = 0, count = neighbors.length; count > i; ++i) {
            if (null != neighbors[i]) {
                neighbors[i].detach(this, false);
            }

            neighbors[i] = null;
        }
    }
}
