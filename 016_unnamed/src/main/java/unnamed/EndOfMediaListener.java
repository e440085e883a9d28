package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listener of a wrapped player: closes it when its media has ended.
 */
public final class EndOfMediaListener implements PlayerListener {
    public final void playerUpdate(Player player, String event, Object data) {
        // Only end of media reaches Sound.finished; other player events are ignored here.
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            Sound.finished(player);
        }
    }
}
