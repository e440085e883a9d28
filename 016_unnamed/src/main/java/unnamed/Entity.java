package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Map object that can be saved, ticked by the map and touched by actors.
 */
public abstract class Entity extends MapObject {
    /** cell size in pixels */
    public final int tileSize;

    public Entity(int type, DataInputStream in, Context context) throws IOException {
        super(type, in, context);
        tileSize = context.tileSize;
    }

    /**
     * Writes what GameResources.readObject reads: short type, then the MapObject fields.
     */
    public void save(DataOutputStream out) throws IOException {
        // tileSize is not written because the constructor takes it from the context, not the
        // stream.
        out.writeShort(type);
        out.writeByte(width);
        out.writeByte(height);
        out.writeByte(state);
        out.writeByte(index);
        out.writeBoolean(blocking);
    }

    /** Per frame; returns the cells to repaint or null. */
    public Rect tick() throws Exception {
        return null;
    }

    /** Another entity ran into this one. */
    public Rect handleEvent(Entity e) throws Exception {
        return null;
    }

    /**
     * Moves to x, y on its layer; if that place is taken it stays where it was.
     */
    public boolean tryMove(int x, int y) {
        // tiles[0] is the current cell; null means the entity is not on the map yet, so there is
        // nothing to remove or restore.
        Cell old = tiles[0];
        if (null != old) {
            map.remove(this, old.x, old.y, index);
            clearTiles();
        }
        if (map.place(this, x, y, index)) {
            placeAt(x, y);
            return true;
        }
        // The entity leaves its old place first so it cannot block its own target. If the new
        // place fails, it goes back; if that also fails, it stays off the map.
        if ((null != old) && map.place(this, old.x, old.y, index)) {
            placeAt(old.x, old.y);
        }
        return false;
    }

    public boolean isInteractive() {
        return false;
    }
}
