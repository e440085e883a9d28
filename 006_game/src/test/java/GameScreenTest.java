/*
 * Drives one running copy of the game with MicroEmulator key events while reading and changing its
 * static fields, and calling its methods, by reflection on the class of the current MIDlet. The
 * helpers f, g, i, b, s and call turn names into field values and method calls. until, watch, mode
 * and k poll display and input fields until the game settles, and the tests are built on both
 * layers. gs is set once in start and seen is refilled by each watch call, so every test shares
 * both. The tests from t20 on set fields directly on whatever level the session loaded last.
 */
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import testkit.Host;

/**
 * Plays XM as one session, one part of the game after another (the tests run in name order and each starts where the
 * last ended). The game reads its data through String.class, so it runs in MicroEmulator's MIDlet
 * class loader and its statics are reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest {
    /**
     * Negative codes are used for the non-digit keys; digit and symbol keys are sent as their
     * character values instead, as in cheat and walkTo.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /**
     * Class of the MIDlet that Host.start created; every reflective lookup goes through it, so
     * start must run before any helper.
     */
    static Class<?> gs;
    /**
     * Distinct display modes passed during the last watch call, in order of arrival; t01 and t04
     * check it.
     */
    static final List<Integer> seen = new ArrayList<>();

    @BeforeClass
    public static void start() {
        Host.start("XM", 176, 204, false);
        // Taking the class from the live instance gives the copy loaded by the MIDlet class
        // loader, whose statics the running game uses.
        gs = Host.current().getClass();
        // Records the modes passed on the way to mode 2, which t01 then compares with 20, 4, 2.
        watch(() -> i("displayFlags") == 2);
    }

    // ---- reflection on the game's statics ----

    static Field f(String n) throws Exception {
        // getDeclaredField finds only fields declared on gs itself; setAccessible lets get and set
        // reach private ones.
        Field f = gs.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    static Object g(String n) {
        // Null as the target reads a static field; checked reflection errors are rethrown
        // unchecked so the helpers can be used inside lambdas.
        try { return f(n).get(null); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static int i(String n) { return ((Number) g(n)).intValue(); }

    /**
     * Array.getInt widens byte and short elements, so this works on any primitive integer array
     * field.
     */
    static int i(String n, int k) { return Array.getInt(g(n), k); }

    static int i(String n, int r, int k) { return Array.getInt(Array.get(g(n), r), k); }

    static boolean b(String n) { return (Boolean) g(n); }

    static void s(String n, Object v) {
        try {
            Field f = f(n);
            Class<?> t = f.getType();
            // Field.set only unwraps and widens, so an Integer written into a byte or short field
            // would throw; the value is narrowed to the field's type first.
            if (t == byte.class) v = ((Number) v).byteValue();
            else if (t == short.class) v = ((Number) v).shortValue();
            else if (t == long.class) v = ((Number) v).longValue();
            f.set(null, v);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Matches only on name and argument count; the first such method that getDeclaredMethods
     * yields is used, so overloads with equal counts are not told apart.
     */
    static Object call(String n, Object... a) {
        try {
            for (Method m : gs.getDeclaredMethods())
                if (m.getName().equals(n) && m.getParameterCount() == a.length) {
                    m.setAccessible(true);
                    Class<?>[] p = m.getParameterTypes();
                    // invokeWithArguments does not narrow an Integer either, so arguments for
                    // short and byte parameters are converted first.
                    for (int k = 0; k < a.length; k++)
                        if (p[k] == short.class) a[k] = ((Number) a[k]).shortValue();
                        else if (p[k] == byte.class) a[k] = ((Number) a[k]).byteValue();
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    // Instance methods are bound to the object Host.current returns; static ones
                    // run without a receiver.
                    if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(Host.current());
                    return h.invokeWithArguments(a);
                }
        } catch (Throwable e) { throw new RuntimeException(e); }
        // Reached only when nothing matched; exceptions thrown by the invoked method arrive
        // wrapped in RuntimeException instead.
        throw new IllegalArgumentException(n);
    }

    // ---- driving the game ----

    static void until(BooleanSupplier c) {
        // Each wait may last up to 8 seconds before the assertion fails the test with a snapshot
        // of the game state.
        long end = System.currentTimeMillis() + 8000;
        while (!c.getAsBoolean()) {
            assertTrue("stuck in mode " + i("displayFlags") + "/" + i("nextMode") + " page " + i("animState") + " last " + i("outcome") + " units " + i("activeUnits") + " t " + g("timeLeft") + " lv " + i("currentLevel") + " cl " + Arrays.toString((byte[]) g("taskStates")) + " at " + i("playerCell"),
                    System.currentTimeMillis() < end);
            Host.sleep(5);
        }
    }

    /** Waits for c and records every display mode passed on the way. */
    static void watch(BooleanSupplier c) {
        seen.clear();
        until(() -> {
            int m = i("displayFlags");
            // A mode is recorded only when it differs from the last one recorded, so many frames
            // in one mode count once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != m) seen.add(m);
            return c.getAsBoolean();
        });
    }

    /**
     * Arrival needs current and requested mode to agree and the frame to be drawn, so a transition
     * still in progress is not mistaken for arrival.
     */
    static void mode(int m) { until(() -> i("displayFlags") == m && i("nextMode") == m && !b("dirty")); }

    /** Sends each key once the game has taken the one before and finished that frame. */
    static void k(int... codes) {
        for (int c : codes) {
            // The game must have drawn its frame with no pending mode change, otherwise the key
            // could land on the previous screen.
            until(() -> !b("dirty") && i("displayFlags") == i("nextMode"));
            Host.key(c);
            // t11 shows a key waiting on eventStack until a frame takes it, so both stacks must be
            // empty before the next key is sent.
            until(() -> ((java.util.Stack<?>) g("eventStack")).isEmpty() && ((java.util.Stack<?>) g("deferredStack")).isEmpty());
            Host.sleep(60);
        }
        // The final settle wait lets callers assert as soon as k returns.
        until(() -> !b("dirty") && i("displayFlags") == i("nextMode"));
    }

    static void title() {
        mode(2);
        until(() -> i("animDir") == 0);
    }

    static void play() { until(() -> i("displayFlags") == 1 && i("nextMode") == 1 && i("animDir") == 0); }

    static int sel() { return i("selectedIndex"); }

    static int ax() { return i("anchorPos", 0, 0); }

    /** Reads the waiting task text to its end and closes it. */
    static void task() {
        until(() -> i("taskStates", i("currentLevel")) == 1 || i("taskStates", i("currentLevel")) == 2);
        k(SOFT2);
        mode(289);
        k(FIRE);
        Host.sleep(100);
        k(FIRE);
        until(() -> i("displayFlags") == i("nextMode") && i("displayFlags") != 289);
    }

    static String keyTowards(int cell) {
        short[] p = new short[2];
        call("toPosition", cell, p);
        // dx and dy run from anchorPos to the cell's point shifted by 13 and 7, the point t21
        // shows toCellIndex mapping back to the cell.
        int dx = p[0] + 13 - ax(), dy = p[1] + 7 - i("anchorPos", 1, 0);
        // Offsets under 3 horizontally and 2 vertically count as 0; otherwise only the sign is
        // kept, so sx and sy are each -1, 0 or 1.
        int sx = Math.abs(dx) < 3 ? 0 : Integer.signum(dx), sy = Math.abs(dy) < 2 ? 0 : Integer.signum(dy);
        // The string is a 3 by 3 table where sx picks the group and sy the place in it: sx 1 and
        // sy -1 give index 6, key '3'; sx -1 and sy 1 give index 2, key '7'; both 0 give index 4,
        // key '5'.
        return "147258369".substring((sx + 1) * 3 + (sy + 1), (sx + 1) * 3 + (sy + 2));
    }

    /** Holds the digit key that walks the player towards cell (row, col) until it stands on it. */
    static void walkTo(int row, int col) {
        int cell = row * i("mapCols") + col, held = 0;
        // At most 300 steps of about 10 ms each, so a walk has roughly three seconds before the
        // final assertion.
        for (int n = 0; n < 300 && i("playerCell") != cell; n++) {
            int key = keyTowards(cell).charAt(0);
            // '5' means the offset lies inside the dead zone while the player is not on the cell
            // yet, so the loop cycles through the six keys other than 2, 5 and 8 to move it.
            if (key == '5') key = "147369".charAt(n % 6);
            // A key stays held while the wanted direction is unchanged and is released only when
            // another key takes over.
            if (key != held) {
                if (held != 0) Host.release(held);
                Host.press(held = key);
            }
            Host.sleep(10);
        }
        // Releases the last key whether or not the cell was reached, so no key stays down into the
        // next test.
        if (held != 0) Host.release(held);
        Host.sleep(30);
        assertEquals("walked to " + row + "," + col, cell, i("playerCell"));
    }

    static void cheat(int command) {
        // Sends '*', '5', '5', '5', '*', the command as two digits and '#': command 93 sends '9'
        // and '3', command 4 sends '0' and '4'.
        k('*', '5', '5', '5', '*', '0' + command / 10, '0' + command % 10, '#');
    }

    // ---- playing the game ----

    @Test
    public void t01_splashThenTitle() {
        // start watched the launch up to mode 2, so seen holds the modes from launch to the title.
        assertEquals(Arrays.asList(20, 4, 2), seen);
        // Pixels are read row by row, so index y * 176 + x is the point (x, y).
        int[] px = Host.paint(176, 204);
        assertEquals(0xFF567B3F, px[10]);                 // header band, first colour
        assertEquals(0xFF2E491D, px[100 * 176 + 5]);      // second /ls picture behind the menu
        boolean clock = false;
        // Searches x 96 to 131 and y 2 to 11 for at least one opaque black pixel.
        for (int y = 2; y < 12; y++)
            for (int x = 96; x < 132; x++) clock |= px[y * 176 + x] == 0xFF000000;
        assertTrue(clock);
        assertEquals(8, Array.getLength(g("hudImages")));
    }

    @Test
    public void t02_mainMenuSubMenuAndDialog() {
        k(FIRE);
        mode(10);
        assertEquals(2, i("subState") & 7);
        // Only the low three bits of subState are compared; the values fit a cursor wrapping over
        // four entries, where three UP presses from 2 give 1, 0, 3 and DOWN from 3 gives 0.
        k(UP, UP, UP);
        assertEquals(3, i("subState") & 7);
        k(DOWN);
        assertEquals(0, i("subState") & 7);
        k(FIRE);
        mode(18);
        k(DOWN);
        assertEquals("resume and load are off without a save", 0, i("subState") & 7);
        k(LEFT);
        mode(10);
        k(FIRE);
        mode(18);
        k(FIRE);
        mode(162);
        assertEquals(1, i("animState"));
        k(RIGHT);
        assertEquals(1, i("subState") & 7);
        k(FIRE);
        mode(98);
        assertEquals(2, i("animState"));
        k(FIRE);
        title();
    }

    @Test
    public void t03_helpPageScrollsAndOptionsToggle() {
        k(FIRE);
        mode(10);
        k(FIRE);
        mode(98);
        assertEquals(7, i("animState"));
        k(DOWN, DOWN);
        assertEquals(2, i("menuCursor"));
        k(UP);
        assertEquals(1, i("menuCursor"));
        k(FIRE);
        title();
        k(FIRE);
        mode(10);
        k(UP, FIRE);
        mode(98);
        assertEquals(6, i("animState"));
        k(FIRE);
        mode(162);
        assertEquals(9, i("animState"));
        // The page follows the flag: 10 while musicEnabled is true and 9 while it is false, and
        // the second toggle leaves it false for the tests after.
        k(LEFT, FIRE);
        until(() -> i("animState") == 10);
        assertTrue(b("musicEnabled"));
        k(LEFT, FIRE);
        until(() -> i("animState") == 9);
        assertFalse(b("musicEnabled"));
        k(FIRE);
        title();
    }

    @Test
    public void t04_newGameLoadsChapterWithBarIntroAndZoom() {
        k(FIRE);
        mode(10);
        k(UP, UP, FIRE);
        mode(18);
        k(FIRE);
        mode(162);
        Host.key(FIRE);
        // Host.key is used instead of k so that watch records the modes the load passes through,
        // among them 546.
        watch(() -> i("displayFlags") == 162 && i("animState") == 3);
        assertTrue(seen.contains(546));
        // altIndex must be one more than row 8, column 9 of animTable.
        assertEquals(i("animTable", 8, 9) + 1, i("altIndex"));
        assertEquals(17, Array.getLength(g("tileImages")));
        // 24 * 50 cells, 24 being the row width that t05 uses to index cellFlags.
        assertEquals(24 * 50, Array.getLength(g("cellFlags")));
        assertEquals(3, i("unitCount"));
        k(RIGHT, FIRE);
        mode(98);
        assertEquals(4, i("animState"));
        Host.key(FIRE);
        watch(() -> i("displayFlags") == 97);
        assertTrue(seen.contains(515));
        assertEquals(19, i("animState"));
        k(FIRE);
        play();
    }

    @Test
    public void t05_walkPickUpStrike() {
        int x = ax();
        Host.press('6');
        Host.sleep(60);
        Host.release('6');
        Host.sleep(30);
        assertTrue(ax() > x);
        walkTo(10, 8);                                   // the star
        assertEquals(1, i("currentLevel"));
        assertEquals(4, i("charges"));
        // The value 2 bit of the star's cell flags is cleared once the player has walked onto it.
        assertEquals(0, i("cellFlags", 10 * 24 + 8) & 2);
        assertEquals(24, i("switchStates", 1));            // its gate is locked for the stage
        k('5');
        assertEquals("no strikes before the task is read", 4, i("charges"));
    }

    @Test
    public void t06_taskTextTypesItself() {
        // The same wait as in task(), written out because this test also checks the text while it
        // is typed.
        until(() -> i("taskStates", 1) == 1 || i("taskStates", 1) == 2);
        k(SOFT2);
        mode(289);
        k(FIRE);
        // Waits until shown row 1 equals row 1 of the level-1 task text, so typing has reached the
        // end of that row.
        until(() -> Arrays.equals((byte[]) Array.get(g("chatText"), 1), (byte[]) Array.get(Array.get(g("taskTexts"), 1), 1)));
        k(FIRE);
        play();
        // Closing the text sets the task state to 4, the value t23 shows useItem requiring for
        // treasure.
        assertEquals(4, i("taskStates", 1));
        assertTrue(b("canAttack"));
        k('5');
        until(() -> i("charges") == 3);
    }

    @Test
    public void t07_stagesTimerWinAndNextChapter() {
        call("hideNotify");                              // strike every enemy still standing
        Host.sleep(50);
        // The selected unit is skipped; every other unit with state below 64 gets state 64 and
        // health -1, written while the game is hidden.
        for (int u = 0; u < i("unitCount"); u++)
            if (u != sel() && i("unitStates", u) < 64) {
                ((short[]) g("unitStates"))[u] = 64;
                Array.setByte(g("unitHealth"), u, (byte) -1);
            }
        call("showNotify");
        until(() -> i("currentLevel") == 2);
        task();
        // timeLeft is a long; right after the task text closes it must lie in (80000, 90000] and
        // then fall within 100 ms.
        long t = (Long) g("timeLeft");
        assertTrue(t > 80000 && t <= 90000);
        Host.sleep(100);
        assertTrue((Long) g("timeLeft") < t);
        // playerCell is rewritten on every poll rather than once, so the game cannot move the
        // player away before it switches to mode 97.
        until(() -> {
            s("playerCell", 1058);
            return i("displayFlags") == 97;
        });
        assertEquals(18, i("animState"));
        k(FIRE);
        mode(98);
        assertEquals(1, i("chapter"));
        assertEquals(3, i("currentLevel"));
        k(FIRE);
        play();
    }

    @Test
    public void t08_inGameMenu() {
        // task() waits for level 3's text to be offered and closes it before the in-game menu is
        // opened.
        task();
        k(SOFT1);
        mode(9);
        k(UP, FIRE);
        mode(289);
        assertEquals(Array.getLength(g("chatText")), i("pathLength"));
        k(FIRE);
        play();
        k(SOFT1);
        mode(9);
        k(UP, UP, FIRE);
        play();
        k(SOFT1);
        mode(9);
        k(DOWN, FIRE);
        mode(161);
        assertEquals(15, i("animState"));
        k(FIRE);
        mode(97);
        assertEquals(16, i("animState"));
        k(FIRE);
        title();
    }

    @Test
    public void t09_saveAndLoadThroughRms() {
        s("charges", 7);                               // differs from what was saved
        k(FIRE);
        mode(10);
        k(UP, UP, FIRE);
        mode(18);
        assertEquals(7, i("menuPage") & 7);
        k(DOWN, DOWN, FIRE);
        mode(162);
        assertEquals(12, i("animState"));
        k(FIRE);
        mode(98);
        k(FIRE);
        play();
        assertEquals(1, i("chapter"));
        // The load brings charges back to 4 over the 7 written above, with level 3's task state at
        // 4.
        assertEquals(4, i("taskStates", 3));
        assertEquals(4, i("charges"));
    }

    @Test
    public void t10_soundKeyAndSilentAmr() {
        assertTrue(b("audioSupported"));
        assertEquals(5, Array.getLength(g("soundClips")));
        assertFalse(b("soundOn"));
        k('0');
        assertTrue(b("soundOn"));
        call("playSound", 4);
        assertNull("the host makes no AMR player", g("soundPlayer"));
        k('0');
        assertFalse(b("soundOn"));
    }

    @Test
    public void t11_pauseOnMinimizeResumeOnRestore() throws Exception {
        // The MIDlet lifecycle is driven through MicroEmulator's bridge rather than through key
        // events.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(b("active"));
        Host.key('6');
        Host.sleep(100);
        // While inactive, the single key stays queued on eventStack.
        assertEquals("no frame takes keys while paused", 1, ((java.util.Stack<?>) g("eventStack")).size());
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(b("active"));
        until(() -> ((java.util.Stack<?>) g("eventStack")).isEmpty());
    }

    @Test
    public void t12_debugSequenceAndCommands() {
        k('*');
        assertTrue(b("showSight"));
        k('*');
        assertFalse(b("showSight"));
        cheat(93);
        until(() -> i("activeUnits") <= 0);
        // Health is lowered to 3 first so that command 99 raising it to 20 can be seen.
        Array.setByte(g("unitHealth"), sel(), (byte) 3);
        cheat(99);
        assertEquals(20, i("unitHealth", sel()));
        cheat(81);
        assertTrue(b("walkThroughWalls"));
        cheat(77);
        assertEquals(0, i("countdown"));
        cheat(4);
        mode(97);
        k(FIRE);
        mode(98);
        k(FIRE);
        play();
        // After command 4 and the two pages that follow, chapter 4 is loaded.
        assertEquals(4, i("chapter"));
        cheat(22);
        until(() -> i("displayFlags") == 97);
        assertEquals("game over", 17, i("animState"));
        k(FIRE);
        title();
    }

    // ---- the game's rules (run on the title screen, on the last loaded level) ----

    @Test
    public void t20_tablesReadInTheirLayout() {
        assertEquals(3, Array.getLength(g("fontData")));
        assertEquals(256, Array.getLength(Array.get(Array.get(g("fontData"), 1), 0)));
        // Entry 1 of fontData holds a 256-long first table and a second table whose byte 0, read
        // unsigned, is 254.
        assertEquals("highest glyph", 254, Array.getByte(Array.get(Array.get(g("fontData"), 1), 1), 0) & 0xff);
        assertEquals(22, Array.getLength(g("screenTexts")));
        assertEquals(13, Array.getLength(g("taskTexts")));
        assertEquals(6, Array.getLength(Array.get(g("screenTexts"), 21)));
        assertEquals(16, Array.getLength(g("animTable")));
        assertEquals(392, Array.getLength(g("tileLookup")));
    }

    @Test
    public void t21_cellUnderAPointFollowsTheStaggeredRows() {
        int w = i("mapCols"), c = 10 * w + 5;
        short[] p = new short[2];
        call("toPosition", c, p);
        // The centre (+13, +7) maps back to c, while the four corners land in the staggered rows
        // above and below: top-left c - w - 1, top-right c - w, bottom-left c + w - 1,
        // bottom-right c + w; for w = 24 and c = 245 these are 220, 221, 268 and 269.
        assertEquals(c, ((Number) call("toCellIndex", p[0] + 13, p[1] + 7)).intValue());
        assertEquals(c - w - 1, ((Number) call("toCellIndex", p[0] + 1, p[1] + 1)).intValue());
        assertEquals(c - w, ((Number) call("toCellIndex", p[0] + 26, p[1] + 1)).intValue());
        assertEquals(c + w - 1, ((Number) call("toCellIndex", p[0] + 1, p[1] + 12)).intValue());
        assertEquals(c + w, ((Number) call("toCellIndex", p[0] + 26, p[1] + 12)).intValue());
        call("toPosition", c + w, p);
        assertEquals(c + w, ((Number) call("toCellIndex", p[0] + 13, p[1] + 7)).intValue());
    }

    @Test
    public void t22_rowWidthAndTyping() {
        byte[] row = { 0, 65, 0, 66 };
        // decodeRow, given 1 as second argument, writes its result into byte 0 of the row; for
        // codes 65 and 66 at places 1 and 3 it is 18.
        call("decodeRow", row, 1);
        assertEquals(6 + 1 + 4 + 1 + 6, row[0]);
        // Level 12's task text is replaced by two known rows and currentLevel points at it; t29
        // later replaces it again.
        Array.set(g("taskTexts"), 12, new byte[][] { { 0, 65, 90, 66, 67 }, { 0, 68, 69, 70 } });
        s("currentLevel", 12);
        s("inputFlags", 0);
        call("initPathCursor");
        byte[] shown = (byte[]) Array.get(g("chatText"), 0);
        // The first step shows 65 with 98 after it; in the second, 90 takes no place of its own
        // and 66 lands at place 3, again followed by 98.
        call("advancePath");
        assertEquals(65, shown[1]);
        assertEquals(98, shown[2]);
        call("advancePath");
        assertEquals("a code of 81 or more comes with the next", 66, shown[3]);
        assertEquals(98, shown[4]);
        // With inputFlags 32, two calls finish the text: the second returns false and row 1 holds
        // the whole second source row.
        s("inputFlags", 32);
        call("advancePath");
        assertFalse((Boolean) call("advancePath"));
        assertArrayEquals(new byte[] { 0, 68, 69, 70 }, (byte[]) Array.get(g("chatText"), 1));
    }

    @Test
    public void t23_itemRules() {
        int cell = 5 * i("mapCols") + 5;
        short[] index = (short[]) g("cellIndex");
        byte[] kind = (byte[]) g("cellKind");
        int o = i("cellSlots", 0), was = kind[o];               // a gate's object slot lends its kind
        // The slot is put back before every use because a successful use clears the cell's index,
        // as the -1 at the end shows.
        BooleanSupplier use = () -> {
            index[cell] = (short) o;
            return (Boolean) call("useItem", cell);
        };
        kind[o] = 9;
        s("charges", 14);
        // Kind 9 adds charges: from 14 the result is 16, and at 16 useItem returns false.
        assertTrue(use.getAsBoolean());
        assertEquals("charges stop at 16", 16, i("charges"));
        assertFalse(use.getAsBoolean());
        kind[o] = 15;
        Array.setByte(g("unitHealth"), sel(), (byte) 20);
        assertFalse("no healing at full health", use.getAsBoolean());
        Array.setByte(g("unitHealth"), sel(), (byte) 5);
        assertTrue(use.getAsBoolean());
        // Kind 15 heals by 5, a quarter of 20: 5 becomes 10, and from 18 the gain is cut at 20.
        assertEquals("a quarter of the bar", 10, i("unitHealth", sel()));
        Array.setByte(g("unitHealth"), sel(), (byte) 18);
        assertTrue(use.getAsBoolean());
        assertEquals("stops at the full bar", 20, i("unitHealth", sel()));
        kind[o] = 2;
        s("currentLevel", 7);
        ((byte[]) g("taskStates"))[7] = 1;
        // Kind 2 needs task state 4 on the current level; it then lowers countdown by one, 2 to 1.
        assertFalse("treasure counts only once its task is read", use.getAsBoolean());
        ((byte[]) g("taskStates"))[7] = 4;
        s("countdown", 2);
        assertTrue(use.getAsBoolean());
        assertEquals(1, i("countdown"));
        kind[o] = 11;
        s("keyCount", 0);
        ((byte[]) g("switchStates"))[0] = 24;
        // Kind 11 adds a key, clears gate 0's state from 24 to 0 and sets the cell's index to -1.
        assertTrue(use.getAsBoolean());
        assertEquals(1, i("keyCount"));
        assertEquals("the key unlocks gate 0", 0, i("switchStates", 0));
        assertEquals(-1, index[cell]);
        // The borrowed slot's kind is put back so later tests see that object as it was.
        kind[o] = (byte) was;
    }

    @Test
    public void t24_directionsAndTheirRotation() {
        // With musicEnabled false, 0x80 gives direction 0 and 0x01 gives 3; set true, each result
        // rises by 1 to 1 and 4.
        assertEquals(0, ((Number) call("getDirectionFromInput", 0x80)).intValue());
        assertEquals(3, ((Number) call("getDirectionFromInput", 0x01)).intValue());
        s("musicEnabled", true);
        assertEquals(1, ((Number) call("getDirectionFromInput", 0x80)).intValue());
        assertEquals(4, ((Number) call("getDirectionFromInput", 0x01)).intValue());
        s("musicEnabled", false);
    }

    @Test
    public void t25_cheatKeysMustComeInOrder() {
        call("clearCheatBuffer");
        // 42 and 53 are the character codes of '*' and '5', the first keys cheat() sends; a '*'
        // where '5' is due is refused and resets cheatIndex to 0, and the next '*' starts the
        // sequence again at 1.
        assertTrue((Boolean) call("matchCheatKey", 42));
        assertTrue((Boolean) call("matchCheatKey", 53));
        assertFalse((Boolean) call("matchCheatKey", 42));
        assertEquals(0, i("cheatIndex"));
        assertTrue((Boolean) call("matchCheatKey", 42));
        assertEquals(1, i("cheatIndex"));
        call("clearCheatBuffer");
    }

    @Test
    public void t26_outOfTimeIsALoss() {
        // outcome and the selected unit's state are zeroed first so the result rests on timeLeft
        // being 0.
        s("outcome", 0);
        ((short[]) g("unitStates"))[sel()] = 0;
        s("timeLeft", 0);
        call("checkProgress");
        assertEquals(-1, i("outcome"));
        assertEquals(17, i("animState"));
        assertEquals("the game-over page is asked for", 96, i("nextMode") & 96);
        // nextMode is set back to 2 so the title stays up for the tests that follow.
        s("nextMode", 2);
    }

    @Test
    public void t27_keysHeldDoNotFreezeThePlayerTheEndSequenceDoes() {
        byte[][] flags = (byte[][]) g("mapFlags");
        short[] state = (short[]) g("unitStates");
        for (int cd : new int[] { 0, 5 }) {
            s("keyCount", 2);
            s("eventTimer", cd);
            state[sel()] = 0;
            // The selected unit's state and rows 0 and 2 of mapFlags are cleared each round so the
            // second round starts like the first.
            flags[0][sel()] = 0;
            flags[2][sel()] = 0;
            s("inputFlags", 1 << (9 + 8));                // digit 8: on in the way it faces
            call("updateUnitState");
            assertEquals(cd == 0 ? 2 : 0, state[sel()]);
        }
        s("eventTimer", 0);
        s("inputFlags", 0);
    }

    @Test
    public void t28_aStrikeHurtsTheUnitInReachExceptTheGuardBeforeItsStage() {
        int e = i("cellPositions", 1);                    // the chapter's guard (kind 3)
        // The selected unit's reach holds only unit 1's cell, so the strike can hit nothing else.
        Array.set(g("reachCells"), sel(), new short[] { (short) e });
        ((short[]) g("unitStates"))[1] = 0;
        Array.setByte(g("unitHealth"), 1, (byte) 20);
        s("currentLevel", 9);
        call("attackNearbyEntity");
        // At level 9 unit 1 keeps 20; at level 11 it loses 6; below, with 0x800 set at level 9, it
        // loses nothing more and stays at 14.
        assertEquals(20, i("unitHealth", 1));
        s("currentLevel", 11);
        call("attackNearbyEntity");
        assertEquals(20 - 6, i("unitHealth", 1));
        short[] index = (short[]) g("cellIndex");
        index[e] |= 0x800;                                // the guard's cell in a group
        s("currentLevel", 9);
        call("attackNearbyEntity");
        // The bit is cleared before the assertion so a failing check does not leave the cell
        // changed.
        index[e] &= ~0x800;
        assertEquals(20 - 6, i("unitHealth", 1));
    }

    @Test
    public void t29_taskTextRowWithRoomForTheMarkerOnly() {
        Array.set(g("taskTexts"), 12, new byte[][] { { 0, 65, 66, 67 }, { 0, 68, 69 }, { 0, 70 } });
        s("currentLevel", 12);
        s("inputFlags", 0);
        call("initPathCursor");
        // Four steps type the three characters of row 0 and the first of row 1.
        for (int n = 0; n < 4; n++) call("advancePath");
        byte[][] shown = (byte[][]) g("chatText");
        assertArrayEquals(new byte[] { 0, 68, 98 }, shown[1]);
        assertEquals("the -1 goes into the next row", -1, shown[2][1]);
        while ((Boolean) call("advancePath")) {}
        assertArrayEquals(new byte[] { 0, 70 }, ((byte[][]) g("chatText"))[2]);
    }

    @Test
    public void t30_aBlockerHidesTheCellsBeforeItWithoutLeavingEmptySlots() {
        short[] at = (short[]) g("cellPositions");
        byte[] flags = (byte[]) g("cellFlags");
        int u = sel(), was = at[u], origin = 5 * i("mapCols") + 2;
        // The three flags after the origin are saved here and put back after the call, before the
        // assertion, as is the unit's position.
        byte[] kept = Arrays.copyOfRange(flags, origin + 1, origin + 4);
        at[u] = (short) origin;
        flags[origin + 1] = 0;
        flags[origin + 2] = 0x10;                         // a wall in band 1 hides band 0 at its weight
        flags[origin + 3] = 0;
        // The result holds only origin + 3: origin + 1 is hidden by the wall, origin + 2 is the
        // wall itself, and the array is sized to that one cell.
        call("computeReachable", u, new short[] { 1, 2, 3 }, new byte[] { 0, 1, 2 }, new byte[] { 2, 2, 3 }, 3);
        at[u] = (short) was;
        System.arraycopy(kept, 0, flags, origin + 1, 3);
        assertArrayEquals(new short[] { (short) (origin + 3) }, (short[]) Array.get(g("reachCells"), u));
    }

    @Test
    public void t31_fontImagesReadWholeFromAStreamThatTrickles() throws Exception {
        byte[] fi = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/classes/fi"));
        // Skips the file's first byte, and each read returns at most one byte, so readImage must
        // keep reading until each image is whole.
        java.io.InputStream trickle = new java.io.ByteArrayInputStream(fi, 1, fi.length - 1) {
            @Override
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1)); }
        };
        s("dataStream", new java.io.DataInputStream(trickle));
        // Three images are read in a row, each matched in size against the same entry of
        // fontImages.
        for (int k = 0; k < 3; k++) {
            Image image = (Image) call("readImage", true), font = (Image) Array.get(g("fontImages"), k);
            assertNotNull("font " + k, image);
            assertEquals(font.getWidth(), image.getWidth());
            assertEquals(font.getHeight(), image.getHeight());
        }
        // dataStream is cleared so the game reads nothing more from the test stream.
        s("dataStream", null);
    }

    @Test
    public void t32_removingASaveThatIsNotThereReturns() throws Exception {
        Object name = g("recordStoreName");
        s("recordStoreName", "none");
        // The delete runs on a daemon thread so a call that never returns cannot keep the JVM
        // alive; join waits at most 3 seconds.
        Thread t = new Thread(() -> call("deleteRecordStore"));
        t.setDaemon(true);
        t.start();
        t.join(3000);
        // The real name is restored before the assertion, so a failed check still leaves the game
        // using it.
        s("recordStoreName", name);
        assertFalse(t.isAlive());
    }
}
