/*
 * Forwards every Player call to the wrapped player while keeping Sound's list of players up to
 * date. start registers the wrapper with Sound before starting playback. close unregisters it once
 * the player reports the CLOSED state. Controls come from the wrapped player through its
 * Controllable interface, and halt stops playback.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerWrapper implements Player {
    public Player player;

    public EndOfMediaListener listener;


    public PlayerWrapper(Player p) {
        this.listener = new EndOfMediaListener();
        this.player = p;
    }

    public final void addPlayerListener(PlayerListener listener) {
        player.addPlayerListener(listener);
    }

    public final void close() {
        player.close();
        // Removal depends on the state read after close, so a player that does not report CLOSED
        // stays in Sound's list.
        if (Player.CLOSED == player.getState()) {
            Sound.removePlayer(this);
        }
    }

    public final void deallocate() {
        player.deallocate();
    }

    public final String getContentType() {
        return player.getContentType();
    }

    public final Control getControl(String controlType) {
        // Player extends Controllable, so the cast hands back the wrapped player's controls.
        return ((Controllable) player).getControl(controlType);
    }

    public final Control[] getControls() {
        return ((Controllable) player).getControls();
    }

    public final long getDuration() {
        return player.getDuration();
    }

    public final long getMediaTime() {
        return player.getMediaTime();
    }

    public final int getState() {
        return player.getState();
    }

    public final void halt() throws MediaException {
        player.getState();
        player.stop();
    }

    public final void prefetch() throws MediaException {
        player.prefetch();
    }

    public final void realize() throws MediaException {
        player.realize();
    }

    public final void removePlayerListener(PlayerListener pl) {
        player.removePlayerListener(pl);
    }

    public final void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public final long setMediaTime(long now) throws MediaException {
        return player.setMediaTime(now);
    }

    public final void start() throws MediaException {
        // Registration happens before start, so the wrapper is listed even if start throws.
        Sound.addPlayer(this);
        player.start();
    }

    public final void stop() throws MediaException {
        player.stop();
    }
}
