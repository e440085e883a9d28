import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Host;

/**
 * GameMidlet runs under the MIDlet class loader (SpriteAnimation reads through String.class), so
 * the screen's fields are reached by reflection. The screen's own repaint thread is stopped where
 * a test drives the frames itself.
 */
public class GameScreenTest
{
  /**
   * The paint origin used by GameScreen.paint; 299 is the screen height used throughout.
   */
  static final int W = 240, X = 104, Y = 125;
  static final int LEFT = -3, RIGHT = -4, UP = -1, FIRE = -5;
  Object screen;

  MIDlet start()
  {
    MIDlet m = Host.start("GameMidlet", W, 299, false);
    screen = Host.current();
    return m;
  }

  /** Stops the screen's repaint thread, which would otherwise keep painting the next test's screen. */
  @After
  public void stop() throws Exception
  {
    set(screen, "running", false);
    // Longer than the thread's 50 ms sleep, so it has left its loop before the next test.
    Host.sleep(120);
  }

  void startStill() throws Exception
  {
    start();
    stop();
    // With the thread stopped, FIRE puts the animation at frame 0 with a fresh start time.
    Host.key(FIRE);
  }

  static Object get(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void set(Object o, String name, Object v) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, v);
  }

  Object anim() throws Exception
  {
    return get(screen, "animation");
  }

  int frame() throws Exception
  {
    // currentFrame is a byte field, so it comes back boxed as Byte.
    return (Byte) get(anim(), "currentFrame");
  }

  /** Paints with the frame's time run out: draws the current frame, then moves on. */
  int[] tick() throws Exception
  {
    set(anim(), "startTime", 1L);
    return Host.paint(W, 299);
  }

  @Test
  public void startShowsTheAnimation()
  {
    start();
    assertEquals("GameScreen", screen.getClass().getName());
    int[] px = Host.paint(W, 299);
    assertEquals(0xFFFFFFFF, px[0]);
    // Row-major index: 16 px right and 8 px down from the origin.
    assertNotEquals(0xFFFFFFFF, px[(Y + 8) * W + X + 16]);
  }

  @Test
  public void frameColoursComeFromThePaletteFile()
  {
    start();
    Set<Integer> seen = new HashSet<>();
    for (int p : Host.paint(W, 299)) {
      seen.add(p);
    }
    // palette.bin: 0 transparent magenta, then 2040C0, F0C090, E02020, F0E010 cut to 4 bits
    assertEquals(new HashSet<>(Arrays.asList(0xFFFFFFFF, 0xFF2244CC, 0xFFFFCC99, 0xFFEE2222,
        0xFFFFEE11)), seen);
  }

  @Test
  public void framesFollowTheirTimesLoopingOrOneShot() throws Exception
  {
    startStill();
    // Paints within the frame's time leave it on frame 0.
    Host.paint(W, 299);
    Host.paint(W, 299);
    assertEquals(0, frame());
    for (int f : new int[] {1, 2, 3, 0}) {
      tick();
      assertEquals(f, frame());
    }
    Host.key(UP);
    assertFalse((Boolean) get(anim(), "looping"));
    // The one-shot animation stops on its last frame and sets finished.
    for (int f : new int[] {1, 2, 3, 3}) {
      tick();
      assertEquals(f, frame());
    }
    assertTrue((Boolean) get(anim(), "finished"));
    Host.key(UP);
    assertTrue((Boolean) get(anim(), "looping"));
    assertEquals(0, frame());
  }

  /** The arrow piece (12x12 at 22,20 plus the frame's y offset) of the next four frames. */
  int[][][] arrows() throws Exception
  {
    int[][][] a = new int[4][12][12];
    for (int f = 0; f < 4; f++) {
      int[] px = tick();
      for (int r = 0; r < 12; r++) {
        for (int c = 0; c < 12; c++) {
          // Odd frames draw the piece 2 px lower.
          a[f][r][c] = px[(Y + 20 + f % 2 * 2 + r) * W + X + 22 + c];
        }
      }
    }
    return a;
  }

  /** The arrow piece is turned 0, 90, 180, 270 degrees as the frame says. */
  @Test
  public void piecesAreTurnedAsTheFrameSays() throws Exception
  {
    startStill();
    int[][][] a = arrows();
    // A known non-empty pixel, so the comparisons below cannot pass on blank areas.
    assertEquals(0xFFFFEE11, a[0][5][9]);
    for (int r = 0; r < 12; r++) {
      for (int c = 0; c < 12; c++) {
        // Frames 1, 2 and 3 hold the frame-0 piece turned 90, 180 and 270 degrees.
        assertEquals(a[0][c][11 - r], a[1][r][c]);
        assertEquals(a[0][11 - r][11 - c], a[2][r][c]);
        assertEquals(a[0][11 - c][r], a[3][r][c]);
      }
    }
  }

  /** Groups 1, 1, 2, 2: each part table is shown twice, each frame at its own y offset. */
  @Test
  public void repeatedGroupsDrawTheirPartTablesAtTheFrameOffsets() throws Exception
  {
    startStill();
    set(anim(), "frameGroups", new byte[] {1, 1, 2, 2});
    int[][][] a = arrows();
    assertEquals(0xFFFFEE11, a[0][5][9]);
    for (int r = 0; r < 12; r++) {
      for (int c = 0; c < 12; c++) {
        assertEquals(a[0][r][c], a[1][r][c]);
        assertEquals(a[0][c][11 - r], a[2][r][c]);
        assertEquals(a[2][r][c], a[3][r][c]);
      }
    }
  }

  @Test
  public void leftDrawsTheFrameMirroredRightPlain() throws Exception
  {
    startStill();
    int[] plain = Host.paint(W, 299);
    Host.key(LEFT);
    int[] mirrored = Host.paint(W, 299);
    assertFalse(Arrays.equals(plain, mirrored));
    // above the legs: frame 0 turns no piece there, so the mirrored view is the plain one reversed
    for (int y = Y - 8; y < Y + 32; y++) {
      for (int c = -8; c < 40; c++) {
        // The frame is 32 px wide, so column c maps to 31 - c.
        assertEquals(plain[y * W + X + c], mirrored[y * W + X + 31 - c]);
      }
    }
    Host.key(RIGHT);
    assertArrayEquals(plain, Host.paint(W, 299));
  }

  @Test
  public void fireRestartsFromFrameZero() throws Exception
  {
    startStill();
    Host.key(UP);
    for (int i = 0; i < 4; i++) {
      tick();
    }
    assertTrue((Boolean) get(anim(), "finished"));
    Host.key(FIRE);
    assertEquals(0, frame());
    assertFalse((Boolean) get(anim(), "finished"));
    tick();
    assertEquals(1, frame());
  }

  @Test
  public void softKeyQuits() throws Exception
  {
    MIDlet m = start();
    Host.display().keyPressed(-7);
    // Waits up to 5 s for the midlet to be replaced.
    for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == m; i++) {
      Host.sleep(10);
    }
    assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    assertEquals(false, get(screen, "running"));
  }
}
