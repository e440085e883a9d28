/*
 * Keeps a list of PlayerWrappers, each held once, behind the class lock. finished and stopAll
 * gather their targets under the lock, then call close outside it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Player;

/**
 * The players that are playing.
 */
public final class Sound {
    /**
     * The add, remove and count methods lock on the class. finished and stopAll hold the same lock
     * only while they read this list.
     */
    private static final Vector players = new Vector();

    public static final synchronized void addPlayer(PlayerWrapper p) {
        if (!players.contains(p)) {
            players.addElement(p);
        }
    }

    public static final synchronized void removePlayer(PlayerWrapper p) {
        players.removeElement(p);
    }

    /** Closes the wrapper of a player that has finished. */
    public static final void finished(Player p) {
        PlayerWrapper found = null;
        // The player is matched by identity, and the lock is released before close runs.
        synchronized (Sound.class) {
            for (int i = 0; i < players.size(); ++i) {
                if (((PlayerWrapper) players.elementAt(i)).player == p) {
                    found = (PlayerWrapper) players.elementAt(i);
                }
            }
        }
        if (null != found) {
            found.close();
        }
    }

    /** Closes every player. */
    public static final void stopAll() {
        PlayerWrapper[] list;
        // A copy is closed rather than the list itself, so the loop stays valid even if closing
        // changes the list.
        synchronized (Sound.class) {
            list = new PlayerWrapper[players.size()];
            players.copyInto(list);
        }
        for (int i = 0; i < list.length; ++i) {
            list[i].close();
        }
    }

    public static final synchronized int count() {
        return players.size();
    }
}
