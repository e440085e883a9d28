/*
 * After setTarget, the first update reads the room's key-to-index table from the sprite-map
 * stream. Each later update loads the sprite for one key and steps the progress panel, and one
 * more call after the last key makes the cache ready. findEntry then returns a sprite by an
 * object's key. clear empties the table and, if asked, releases the loaded sprites.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads a room's sprites one per update call so a progress panel can advance between loads.
 */
public final class ResourceCache implements Incremental {
    private Hashtable indexMap;
    private Enumeration keyEnum;
    private ProgressPanel listener;
    private int room;
    /**
     * Indexed by the sprite index from the table, which is also the index passed to openSprite;
     * there are 128 slots.
     */
    private final Sprite[] slots;
    private GameSave loader;
    /**
     * Static, so sprite index 0 is loaded once and shared by every cache until a disposing clear
     * releases it.
     */
    public static Sprite sharedEntry;
    public static Sprite placeholderEntry;
    
    public ResourceCache() {
        indexMap = null;
        keyEnum = null;
        listener = null;
        room = 0;
        loader = (GameSave) GameSave.resourceTable.get(GameSave.GAME);
        slots = new Sprite[128];
    }
    
    public final Sprite findEntry(MapObject owner) {
        Sprite result = null;
        if (null != indexMap && null != owner) {
            Integer slotIndex = (Integer) indexMap.get(owner.getKey());
            if (null != slotIndex) {
                result = slots[slotIndex.intValue()];
            }
        }
        return result;
    }
    
    public final void setTarget(int index, ProgressPanel listener) {
        room = index;
        this.listener = listener;
    }
    
    public final void update() throws Exception {
        // A missing or empty table triggers a load, so a room with no entries reloads its table on
        // every call and never becomes ready.
        if (null == indexMap || indexMap.isEmpty()) {
            loadIndexTable();
            return;
        }
        if (null != keyEnum) {
            if (keyEnum.hasMoreElements()) {
                Integer roomKey = (Integer) keyEnum.nextElement();
                int dataIndex = ((Integer)indexMap.get(roomKey)).intValue();
                if (0 != dataIndex) {
                    if (null == slots[dataIndex]) {
                        slots[dataIndex] = loader.openSprite(dataIndex);
                    }
                }
                else {
                    if (null == sharedEntry) {
                        sharedEntry = loader.openSprite(dataIndex);
                    }
                    if (null == slots[dataIndex]) {
                        slots[dataIndex] = sharedEntry;
                    }
                }
                if (null != listener) {
                    listener.step();
                }
            } else {
                // With N keys, getting ready takes N + 2 calls: one for the table, N for the
                // sprites and one to end the enumeration.
                keyEnum = null;
            }
        }
    }

    public final boolean isReady() {
        if ((null == keyEnum) && (null != indexMap) && !indexMap.isEmpty()) {
            return true;
        }
        return false;
    }

    public final void clear(boolean dispose) {
        if (null != indexMap) {
            // The Hashtable object is kept for reuse; without dispose the sprites stay in their
            // slots, and the null checks in update skip reloading them.
            indexMap.clear();
        }
        listener = null;
        if (dispose) {
            for (int i = 0, n = slots.length; i < n; i++) {
                if (null != slots[i]) {
                    // The shared entry is released with slot 0, so the next room loads it anew.
                    if (sharedEntry == slots[i]) {
                        sharedEntry = null;
                    }
                    slots[i].release();
                    slots[i] = null;
                }
            }
        }
    }
    
    private void loadIndexTable() throws IOException {
        DataInputStream stream = loader.openSpriteMapStream(room);
        short entryCount = stream.readShort();
        if (null == indexMap) {
            // Created only once; later rooms reuse it after clear empties it.
            indexMap = new Hashtable(entryCount);
        }
        for (int i = 0; i < entryCount; i++) {
            short key = stream.readShort();
            short value = stream.readShort();
            indexMap.put(new Integer(key), new Integer(value));
        }
        keyEnum = indexMap.keys();
        if (null != listener) {
            listener.setMaxProgress(entryCount);
        }
        stream.close();
    }
}
