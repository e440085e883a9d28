/*
 * Keeps user settings and the saved game in an RMS record store, along with helpers for packed
 * resource files. The constructor loads record 1 over the defaults. savePrefs, saveGame and
 * loadGame go through read and write, which open and close the store on each call. Subclasses
 * supply sprite loading, resource loading and frame drawing.
 */
package unnamed;

import iso.DaVinciMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Shared resources, settings and the saved game. The record store named by the suite holds
 * record 1, the settings (music on, sound on, best time), and record 2, the saved game (empty when
 * there is none).
 */
public abstract class GameSave {
    public static Hashtable resourceTable = new Hashtable();

    public static final Integer HEADING_FONT = new Integer(0);
    public static final Integer TEXT_FONT = new Integer(1);
    public static final Integer ITEM_FONT = new Integer(2);
    public static final Integer ITEM_DIMMED_FONT = new Integer(3);
    public static final Integer ITEM_FOCUSED_FONT = new Integer(4);
    public static final Integer MENU_TEXTS = new Integer(5);
    public static final Integer FRAME_MARK = new Integer(6);
    public static final Integer LABEL_FONT = new Integer(7);
    public static final Integer TITLE_FONT = new Integer(8);
    public static final Integer FRAME_SIDE = new Integer(9);
    public static final Integer FRAME_TOP = new Integer(10);
    public static final Integer FRAME_BACKGROUND = new Integer(11);
    public static final Integer GAME = new Integer(12);
    public static final Integer RES_KEY_13 = new Integer(13);
    public static final Integer RES_KEY_14 = new Integer(14);
    public static final Integer ROOM_ICONS = new Integer(15);

    /**
     * The Available flags come from the constructor; the On flags are what the user toggles and
     * what savePrefs stores.
     */
    public boolean musicAvailable;
    public boolean musicOn;
    public boolean sfxAvailable;
    public boolean sfxOn;
    public final boolean tv;
    /** image entries per img file */
    public int imagesPerFile;
    /** best finishing time in ms, 0 for none */
    public int bestTime;
    private final String suite;
    private final String folder;
    public final DaVinciMidlet midlet;

    /**
     * suite names the record store, folder is the resource folder ("/").
     */
    public GameSave(String suite, boolean music, boolean sound, boolean tv, String folder, DaVinciMidlet midlet) {
        this.suite = suite;
        this.folder = folder;
        this.tv = tv;
        this.midlet = midlet;
        musicAvailable = music;
        sfxAvailable = sound;
        musicOn = music;
        sfxOn = sound;
        imagesPerFile = 1;
        // Missing or empty settings keep the defaults: each flag on if it is available, and
        // bestTime 0.
        byte[] prefs = read(1);
        if ((null != prefs) && (0 < prefs.length)) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(prefs));
                // A stored choice can only turn a feature off; a device without music keeps
                // musicOn false whatever was saved.
                musicOn = music && in.readBoolean();
                sfxOn = sound && in.readBoolean();
                bestTime = in.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final String resourcePath(String name) {
        // Plain concatenation, so folder must end with its separator: "/" and "a.png" give
        // "/a.png".
        return folder + name;
    }

    /**
     * Packed files are a row of entries, each an int length and that many bytes; this skips
     * count entries.
     */
    public final void skipToEntry(DataInputStream in, int count) throws IOException {
        // Example: count 2 skips entries 0 and 1, then reads and drops entry 2's length, leaving
        // the stream at its first data byte.
        for (int i = 0; i < count; ++i) {
            in.skipBytes(in.readInt());
        }
        in.readInt();
    }

    public abstract Sprite openSprite(int index) throws IOException;

    public abstract DataInputStream openSpriteMapStream(int index) throws IOException;

    public abstract boolean loadResources();

    public abstract void addFrame(Container parent, int x, int y, int cx, int cy);

    public final void savePrefs() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            out.writeBoolean(sfxOn);
            out.writeInt(bestTime);
            // Record 1 holds these three fields in this order, matching the reads in the
            // constructor.
            write(1, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean hasSavedGame() {
        byte[] data = read(2);
        // An empty record 2 means no saved game, which is how saveGame(null) deletes it.
        return (null != data) && (0 < data.length);
    }

    /** The saved game, or null. */
    public final byte[] loadGame() {
        return hasSavedGame() ? read(2) : null;
    }

    /** Stores the game; null deletes it. */
    public final void saveGame(byte[] data) {
        write(2, (null != data) ? data : new byte[0]);
    }

    private byte[] read(int record) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(suite, true);
            // Record IDs start at 1 and write fills any gap, so the record count tells whether
            // this ID exists yet.
            if (store.getNumRecords() >= record) {
                return store.getRecord(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
        return null;
    }

    private void write(int record, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(suite, true);
            // On a fresh store, writing record 2 first adds empty records 1 and 2, then overwrites
            // 2.
            while (store.getNumRecords() < record) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        // Null when opening failed, so the finally blocks can call this unconditionally.
        if (null != store) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
