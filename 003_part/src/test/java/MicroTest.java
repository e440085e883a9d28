import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import testkit.Host;

/**
 * One run of Micro under the MIDlet class loader (the assets read /courses.bin through
 * String.class), reached by reflection; the tests follow each other in name order. Where a test
 * moves the rider itself it does so while the game thread waits in the open menu (f leaves it
 * open for g).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MicroTest
{
  /**
   * These match GameCanvas's 1 << getGameAction bits for RIGHT (5) and FIRE (8). M is one metre in
   * 16.16.
   */
  static final int RIGHT = 1 << 5, FIRE = 1 << 8, M = 1 << 16;
  static MIDlet micro;
  static Object canvas, engine, menu;
  static List<Integer> splashes = new ArrayList<>();

  @BeforeClass
  public static void load() throws Exception
  {
    micro = Host.start("Micro", 176, 208, false);
    // The canvas field is set some time after start, so this polls for it.
    while ((canvas = get(micro, "canvas")) == null) {
      Host.sleep(1);
    }
    // Polls every 10 ms and keeps each screen once, in order. A splash shorter than a poll can be
    // missed.
    for (boolean done = false; !done; Host.sleep(10)) {
      done = (Boolean) get(micro, "initialized");
      int s = (Integer) get(canvas, "screen");
      if (splashes.isEmpty() || splashes.get(splashes.size() - 1) != s) {
        splashes.add(s);
      }
    }
    engine = get(micro, "engine");
    menu = get(micro, "menu");
  }

  static Field field(Object o, String n) throws Exception
  {
    Field f = o.getClass().getDeclaredField(n);
    f.setAccessible(true);
    return f;
  }

  static Object get(Object o, String n) throws Exception
  {
    return field(o, n).get(o);
  }

  static int num(Object o, String n) throws Exception
  {
    return ((Number) get(o, n)).intValue();
  }

  static void set(Object o, String n, Object v) throws Exception
  {
    field(o, n).set(o, v);
  }

  static Object call(Object o, String n, Object... a) throws Exception
  {
    // The first declared method with the name is used, so overloads are not told apart.
    for (Method m : o.getClass().getDeclaredMethods()) {
      if (m.getName().equals(n)) {
        // a method handle, as Method.invoke's generated accessors fail under the MIDlet loader
        m.setAccessible(true);
        Object[] args = new Object[a.length + 1];
        args[0] = o;
        System.arraycopy(a, 0, args, 1, a.length);
        try {
          // The receiver goes first, followed by the call's arguments.
          return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        } catch (Throwable t) {
          throw new Exception(t);
        }
      }
    }
    throw new NoSuchMethodException(n);
  }

  static int step() throws Exception
  {
    return (Integer) call(engine, "step");
  }

  static void until(Callable<Boolean> c) throws Exception
  {
    // Polls every 5 ms and fails after 10 s.
    for (long end = System.currentTimeMillis() + 10000; !c.call(); Host.sleep(5)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  static boolean waiting() throws Exception
  {
    // WAITING is the state of a thread in Object.wait, as in Menu.tick.
    return ((Thread) get(micro, "gameThread")).getState() == Thread.State.WAITING;
  }

  static void choose(int item) throws Exception
  {
    javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) get(menu, "list");
    // The item is selected first, then SELECT_COMMAND is sent, as an implicit List does.
    list.setSelectedIndex(item, true);
    ((CommandListener) menu).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
  }

  /** Opens the menu and waits until the game thread waits in it. */
  static void pause() throws Exception
  {
    // Returns only once the game thread is parked, so fields can be changed without racing it.
    call(micro, "gameToMenu");
    until(MicroTest::waiting);
  }

  /** Puts the rider running at x metres with speed m/s, then goes back to the game. */
  static void ride(int x, int speed) throws Exception
  {
    pause();
    // The rider is placed before leaving the menu, so the resumed thread starts from the new
    // state.
    place(x * M, speed);
    call(micro, "menuToGame");
  }

  static void place(int x, int speed) throws Exception
  {
    set(engine, "x", x);
    set(engine, "speed", speed * M);
    set(engine, "state", 1);
  }

  @Test
  public void a_loadingShowsSplashesOneToSevenThenTheGame() throws Exception
  {
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 0), splashes);
    assertEquals(10, num(micro, "initStep"));
    assertEquals(1, num(engine, "mode"));
    assertSame(canvas, Host.current());
  }

  @Test
  public void b_theRunStepsPhysicsAndCountsTimeOnceTheRiderDrivesOff() throws Exception
  {
    Host.sleep(200);
    // Time does not count while the rider stands at the start.
    assertEquals(0, num(micro, "gameTime"));
    Host.press(-4);
    until(() -> num(micro, "gameTime") >= 200);
    Host.release(-4);
    assertTrue(num(engine, "x") > 0);
    assertTrue(num(engine, "drawX") > 0);
    // The rider's 0xC00000 disc as an opaque pixel.
    assertTrue(Arrays.stream(Host.paint(176, 208)).anyMatch(p -> p == 0xFFC00000));
  }

  @Test
  public void c_goalPlaysTwoMoreSecondsThenTheMenuShowsTheTime() throws Exception
  {
    ride(107, 6);
    until(() -> num(engine, "state") == 2);
    long atGoal = num(micro, "gameTime");
    Displayable list = (Displayable) get(menu, "list");
    until(() -> Host.current() == list);
    // goalLoop stamps the canvas message (for 0 ms) as the two seconds begin
    assertTrue(System.currentTimeMillis() - (Long) get(canvas, "messageEnd") >= 2000);
    // The menu keeps centiseconds, a tenth of gameTime's ms.
    assertEquals(atGoal / 10, num(menu, "time"));
    assertEquals(String.format("Time %d.%02d", atGoal / 1000, atGoal / 10 % 100), list.getTitle());
  }

  @Test
  public void d_restartShowsTheMessageForThreeSecondsAndResetsTheRun() throws Exception
  {
    long time = num(menu, "time"), before = System.currentTimeMillis();
    choose(1);
    until(() -> (Long) get(canvas, "messageEnd") >= before + 3000);
    assertTrue((Long) get(canvas, "messageEnd") <= System.currentTimeMillis() + 3000);
    until(() -> Host.current() == canvas);
    // The message carries the menu's centiseconds, so 1234 gives "last 12.34".
    assertEquals(String.format("Course 1, last %d.%02d", time / 100, time % 100), get(canvas, "message"));
    assertEquals(0, num(engine, "x"));
    assertEquals(0, num(micro, "gameTime"));
  }

  @Test
  public void e_crashCountsDownThreeSecondsThenRestarts() throws Exception
  {
    ride(51, 16); // 1 m before the crest of the kicker, far too fast
    until(() -> (Long) get(micro, "restartDeadline") > 0);
    long deadline = (Long) get(micro, "restartDeadline");
    assertEquals(3, num(engine, "state"));
    until(() -> num(engine, "state") == 0);
    assertTrue(System.currentTimeMillis() >= deadline);
    assertEquals(0, num(engine, "x"));
  }

  @Test
  public void f_menuPausesTheGameAndLeadsBackOrToAnotherCourse() throws Exception
  {
    Host.press(-4);
    until(() -> num(engine, "state") == 1);
    ((CommandListener) canvas).commandAction((Command) get(canvas, "toMenu"), (Displayable) canvas);
    until(MicroTest::waiting);
    assertTrue((Boolean) get(micro, "inMenu"));
    assertSame(get(menu, "list"), Host.current());
    // Opening the menu clears the held keys.
    assertEquals(0, num(engine, "keys"));
    long time = num(micro, "gameTime");
    Host.sleep(300);
    // gameTime stands still while the thread waits in the menu.
    assertEquals(time, num(micro, "gameTime"));
    choose(2);
    until(() -> num(engine, "selection") == 1);
    choose(2);
    // A second pick brings both selections back to 0.
    until(() -> num(menu, "selection") == 0);
    assertEquals(0, num(engine, "selection"));
    choose(0);
    until(() -> Host.current() == canvas);
    assertFalse((Boolean) get(micro, "inMenu"));
    // pauseApp opens the menu and leaves the thread waiting, which test g relies on.
    call(micro, "pauseApp");
    assertTrue((Boolean) get(micro, "inMenu"));
    until(MicroTest::waiting);
  }

  /** Engine rules, driven step by step while the game thread waits in the menu. */
  @Test
  public void g_engineStatusFollowsKeysSlopesCrestsAndTheLine() throws Exception
  {
    set(engine, "keys", 0);
    call(engine, "reset", true);
    // Without keys, the first step after a reset gives status 4.
    assertEquals(4, step());
    set(engine, "keys", RIGHT);
    assertEquals(0, step());
    assertTrue(num(engine, "speed") > 0);
    // standing on the steep climb without power, the rider rolls back
    set(engine, "keys", 0);
    place(74 * M, 0);
    for (int i = 0; i < 5; i++) {
      assertEquals(0, step());
    }
    assertTrue(num(engine, "speed") < 0);
    // rolling back into the start stops there
    place(M / 10, -10);
    step();
    assertEquals(0, num(engine, "x"));
    assertEquals(0, num(engine, "speed"));
    // the kicker's crest: slowly over it, too fast crashes and slides to rest
    place(51 * M, 5);
    while (num(engine, "x") < 53 * M) {
      assertEquals(0, step());
    }
    place(51 * M, 16);
    int s;
    while ((s = step()) == 0) {
    }
    assertEquals(3, s);
    while ((s = step()) == 3) {
    }
    assertEquals(5, s);
    assertEquals(0, num(engine, "speed"));
    // the line: fire held throws the rider across it
    for (int keys : new int[] {RIGHT, RIGHT | FIRE}) {
      set(engine, "keys", keys);
      place(107 * M + M / 2, 5);
      while ((s = step()) == 0) {
      }
      assertEquals(keys == RIGHT ? 1 : 2, s);
      assertEquals(keys != RIGHT, get(engine, "thrown"));
      while ((s = step()) == 0) {
      }
      assertEquals(5, s);
    }
    set(engine, "keys", 0);
  }

  @Test
  public void z_exitTearsTheMidletDown() throws Exception
  {
    // Leaves the menu that f and g left open, so the game thread runs again.
    choose(0);
    ((CommandListener) canvas).commandAction((Command) get(canvas, "exit"), (Displayable) canvas);
    until(() -> MIDletBridge.getCurrentMIDlet() != micro);
    assertTrue((Boolean) get(micro, "destroyed"));
  }
}
