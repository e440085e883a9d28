/*
 * Plays sounds held as byte arrays through the MIDP media API on two channels, with each sound
 * index mapped to a stream, a type byte and, optionally, a prefetched player. initChannels must
 * run first to size the per-sound arrays, and then loadSound fills each slot. play only records a
 * request by marking a channel busy, possibly displacing the current sound by priority.
 * startPending later builds or reuses a player and starts it, while stopChannel and stopAll stop
 * players and close those that are not preloaded.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
    public static boolean longSoundsEnabled = false;
    public static boolean soundEnabled = false;

    public static boolean channelBusy[];
    public static int channelSound[];
    public static int channelLoops[];

    public static ByteArrayInputStream streams[];
    public static Player preloaded[];
    public static Player players[];
    
    /**
     * Indexed by sound number, and a lower value wins: a new sound takes over a channel only if
     * its value is strictly smaller than the current sound's. For example, sound 0 (4) can
     * displace sound 1 (5), but not the reverse.
     */
    public static byte priorities[] = {
      4, 5, 5, 0, 2, 1, 1, 1, 1, 0, 
      1, 100, 0, 0, 0, 3, 3, 3, 3, 3, 
      3, 0, 3, 3, 0, 100 
    };
    
    public static byte soundTypes[];
    
    /**
     * Indexed by the low seven bits of a sound's type byte, so type 1 selects wav and type 4 amr,
     * which matches channelFor.
     */
    public static String mimeTypes[] = {
      "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", 
      "audio/amr"
    };

    public static boolean initialized = true;

    /**
     * size is the number of sound slots, while the channel arrays are fixed at two; each channel
     * starts idle with no sound (-1) and zero loops.
     */
    public static final void initChannels(int size)
    {
        soundTypes = new byte[size];
        preloaded = new Player[size];
        players = new Player[2];
        channelBusy = new boolean[2];
        channelSound = new int[2];
        channelLoops = new int[2];
        for(int i = 0; i < players.length; i++)
        {
            channelBusy[i] = false;
            channelSound[i] = -1;
            channelLoops[i] = 0;
        }

        streams = new ByteArrayInputStream[size];
    }

    /**
     * The stream is kept for later replays; with isPreload a player is also realized and
     * prefetched now. Any exception is swallowed, so a failed player creation leaves only the
     * stream and type set.
     */
    public static final void loadSound(byte data[], int sound, int type, boolean isPreload)
    {
        try
        {
            streams[sound] = new ByteArrayInputStream(data);
            soundTypes[sound] = (byte)type;
            if(isPreload)
            {
                preloaded[sound] = Manager.createPlayer(streams[sound], mimeTypes[type & 127]);
                preloaded[sound].realize();
                preloaded[sound].prefetch();
            }
        }
        catch(Exception ignored) { }
    }

    // wav and amr sounds go to channel 0, all other types to channel 1
    public static final int channelFor(int type)
    {
        if((type & 127) == 1 || (type & 127) == 4)
            return 0;
        else
            return 1;
    }

    /**
     * True while the sound's channel has a pending request for any sound, or its player is running
     * this very sound.
     */
    public static final boolean isSoundActive(int sound)
    {
        int ch = channelFor(soundTypes[sound]);
        if(channelBusy[ch])
            return true;
        if(players[ch] != null)
            try
            {
                // A channel counts as active only while its player is
                // running and was last given this sound.
                if(players[ch].getState() == Player.STARTED && channelSound[ch] == sound)
                    return true;
            }
            catch(Exception ignored) { return false; }
        return false;
    }

    /**
     * True when the channel has a request pending or its player is STARTED; an exception from
     * getState counts as idle.
     */
    public static final boolean isChannelReady(int channel)
    {
        if(channelBusy[channel])
            return true;
        if(players[channel] != null)
            try
            {
                if(players[channel].getState() == Player.STARTED)
                    return true;
            }
            catch(Exception ignored) { return false; }
        return false;
    }

    public static final void play(int sound, int loops)
    {
        // Sounds 0 to 12 need soundEnabled; higher ones need longSoundsEnabled, except 22 and 25,
        // which also play with soundEnabled alone.
        if(sound < 0 || (streams == null) && (preloaded == null))
            return;
        if(sound < 13)
        {
            if(!soundEnabled)
                return;
        }
        else
        if(!longSoundsEnabled && (!soundEnabled || sound != 22 && sound != 25))
            return;
        // sounds with priority 3 are only played when the full sound mode is on
        if(!GameSettings.fullSoundMode && priorities[sound] == 3)
            return;
        int ch = channelFor(soundTypes[sound]);
        // When the channel is occupied, a repeat of its current sound is dropped, and any other
        // sound must pass the priority test to take over.
        if(isChannelReady(ch))
        {
            if(sound == channelSound[ch])
                return;
            if(channelSound[ch] >= 0 && priorities[sound] >= priorities[channelSound[ch]])
                return;
        }
        // Overwrites any earlier pending request on this channel.
        channelLoops[ch] = loops;
        channelSound[ch] = sound;
        channelBusy[ch] = true;
    }

    /**
     * Starts at most one pending request per call and returns right after it, so when channel 0
     * starts, a request on channel 1 waits for a later call.
     */
    public static final void startPending()
    {
        if(players == null)
            return;
        for(int i = 0; i < players.length; i++)
        {
            if(!channelBusy[i])
                continue;
            if(channelSound[i] < 0)
                return;
            if(channelSound[i] < 13)
            {
                if(!soundEnabled)
                    return;
            }
            else
            if(!longSoundsEnabled && (!soundEnabled || channelSound[i] != 22 && channelSound[i] != 25))
                return;
            stopChannel(i);
            // The busy flag is cleared before the attempt, so a start that throws is not retried.
            channelBusy[i] = false;
            try
            {
                byte type = soundTypes[channelSound[i]];
                Player t = null;
                // Preloaded players are reused; otherwise the stream is rewound and a fresh player
                // is built from it.
                if(preloaded[channelSound[i]] != null)
                {
                    t = preloaded[channelSound[i]];
                } else
                {
                    streams[channelSound[i]].reset();
                    t = Manager.createPlayer(streams[channelSound[i]], mimeTypes[type & 127]);
                    t.realize();
                    t.prefetch();
                }
                players[i] = t;
                // Sound 13 keeps its player's default loop count.
                if(channelSound[i] != 13)
                    t.setLoopCount(channelLoops[i]);
                t.start();
                try
                {
                    // The 30 ms pause runs on the caller's thread.
                    Thread.sleep(30L);
                }
                catch(Exception ignored) { }
                return;
            }
            catch(Exception ignored1) {  }
        }

    }

    public static final void stopChannel(int channel)
    {
        if(players[channel] != null)
            try
            {
                players[channel].stop();
                // Rewinding matters for preloaded players, which are reused on the next start of
                // the same sound; any other player is closed to free the device.
                players[channel].setMediaTime(0L);
                Player p = players[channel];
                players[channel] = null;
                // p becomes null on a match with a preloaded player, which keeps the shared player
                // from being closed.
                for(int i = 0; i < preloaded.length && p != null; i++)
                    if(preloaded[i] == p)
                        p = null;
                if(p != null)
                    p.close();
            }
            catch(Exception ignored) { }
    }

    /**
     * Stops both players, then drops any pending requests by resetting each channel to idle.
     */
    public static final void stopAll()
    {
        for(int i = 0; i < players.length; i++)
            stopChannel(i);

        for(int i = 0; i < players.length; i++)
        {
            channelBusy[i] = false;
            channelSound[i] = -1;
            channelLoops[i] = 0;
        }

    }

    public SoundManager()
    {
    }
}
