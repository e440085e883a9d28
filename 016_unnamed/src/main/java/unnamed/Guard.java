/*
 * Patrolling map object that claims extra tiles in rows of three ahead of it, besides the tile its
 * superclass tracks. A visit moves it to state 4, and the next update moves it to state 5, where
 * it ignores updates, visits and events. An entity carrying a level-9 card moves it to state 6;
 * the next update then calls map.place at the anchor cell, clears every claimed tile and removes
 * it from the map. Each move claims the extra tiles again around the new anchor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Guard extends PatrolObject implements Visitor {
    /**
     * Extra tiles claimed by this object, three per row; separate from the superclass tiles array,
     * whose element 0 is the anchor cell.
     */
    private Cell[] tiles;
    private int rows;
    
    public Guard(int type, DataInputStream stream, Context context) throws IOException {
        super(type, stream, context);
        // Read after the superclass fields, matching the order in which save writes it.
        rows = stream.readByte();
        tiles = new Cell[rows * 3];
    }

    public final void save(DataOutputStream data) throws IOException {
        super.save(data);
        data.writeByte(rows);
    }
    
    public final Rect update() throws Exception {
        Rect bounds = null;
        // In state 5, and in state 6 without an anchor tile, nothing happens and null is returned;
        // the superclass update runs only outside states 4 to 6.
        if (5 == state || 6 == state) {
            if (6 == state && null != super.tiles[0]) {
                bounds = new Rect(super.tiles[0].x, super.tiles[0].y, width, height);
                map.place(this, super.tiles[0].x, super.tiles[0].y, index);
                clearTiles();
                map.remove(this);
            }
        } else if (4 == state) {
            map.lock();
            map.unlock();
            state = 5;
        } else {
            bounds = super.update();
        }
        return bounds;
    }
    
    public final boolean isInteractive() {
        return true;
    }
    
    /**
     * Any visit before the terminal states switches to state 4, which update then finishes.
     */
    public final void visit(StatusObject visitor) {
        if (5 == state || 6 == state) {
            return;
        }
        state = 4;
    }
    
    public final Rect handleEvent(Entity other) throws Exception {
        Rect bounds = null;
        // Only an entity of type 0 is treated as a PlayerActor; the cast relies on that type check.
        if (6 != state && 5 != state && 0 == other.type) {
            PlayerActor player = (PlayerActor)other;
            Card card = player.getCurrentCard();
            // A current card of level 9 is consumed and moves this object to state 6 for removal
            // on the next update.
            if (null != card && 9 == card.getLevel()) {
                state = 6;
                card.release();
                bounds = new Rect(super.tiles[0].x, super.tiles[0].y, width, height);
            }
        }
        return bounds;
    }
    
    public final Rect step(int dir) {
        Rect bounds = super.step(dir);
        // Tiles are claimed again only when the superclass step reports a move and an anchor tile
        // still exists.
        if (null != bounds && null != super.tiles[0]) {
            int centerX = super.tiles[0].x;
            int centerY = super.tiles[0].y;
            clearTiles();
            placeAt(centerX, centerY);
        }
        return bounds;
    }
    
    public final void placeAt(int cellX, int cellY) {
        super.placeAt(cellX, cellY);
        // Each row holds three tiles, laid out across the facing direction
        for (int i = 0; i < rows; i++) {
            // Example: facing 0 at cell (5,5) with two rows, row 0 fills slots 0-2 with (4,5),
            // (5,5), (6,5), and row 1 fills slots 3-5 with (4,4), (5,4), (6,4).
            for (int j = -1; 2 > j; j++) {
                int idx = (i * 3) + 1 + j;
                int x;
                int y;
                switch (direction) {
                    case 0:
                        x = cellX + j;
                        y = cellY - i;
                        tiles[idx] = map.getTile(x, y);
                        break;
                    case 1:
                        x = cellX + i;
                        y = cellY + j;
                        tiles[idx] = map.getTile(x, y);
                        break;
                    case 2:
                        x = cellX + j;
                        y = cellY + i;
                        tiles[idx] = map.getTile(x, y);
                        break;
                    case 3:
                        x = cellX - i;
                        y = cellY + j;
                        tiles[idx] = map.getTile(x, y);
                        break;
                }
                // The anchor cell is not attached again here; only the other claimed cells get
                // this object attached.
                if (null != tiles[idx] && (tiles[idx].x != super.tiles[0].x || tiles[idx].y != super.tiles[0].y)) {
                    tiles[idx].attach(this, false);
                }
            }
        }
    }
    
    public final void clearTiles() {
        super.clearTiles();
        int idx = 0;
        // Every slot is nulled, attached or not, so a later placeAt starts from an empty array.
        for (int count = tiles.length; count > idx; idx++) {
            if (null != tiles[idx]) {
                tiles[idx].detach(this, false);
            }
            tiles[idx] = null;
        }
    }
}
