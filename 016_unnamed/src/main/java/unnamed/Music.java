/*
 * Reads and writes a room's music track after the common entity fields, and plays sound from
 * bundled resources. Each effect plays once and its wrapper is dropped here. Music loops without
 * end and sits in one static player that each new track replaces.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * The room's music (type 199, layout: byte track) and the sound players: effect N is /sN.wav,
 * music track N is /musN.mid, played in a loop.
 */
public final class Music extends Entity {
    public final int track;
    /**
     * Shared by every Music instance. It is null when no track is playing or when the last track
     * could not be loaded.
     */
    private static PlayerWrapper music;

    public Music(int type, DataInputStream in, Context context) throws IOException {
        super(type, in, context);
        // The track is read as a signed byte after the fields that super reads. save writes the
        // fields back in the same order.
        track = in.readByte();
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeByte(track);
    }

    public static final void playSound(int id) {
        play(new StringBuffer().append("/s").append(id).append(".wav").toString(), "audio/x-wav", 1);
    }

    public static final void playMusic(int track) {
        // The old track is closed before the new one opens, so two tracks never play over each
        // other.
        stopMusic();
        music = play(new StringBuffer().append("/mus").append(track).append(".mid").toString(), "audio/midi", -1);
    }

    public static final void stopMusic() {
        if (null != music) {
            music.close();
            music = null;
        }
    }

    /**
     * Returns null when the resource is absent or any media step throws. A failure is only
     * printed, so callers must allow a null result.
     */
    private static PlayerWrapper play(String name, String type, int loops) {
        try {
            InputStream in = Music.class.getResourceAsStream(name);
            if (null != in) {
                PlayerWrapper p = new PlayerWrapper(Manager.createPlayer(in, type));
                p.addPlayerListener(p.listener);
                // The player is realized and prefetched before setLoopCount and start, because
                // MMAPI refuses a loop count on a player that has already started.
                p.realize();
                p.prefetch();
                p.setLoopCount(loops);
                p.start();
                return p;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("No sound ").append(name).append(": ").append(e).toString());
        }
        return null;
    }
}
