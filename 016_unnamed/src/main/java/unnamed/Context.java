package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A room: its cells, its objects on up to four layers, its texts, the player (type 0, a PlayerActor)
 * and an optional follower (type 1, a QueuedMover).
 *
 * Room layout: byte width, byte height, short count, then count objects, each as
 * GameResources.readObject reads it (types 0 and 1 are read here) followed by byte x, byte y
 * (x -1: not on the map). A saved game is short room, long time, then the same layout.
 */
public final class Context {
    /**
     * Values for sound; -1 stands for none.
     */
    public static final int SFX_PICKUP = 1;
    public static final int SFX_DOOR = 2;
    public static final int SFX_TRIGGER = 3;
    public static final int SFX_CAUGHT = 4;
    public static final int SFX_FINISH = 5;

    private static final Random random = new Random();

    public final int room;
    public final int width;
    public final int height;
    /**
     * Every cell is 16 pixels square when painted.
     */
    public final int tileSize = 16;
    /** room time in ms */
    public long time;
    public final StringTable[] strings;
    public PlayerActor player;
    public QueuedMover follower;
    public final Vector entities = new Vector();
    private final Cell[] cells;
    private final MapObject[][] layers = new MapObject[4][];
    /** while above 0 the player stands still */
    private int holds;
    private Movement pending;
    private boolean sending;
    /** set when the exit has been reached */
    public boolean finished;
    /** set when a guard has seen the player */
    public boolean caught;
    /** sound effect of the last frame, -1 for none */
    public int sound = -1;
    /** text a trigger has shown, for the game to display; null when none */
    public String message;

    public Context(int room, StringTable[] strings, DataInputStream in, long time) throws Exception {
        this.room = room;
        this.strings = strings;
        this.time = time;
        // Signed bytes, so a room is at most 127 cells wide and high.
        width = in.readByte();
        height = in.readByte();
        cells = new Cell[width * height];
        for (int i = 0; i < cells.length; ++i) {
            // Row by row: cell (x, y) is at x + y * width. With width 10, cell (3, 2) is at 23.
            cells[i] = new Cell(i % width, i / width);
        }
        GameResources loader = (GameResources) GameSave.resourceTable.get(GameSave.GAME);
        for (int n = in.readShort(); 0 < n; --n) {
            MapObject object;
            // mark and reset let readObject read the two-byte type again; types 0 and 1 are built
            // here with the type already read.
            in.mark(2);
            int type = in.readShort();
            if (0 == type) {
                object = player = new PlayerActor(type, in, this);
                object.animation = loader.createAnimation(object);
            } else if (1 == type) {
                object = follower = new QueuedMover(type, in, this);
                object.animation = loader.createAnimation(object);
            } else {
                in.reset();
                object = loader.readObject(in, this);
            }
            // Position follows each object's own data; x below 0 keeps it in entities but off the
            // map.
            int x = in.readByte();
            int y = in.readByte();
            entities.addElement(object);
            if (0 <= x) {
                object.tryMove(x, y);
            }
        }
        // Needs a type 0 object in the room; otherwise player is null and this throws.
        player.mark(0);
    }

    public static int randomDelay(int max) {
        // Returns 0 to max - 1; max must be above 0.
        return random.nextInt(max);
    }

    /** Gives every object its sprite from the loaded cache. */
    public final void attach(ResourceCache cache) {
        for (int i = 0; i < entities.size(); ++i) {
            MapObject object = (MapObject) entities.elementAt(i);
            if (null != object.animation) {
                object.animation.sprite = cache.findEntry(object);
            }
        }
    }

    public final Cell getTile(int x, int y) {
        if ((0 > x) || (0 > y) || (width <= x) || (height <= y)) {
            return null;
        }
        return cells[x + y * width];
    }

