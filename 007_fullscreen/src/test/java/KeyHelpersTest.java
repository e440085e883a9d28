/*
 * Checks the KeyCanvas key maps and names, the GameKeys own and native maps, MediaConfig's audio
 * type detection and its soft-key commands, with KeyExample started in the host first. Probe logs
 * every press and release in one string, which the soft-key test polls while the handler works on
 * its own thread.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Host;

public class KeyHelpersTest
{
  static class Probe extends KeyCanvas
  {
    /**
     * Volatile because the command handler writes it from another thread while the test polls it.
     */
    volatile String log = "";
    protected void keyPressed(int c) { log += "p" + c + " "; }
    protected void keyReleased(int c) { log += "r" + c + " "; }
  }

  @BeforeClass
  public static void start()
  {
    Host.start("KeyExample", 128, 160, true);
  }

  @Test
  public void keyCanvasMapsReverseMapsAndNames()
  {
    Probe k = new Probe();
    assertEquals(Canvas.LEFT, k.getGameAction(-6));
    assertEquals(Canvas.RIGHT, k.getGameAction(-7));
    assertEquals(Canvas.GAME_A, k.getGameAction('7'));
    assertEquals(Canvas.GAME_D, k.getGameAction('#'));
    assertEquals(0, k.getGameAction('1'));
    assertEquals('5', k.getKeyCode(Canvas.FIRE));
    assertEquals('*', k.getKeyCode(Canvas.GAME_C));
    assertEquals('1', k.getKeyCode(0));
    assertEquals("ASTERISK", k.getKeyName('*'));
    assertEquals("SOFT2", k.getKeyName(-7));
    assertEquals("FIRE", k.getKeyName(-10));
    assertEquals("", k.getKeyName(-5));
  }

  @Test
  public void gameKeysOwnAndNativeMap()
  {
    Probe k = new Probe();
    assertEquals(0, GameKeys.mapGameAction(k, -6));
    assertEquals(Canvas.FIRE, GameKeys.mapGameAction(k, -10));
    // useNative is static, so the finally block sets it back to false for the other tests.
    GameKeys.useNative = true;
    try {
      assertEquals(Canvas.LEFT, GameKeys.mapGameAction(k, -6));
    } finally {
      GameKeys.useNative = false;
    }
  }

  @Test
  public void audioTypeOfEachHeader()
  {
    assertEquals("audio/x-wav", MediaConfig.detectAudioType("RIFF\0\0\0\0WAVE".getBytes()));
    assertEquals("audio/vnd.qcelp", MediaConfig.detectAudioType("RIFF\0\0\0\0QLCM".getBytes()));
    assertEquals("audio/midi", MediaConfig.detectAudioType("RIFF\0\0\0\0XXXX".getBytes()));
    assertEquals("audio/midi", MediaConfig.detectAudioType("MThd\0\0\0\6\0".getBytes()));
    assertEquals("audio/amr", MediaConfig.detectAudioType("#!AMR\n\0\0\0".getBytes()));
    assertEquals("audio/adpmc", MediaConfig.detectAudioType("MMMD\0\0\0\0\0\0\0\0\0\0\0\0ATR".getBytes()));
    assertEquals("audio/adpmc", MediaConfig.detectAudioType("MMMD\0\0\0\0\0\0\0\0\0\0\0\2\0\0MTR".getBytes()));
    assertEquals("audio/smaf-phrase", MediaConfig.detectAudioType("MMMD\0\0\0\0\0\0\0\0\0\0\0\0MMM".getBytes()));
    assertEquals("audio/midi", MediaConfig.detectAudioType("MMMD\0\0\0\0\0\0\0\0\0\0\0\0XXX".getBytes()));
    assertEquals("audio/mp3", MediaConfig.detectAudioType(new byte[] {-1, -5, 0, 0, 0, 0, 0, 0, 0}));
    assertEquals("audio/midi", MediaConfig.detectAudioType("OggS\0\0\0\0\0".getBytes()));
  }

  @Test
  public void softKeyCommandsPressAndReleaseOnTheCanvas() throws Exception
  {
    Probe k = new Probe();
    Command left = new Command("L", Command.BACK, 1), right = new Command("R", Command.OK, 2);
    MediaConfig.setSoftKeys(k, left, right);
    // The listener that setSoftKeys installed is fetched through Displayable's declared
    // getCommandListener, made accessible by reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommandListener");
    m.setAccessible(true);
    CommandListener l = (CommandListener) m.invoke(k);
    // Each log entry is four characters, such as "p-7 ", so lengths 4, 8 and 16 mark one press,
    // one press and release, and both commands.
    l.commandAction(left, k);
    waitFor(k, 4);
    assertEquals("p-7 ", k.log);
    // Waits for the first release before firing the second command, so the two pairs cannot
    // interleave in the log.
    waitFor(k, 8);
    l.commandAction(right, k);
    waitFor(k, 16);
    assertEquals("p-7 r-7 p-6 r-6 ", k.log);
  }

  // Polls until the log has the given length: the handler presses on its own thread and releases
  // 200 ms later.
  static void waitFor(Probe k, int length)
  {
    for (int i = 0; i < 1000 && k.log.length() < length; i++) {
      Host.sleep(5);
    }
  }
}
