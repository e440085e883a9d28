/*
 * Base for objects laid out on the map grid, read from a stream and linked into the map cells they
 * cover. The constructor reads width, height, state, index and the blocking flag in that order, so
 * subclasses read their own data after calling it. placeAt links the object into each covered cell
 * and clearTiles unlinks it, each passing the blocking flag to the cell. tiles keeps the covered
 * cells row by row so both methods walk the same slots.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class MapObject {
    // general
    public final int type;
    public final int index;

    // geometry
    public final int width;
    public final int height;
    public boolean blocking;

    // behavior
    public int state;
    public final Cell[] tiles;

    // misc
    public final Context map;
    public Animation animation;
    public Integer key;


    public MapObject(int objectType, DataInputStream in, Context context) throws IOException {
        this.type = objectType;
        // The default key is the object type; subclasses may return other keys from getKey.
        key = new Integer(objectType);
        width = in.readByte();
        height = in.readByte();
        state = in.readByte();
        index = in.readByte();
        blocking = in.readBoolean();
        map = context;
        tiles = new Cell[width * height];
    }

    public Integer getKey() {
        return key;
    }

    public abstract boolean tryMove(int x, int y);

    public abstract boolean isInteractive();

    public void clearTiles() {
        // A 1x1 object assumes its single cell exists; larger objects skip cells that lie outside
        // the map.
        if ((1 == width) && (1 == height)) {
            tiles[0].detach(this, blocking);
            tiles[0] = null;
        } else {
            for (int i = 0, count = tiles.length; i < count; ++i) {
                if (null != tiles[i]) {
                    tiles[i].detach(this, blocking);
                }

                tiles[i] = null;
            }
        }
    }

    public void placeAt(int x, int y) {
        if ((1 == width) && (1 == height)) {
            tiles[0] = map.getTile(x, y);
            tiles[0].attach(this, blocking);
        } else {
            for (int yi = 0; yi < height; ++yi) {
                for (int xi = 0; xi < width; ++xi) {
                    // Row-major slot: with width 3, cell (2,1) goes to slot 5.
                    int index = xi + yi * width;
                    Cell link = map.getTile(x + xi, y + yi);
                    tiles[index] = link;

                    if (null != link) {
                        link.attach(this, blocking);
                    }
                }
            }
        }
    }

    public final String toString() {
        StringBuffer b = new StringBuffer();
        b.append("MapObject{type=");
        b.append(String.valueOf(type));
        b.append(", index=");
        b.append(String.valueOf(index));
        b.append(", isBlocking=");
        b.append(String.valueOf(blocking));
        b.append(", xDim=");
        b.append(String.valueOf(width));
        b.append(", yDim=");
        b.append(String.valueOf(height));
        b.append(", state=");
        b.append(String.valueOf(state));
        b.append(", tiles=");
        // Appends the array reference's string form, not the cells themselves.
        b.append(tiles);
        b.append('}');

        return b.toString();
    }
}