    /**
     * Puts the object on its layer if all its cells are on the map and free there.
     */
    public final boolean place(MapObject object, int x, int y, int layer) {
        if ((0 > layer) || (layers.length <= layer)) {
            return false;
        }
        if (null == layers[layer]) {
            layers[layer] = new MapObject[width * height];
        }
        MapObject[] grid = layers[layer];
        // Every cell is checked before any is written, so a refused placement changes nothing.
        for (int yi = y; yi < y + object.height; ++yi) {
            for (int xi = x; xi < x + object.width; ++xi) {
                if (null == getTile(xi, yi)) {
                    return false;
                }
                MapObject there = grid[xi + yi * width];
                // Slots already holding this object count as free, so an object can be placed over
                // itself.
                if ((null != there) && (object != there)) {
                    return false;
                }
            }
        }
        for (int yi = y; yi < y + object.height; ++yi) {
            for (int xi = x; xi < x + object.width; ++xi) {
                grid[xi + yi * width] = object;
            }
        }
        return true;
    }

    public final void remove(MapObject object, int x, int y, int layer) {
        if ((0 <= layer) && (layer < layers.length) && (null != layers[layer])) {
            for (int yi = y; yi < y + object.height; ++yi) {
                for (int xi = x; xi < x + object.width; ++xi) {
                    if ((null != getTile(xi, yi)) && (object == layers[layer][xi + yi * width])) {
                        layers[layer][xi + yi * width] = null;
                    }
                }
            }
        }
    }

    /** Takes the object out of the room altogether. */
    public final void remove(MapObject object) {
        // Scans every layer, so it needs no position.
        entities.removeElement(object);
        for (int l = 0; l < layers.length; ++l) {
            for (int i = 0; (null != layers[l]) && (i < cells.length); ++i) {
                if (object == layers[l][i]) {
                    layers[l][i] = null;
                }
            }
        }
    }

    public final void addEntity(MapObject object) {
        if (!entities.contains(object)) {
            entities.addElement(object);
        }
    }

    /** Stops the player. */
    public final void beginHold() {
        // A count: each beginHold needs its own finishHold or unlock before the player moves.
        ++holds;
    }

    public final void scheduleMove(Movement movement) {
        pending = movement;
    }

    /** Carries out a started scheduled move, then lets the player go. */
    public final void finishHold() {
        // value is set to -1 before the move, so a scheduled move runs once. The sound plays even
        // if the move fails.
        if ((null != pending) && (0 <= pending.value)) {
            pending.value = -1;
            if (player.tryMove(pending.x, pending.y)) {
                player.mark(2);
            }
            sound = SFX_CAUGHT;
        }
        pending = null;
        // Never goes below 0, so an extra call leaves holds at 0.
        if (0 < holds) {
            --holds;
        }
    }

    /** A guard has seen the player: the player is held and the room is lost. */
    public final void lock() {
        // caught stays set; unlock() only lowers holds.
        ++holds;
        caught = true;
        sound = SFX_CAUGHT;
    }

    public final void unlock() {
        if (0 < holds) {
            --holds;
        }
    }

    /** Opens a send; payloads go out only between beginPayload and endPayload. */
    public final void beginPayload() {
        sending = true;
    }

    /** Starts the waiting movers of the payload's target type. */
    public final void sendPayload(Payload payload) {
        // sending is checked on each pass, so outside a begin/end pair nothing starts.
        for (int i = 0; sending && (i < entities.size()); ++i) {
            Object o = entities.elementAt(i);
            // Matched by type number, so every mover of that type is started.
            if ((o instanceof MovingObject) && (payload.target == ((MovingObject) o).type)) {
                ((MovingObject) o).startDelay();
            }
        }
    }

    public final void endPayload() {
        sending = false;
    }

