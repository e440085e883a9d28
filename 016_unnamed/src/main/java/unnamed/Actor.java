package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entity that steps from cell to cell. Every speed milliseconds it chooses a direction (0 up,
 * 1 right, 2 down, 3 left, anything else stays) and steps that way; running into a blocked cell
 * touches what blocks it and sets reversing.
 */
public abstract class Actor extends Entity {
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    /** direction of the next step */
    public int direction;
    /** direction it faces, the last one it stepped or tried */
    public int facing;
    /** milliseconds per step */
    public int speed;
    public int posX = -1;
    public int posY = -1;
    public long lastTick;
    public boolean reversing;

    public Actor(int type, DataInputStream in, Context context) throws IOException {
        super(type, in, context);
        direction = in.readByte();
        facing = in.readByte();
        // Stored in tens of milliseconds: a byte of 25 gives 250 ms per step. save() divides by 10
        // and drops any remainder.
        speed = in.readByte() * 10;
    }

    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeByte(direction);
        out.writeByte(facing);
        out.writeByte(speed / 10);
    }

    public abstract void chooseDirection() throws Exception;

    public Rect tick() throws Exception {
        return update();
    }

    public Rect update() throws Exception {
        Rect dirty = null;
        // Acts only while on the map and once speed ms have passed since the last step or blocked
        // attempt.
        if ((null != tiles[0]) && (map.time - lastTick >= speed)) {
            chooseDirection();
            // An out-of-range direction leaves lastTick alone, so chooseDirection runs again on
            // the next frame.
            if ((0 <= direction) && (4 > direction)) {
                lastTick = map.time;
                facing = direction;
                Cell target = map.getTile(tiles[0].x + DX[direction], tiles[0].y + DY[direction]);
                if ((null == target) || target.isBlocked(this)) {
                    reversing = true;
                    dirty = new Rect(tiles[0].x, tiles[0].y, width, height);
                    if (null != target) {
                        dirty.unionWith(target.touch(this));
                    }
                } else {
                    dirty = step(direction);
                }
                // Set back to 4 (stay) so a chosen direction is used for one step only.
                direction = 4;
            }
        }
        return dirty;
    }

    /**
     * Steps one cell toward dir; returns the cells left and entered, or null when it could not.
     */
    public Rect step(int dir) {
        int x = tiles[0].x;
        int y = tiles[0].y;
        if (tryMove(x + DX[dir], y + DY[dir])) {
            reversing = false;
            Rect dirty = new Rect(x, y, width, height);
            // tiles[0] has already moved here, so the rect spans both the old and the new
            // position.
            dirty.expandTo(tiles[0].x, tiles[0].y, width, height);
            return dirty;
        }
        reversing = true;
        return null;
    }
}
