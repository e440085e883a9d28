/*
 * Keeps two score tables, top and recent, each of 11 rows holding score, level and 0. Both are
 * mirrored into record 1 of an RMS record store as 66 ints written with DataOutputStream.
 * getInstance builds the single instance on first use, then either seeds an empty store with the
 * zeroed tables or reads them back. addTopScore and addRecentScore insert into a table and call
 * save, which rewrites the whole record. Each load and save opens the store and closes it in
 * finally, so no store stays open between calls.
 */
package com.valroto.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Config;

public final class ScoreStore {
    private static ScoreStore instance = null;
    /**
     * Kept sorted high to low by column 0. getTopScores returns this array itself, so callers see
     * later inserts.
     */
    private int[][] topScores;
    private int[][] recentScores;
    private String storeName;
    private RecordStore recordStore;

    public static ScoreStore getInstance() {
        if (instance == null) {
            instance = new ScoreStore();
            instance.open();
            try {
                // A store with no records is new, so the zeroed tables are written to create
                // record 1 for later reads and setRecord calls.
                if (instance.getStore().getNumRecords() == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    for (int i = 0; i < instance.topScores.length; i++) {
                        dos.writeInt(instance.topScores[i][0]);
                        dos.writeInt(instance.topScores[i][1]);
                        dos.writeInt(instance.topScores[i][2]);
                    }
                    for (int i = 0; i < instance.recentScores.length; i++) {
                        dos.writeInt(instance.recentScores[i][0]);
                        dos.writeInt(instance.recentScores[i][1]);
                        dos.writeInt(instance.recentScores[i][2]);
                    }
                    byte[] data = baos.toByteArray();
                    instance.getStore().addRecord(data, 0, data.length);
                } else {
                    // Reads in the order they were written: 33 ints for the top table, then 33 for
                    // the recent table.
                    byte[] data = instance.getStore().getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    for (int i = 0; i < instance.topScores.length; i++) {
                        instance.topScores[i][0] = dis.readInt();
                        instance.topScores[i][1] = dis.readInt();
                        instance.topScores[i][2] = dis.readInt();
                    }
                    for (int i = 0; i < instance.topScores.length; i++) {
                        instance.recentScores[i][0] = dis.readInt();
                        instance.recentScores[i][1] = dis.readInt();
                        instance.recentScores[i][2] = dis.readInt();
                    }
                }
            } catch (Exception e) {
            } finally {
                // Closes the store whether the read succeeded or failed; a failure part way leaves
                // the unread entries as they were.
                instance.close();
            }
        }
        return instance;
    }

    private void save() {
        open();
        try {
            // The first save on an empty store adds record 1; later saves overwrite it in place.
            // Both branches serialise the same 66 ints.
            if (getStore().getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < topScores.length; i++) {
                    dos.writeInt(topScores[i][0]);
                    dos.writeInt(topScores[i][1]);
                    dos.writeInt(topScores[i][2]);
                }
                for (int i = 0; i < recentScores.length; i++) {
                    dos.writeInt(recentScores[i][0]);
                    dos.writeInt(recentScores[i][1]);
                    dos.writeInt(recentScores[i][2]);
                }
                byte[] data = baos.toByteArray();
                getStore().addRecord(data, 0, data.length);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < topScores.length; i++) {
                    dos.writeInt(topScores[i][0]);
                    dos.writeInt(topScores[i][1]);
                    dos.writeInt(topScores[i][2]);
                }
                for (int i = 0; i < recentScores.length; i++) {
                    dos.writeInt(recentScores[i][0]);
                    dos.writeInt(recentScores[i][1]);
                    dos.writeInt(recentScores[i][2]);
                }
                byte[] data = baos.toByteArray();
                getStore().setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close();
        }
    }

    public final boolean addTopScore(int score, int level, int unused) {
        // Walks up from the last row while that row holds a lower score, shifting it down one and
        // writing the new entry in its place. This inserts the score in order and drops the old
        // last row. For example, 900, 500, 0... plus 600 becomes 900, 600, 500. An equal score
        // lands below the existing one, and a score not above the last row changes nothing but is
        // still saved.
        for (int i = topScores.length - 1; i >= 0 && topScores[i][0] < score; i--) {
            if (i < topScores.length - 1) {
                topScores[i + 1][0] = topScores[i][0];
                topScores[i + 1][1] = topScores[i][1];
                topScores[i + 1][2] = topScores[i][2];
            }
            topScores[i][0] = score;
            topScores[i][1] = level;
            topScores[i][2] = 0;
        }
        save();
        return false;
    }

    public final boolean addRecentScore(int score, int level, int unused) {
        // Same ordered insertion as addTopScore, applied to the recent table.
        for (int i = recentScores.length - 1; i >= 0 && recentScores[i][0] < score; i--) {
            if (i < recentScores.length - 1) {
                recentScores[i + 1][0] = recentScores[i][0];
                recentScores[i + 1][1] = recentScores[i][1];
                recentScores[i + 1][2] = recentScores[i][2];
            }
            recentScores[i][0] = score;
            recentScores[i][1] = level;
            recentScores[i][2] = 0;
        }
        save();
        return false;
    }

    public final int[][] getTopScores() {
        return topScores;
    }

    public final int[][] getRecentScores() {
        return recentScores;
    }

    private ScoreStore() {
        this.topScores = new int[][]{new int[3], new int[3], new int[3],
                new int[3], new int[3], new int[3], new int[3], new int[3],
                new int[3], new int[3], new int[3]};
        this.recentScores = new int[][]{new int[3], new int[3], new int[3],
                new int[3], new int[3], new int[3], new int[3], new int[3],
                new int[3], new int[3], new int[3]};
        this.storeName = "";
        this.recordStore = null;
        // The record store name comes from Config; the empty default set just above is replaced
        // here.
        this.storeName = Config.getInstance().getStoreName();
    }

    private void open() {
        // Names shorter than two characters are refused before any RMS call.
        if (this.storeName == null || this.storeName.length() < 2) {
            throw new IllegalArgumentException("Rms 库名未设置 或者 库名长度 <2");
        }
        if (this.recordStore == null) {
            try {
                // Creates the store if it does not exist. On failure the error is printed and
                // recordStore stays null.
                this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    private void close() {
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            // Clearing the reference lets the next open reopen the store.
            this.recordStore = null;
        }
    }

    private RecordStore getStore() {
        // Opens on demand, so a null result means the open just attempted failed.
        if (this.recordStore == null) {
            open();
        }
        return this.recordStore;
    }
}