    /** Shows the steps' texts. */
    public final void runCommands(Command[] steps) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < steps.length; ++i) {
            if (0 < i) {
                text.append('\n');
            }
            text.append(steps[i].buildText(this));
        }
        // Replaces any earlier message instead of adding to it.
        message = text.toString();
        sound = SFX_TRIGGER;
    }

    /**
     * Returns b when a is null; later unions then change that first rect in place.
     */
    private static Rect union(Rect a, Rect b) {
        if (null == a) {
            return b;
        }
        a.unionWith(b);
        return a;
    }

    /**
     * One frame of dt ms: moving objects, the player and the follower act, then everything
     * linked to the player's cell is visited by it. Returns the changed cells or null.
     */
    public final Rect tick(int dt) throws Exception {
        time += dt;
        // Reset each frame; later steps overwrite it, so a pickup wins over a door.
        sound = -1;
        Rect dirty = null;
        // Count taken before anything moves, to detect a pickup at the end.
        int cards = player.cards.size();
        MapObject[] list = new MapObject[entities.size()];
        // A copy, since ticks may add or remove entities; contains() skips ones removed earlier
        // this frame.
        entities.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            if ((list[i] instanceof Entity) && list[i].isInteractive() && entities.contains(list[i])) {
                Rect r = ((Entity) list[i]).tick();
                // Any Transition that returns an area counts as a door.
                if ((null != r) && (list[i] instanceof Transition)) {
                    sound = SFX_DOOR;
                }
                dirty = union(dirty, r);
            }
        }
        // Compared by reference: only a different snapshot after the player's tick is queued for
        // the follower.
        Snapshot before = player.latestSnapshot();
        if (0 == holds) {
            dirty = union(dirty, player.tick());
        }
        if (null != follower) {
            if (before != player.latestSnapshot()) {
                follower.enqueue(player.latestSnapshot());
            }
            // With an empty queue the follower idles instead of ticking.
            dirty = union(dirty, (0 == follower.getQueueSize()) ? follower.idle() : follower.tick());
        }
        // Runs after movement, so objects on the cells just entered are visited this frame. An
        // object linked to several of the player's cells is visited once per cell.
        for (int t = 0; t < player.tiles.length; ++t) {
            if (null != player.tiles[t]) {
                Object[] linked = new Object[player.tiles[t].objects.size()];
                player.tiles[t].objects.copyInto(linked);
                for (int i = 0; i < linked.length; ++i) {
                    if ((player != linked[i]) && (linked[i] instanceof Visitor)) {
                        ((Visitor) linked[i]).visit(player);
                    }
                }
            }
        }
        if (player.cards.size() > cards) {
            sound = SFX_PICKUP;
        }
        return dirty;
    }

    /**
     * Draws the room with its top left at left, top: the floor, then the layers in order.
     */
    public final void paint(Graphics g, int left, int top) {
        g.setColor(0x6B5A3A);
        g.fillRect(left, top, width * tileSize, height * tileSize);
        // Layers 0 to 3 in order, so higher layers draw over lower ones; within a layer, entities
        // order.
        for (int l = 0; l < layers.length; ++l) {
            for (int i = 0; (null != layers[l]) && (i < entities.size()); ++i) {
                MapObject o = (MapObject) entities.elementAt(i);
                Cell at = o.tiles[0];
                // Drawn only from its top-left cell's slot, so a multi-cell object is painted
                // once, on the layer holding it there.
                if ((null != at) && (null != o.animation) && (o == layers[l][at.x + at.y * width])) {
                    // Bottom edge: cell y 2 with height 1 gives top + 48.
                    o.animation.paint(g, left + at.x * tileSize, top + (at.y + o.height) * tileSize);
                }
            }
        }
    }

    /**
     * Writes the room as a saved game: what is on the map, and the player with its cards.
     */
    public final void save(DataOutputStream out) throws IOException {
        Vector kept = new Vector();
        for (int i = 0; i < entities.size(); ++i) {
            MapObject o = (MapObject) entities.elementAt(i);
            // Objects off the map are left out of the save, except Music, which is written at
            // position -1.
            if ((null != o.tiles[0]) || (o instanceof Music)) {
                kept.addElement(o);
            }
        }
        // The constructor receives room and time as arguments, so these two come before the layout
        // it reads.
        out.writeShort(room);
        out.writeLong(time);
        out.writeByte(width);
        out.writeByte(height);
        out.writeShort(kept.size());
        for (int i = 0; i < kept.size(); ++i) {
            MapObject o = (MapObject) kept.elementAt(i);
            if (o instanceof Entity) {
                ((Entity) o).save(out);
            } else {
                // Field order must match what GameResources.readObject reads for the room layout.
                out.writeShort(o.type);
                out.writeByte(o.width);
                out.writeByte(o.height);
                out.writeByte(o.state);
                out.writeByte(o.index);
                out.writeBoolean(o.blocking);
            }
            // -1 marks off the map; on reading, a negative x skips placement.
            out.writeByte((null != o.tiles[0]) ? o.tiles[0].x : -1);
            out.writeByte((null != o.tiles[0]) ? o.tiles[0].y : -1);
        }
    }
}
