/*
 * Tests SoundManager's static channel table through its public arrays. A call to play files a
 * request in a channel slot, startPending turns ready requests into players, and stopChannel or
 * stopAll takes them down again. setUp resets the channels and the flags before every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundManagerTest
{
  /**
   * One MIDI byte array, built once and shared by every test that needs a playable sound.
   */
  static final byte[] MIDI = SoundExample.midi(60);

  @Before
  public void setUp()
  {
    // Rebuilding the 26 channel entries and fixing the three flags gives each test empty channels,
    // sound on, and long and full modes off.
    SoundManager.initChannels(26);
    SoundManager.soundEnabled = true;
    SoundManager.longSoundsEnabled = false;
    GameSettings.fullSoundMode = false;
  }

  /**
   * Clears all channels, requests the sound and returns what channel 1 then holds; -1 means
   * nothing took the request.
   */
  static int asked(int sound)
  {
    SoundManager.stopAll();
    SoundManager.play(sound, 1);
    return SoundManager.channelSound[1];
  }

  @Test
  public void requestsPassTheFlags()
  {
    // As asserted: nothing plays with sound off, 4 and 25 need only sound on, 13 also needs long
    // sounds, and 15 needs full sound mode as well.
    SoundManager.soundEnabled = false;
    assertEquals(-1, asked(4));
    SoundManager.soundEnabled = true;
    assertEquals(4, asked(4));
    assertEquals(25, asked(25));
    assertEquals(-1, asked(13));
    SoundManager.longSoundsEnabled = true;
    assertEquals(13, asked(13));
    assertEquals(-1, asked(15));
    GameSettings.fullSoundMode = true;
    assertEquals(15, asked(15));
  }

  @Test
  public void lowerPriorityNumberWinsTheChannel()
  {
    // Both sounds loaded with third argument 1 are asserted on channel 0, not channel 1.
    SoundManager.loadSound(SoundExample.wav(4), 1, 1, false);
    SoundManager.loadSound(SoundExample.wav(4), 3, 1, false);
    SoundManager.play(1, 1);
    SoundManager.play(3, 1);
    assertEquals(3, SoundManager.channelSound[0]);
    // While 3 holds channel 0, a new request for 1 neither displaces it nor lands on channel 1.
    SoundManager.play(1, 1);
    assertEquals(3, SoundManager.channelSound[0]);
    assertEquals(-1, SoundManager.channelSound[1]);
  }

  @Test
  public void pendingSoundStartsAndStops()
  {
    // play only marks channel 1 ready; startPending builds the player and clears the busy flag.
    SoundManager.loadSound(MIDI, 4, 2, false);
    SoundManager.play(4, 1);
    assertTrue(SoundManager.isChannelReady(1));
    SoundManager.startPending();
    assertFalse(SoundManager.channelBusy[1]);
    assertNotNull(SoundManager.players[1]);
    SoundManager.stopChannel(1);
    assertNull(SoundManager.players[1]);
    SoundManager.longSoundsEnabled = true;
    // A sound loaded with the last argument true keeps its player in preloaded, and startPending
    // puts that same instance on the channel.
    SoundManager.loadSound(MIDI, 13, 2, true);
    SoundManager.play(13, 1);
    SoundManager.startPending();
    assertSame(SoundManager.preloaded[13], SoundManager.players[1]);
    SoundManager.stopAll();
    assertNull(SoundManager.players[1]);
    assertEquals(-1, SoundManager.channelSound[1]);
  }

  @Test
  public void stopClosesAPlayerThatWasNotPreloaded()
  {
    SoundManager.longSoundsEnabled = true;
    SoundManager.loadSound(MIDI, 4, 2, false);
    SoundManager.loadSound(MIDI, 13, 2, true);
    SoundManager.play(4, 1);
    SoundManager.startPending();
    Player made = SoundManager.players[1];
    // Replacing a player built on demand must close it, while stopAll must leave the preloaded
    // player open.
    SoundManager.play(13, 1);
    SoundManager.startPending();
    assertEquals(Player.CLOSED, made.getState());
    SoundManager.stopAll();
    assertTrue(SoundManager.preloaded[13].getState() != Player.CLOSED);
  }

  @Test
  public void blockedChannelEndsThePassAndUnplayableTypeIsDropped()
  {
    // Three bytes loaded with third argument 0 give no preloaded player, so sound 9 has nothing to
    // play.
    SoundManager.loadSound(new byte[] {1, 2, 3}, 9, 0, true);
    assertNull(SoundManager.preloaded[9]);
    SoundManager.loadSound(SoundExample.wav(4), 14, 1, false);
    SoundManager.loadSound(MIDI, 4, 2, false);
    SoundManager.longSoundsEnabled = true;
    SoundManager.play(14, 1);
    SoundManager.play(4, 1);
    // Turning long sounds off after 14 is queued leaves channel 0 blocked, and the pass stops
    // there, so channel 1 stays busy with no player.
    SoundManager.longSoundsEnabled = false;
    SoundManager.startPending();
    assertTrue(SoundManager.channelBusy[0]);
    assertTrue(SoundManager.channelBusy[1]);
    assertNull(SoundManager.players[1]);
    SoundManager.stopAll();
    // An unplayable request is dropped instead: channel 1 is freed and still has no player.
    SoundManager.play(9, 1);
    SoundManager.startPending();
    assertFalse(SoundManager.channelBusy[1]);
    assertNull(SoundManager.players[1]);
  }
}
