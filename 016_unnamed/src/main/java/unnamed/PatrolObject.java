/*
 * Abstract actor that loops through a fixed route of direction codes. The route is read from the
 * stream as a count byte followed by one byte per step. save writes the route back in the same
 * layout after resetting state to 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PatrolObject extends Actor {
    private int[] route;
    private int routeIndex;


    public PatrolObject(int objectIndex, DataInputStream in, Context context) throws IOException {
        super(objectIndex, in, context);

        final int c = in.readByte();
        this.route = new int[c];
        this.routeIndex = 0;

        for (int i = 0; i < c; ++i) {
            route[i] = in.readByte();
        }
    }

    public void save(DataOutputStream out) throws IOException {
        this.state = 0;
        super.save(out);
        final int c = route.length;
        out.writeByte(c);

        for (int i = 0; i < c; ++i) {
            out.writeByte(route[i]);
        }
    }

    public final boolean tryMove(int x, int y) {
        return super.tryMove(x, y);
    }

    public final void chooseDirection() throws Exception {
        if (0 < route.length) {
            // Wraps to the start, so route {1, 1, 2} yields 1, 1, 2, 1, and so on; an empty route
            // leaves the direction unchanged.
            if (routeIndex >= route.length) {
                routeIndex = 0;
            }

            direction = route[routeIndex];
            ++routeIndex;
        }
    }
}
