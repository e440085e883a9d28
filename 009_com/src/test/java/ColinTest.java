/*
 * Drives the game end to end on a test host. boot waits past the splash to the main menu, and the
 * tests then press keys, read and write private fields through the get, set and call helpers, and
 * assert on screen ids, menu arrays and painted pixels. Race tests go through startRace, which
 * stops the race ticker so the test advances frames itself with tick. Other tests call game
 * methods directly for lap timing, unlocking, collisions, level loading, the demo and the record
 * store. Every test ends by stopping the ticker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testkit.Host;

/**
 * Runs ColinMidlet through MicroEmulator's MIDlet class loader (the race data is read through
 * String.class), so the game objects are reached by reflection. Keys are sent as the device
 * profile sends them (-21/-22 soft keys, -20 select, -1 up, -6 down, -2 left, -5 right), except
 * that menus move by game action, and the test host's default device has DOWN on -2.
 */
public class ColinTest {
    /**
     * The midlet and its menu and race-view objects, read from the midlet's fields in boot.
     */
    Object midlet, menu, race;

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        field(o, name).set(o, v);
    }

    /**
     * Searches the object's class, then each superclass, for a field of that name and opens it for
     * access.
     */
    static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
    }

    /**
     * Takes the first declared method with that name and argument count, subclass first; argument
     * types are not compared, so overloads with equal counts are not told apart.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Id of the screen the menu shows now.
     */
    int screen() throws Exception {
        return (Integer) get(menu, "screenId");
    }

    /** Picks item i of the menu shown and presses the left soft key. */
    void choose(int i) throws Exception {
        set(menu, "selectedIndex", i);
        Host.key(-21);
    }

    @Before
    public void boot() throws Exception {
        // A 176×204 screen, the size MenuScreen paints.
        midlet = Host.start("com.bradetro.j2me.colin.ColinMidlet", 176, 204, false);
        menu = get(midlet, "menu");
        race = get(midlet, "raceView");
        assertEquals("SplashScreen", Host.current().getClass().getSimpleName());
        // Any key ends a splash phase.
        for (int i = 0; i < 100 && Host.current() != menu; i++) {
            Host.key('0');
            Host.sleep(30);
        }
    }

    @After
    public void stop() throws Exception {
        // Stops the race ticker so no timer keeps running the race after the test.
        call(race, "stopTicker");
    }

    /** Starts a race on unlocked track i with car 0 and returns with the ticker stopped. */
    Object startRace(int track) throws Exception {
        // Main menu item 1 opens screen 1, a track choice opens screen 5, and item 0 there starts
        // loading the race.
        choose(1);
        assertEquals(1, screen());
        choose(track);
        assertEquals(5, screen());
        choose(0);
        waitFor(race);
        // With the ticker stopped, frames advance only through tick, so assertions see a fixed
        // state.
        call(race, "stopTicker");
        return get(race, "player");
    }

    static void waitFor(Object screen) {
        // Polls up to 150 times at 20 ms, about 3 seconds.
        for (int i = 0; i < 150 && Host.current() != screen; i++) {
            Host.sleep(20);
        }
        assertEquals(screen, Host.current());
    }

    void tick() throws Exception {
        // One frame: the race view's update, then the track object's frame preparation.
        call(race, "updateRace");
        call(get(race, "race"), "prepareFrame");
    }

    @Test
    public void splashEndsInMainMenu() throws Exception {
        assertEquals(menu, Host.current());
        assertEquals(0, screen());
        int[] px = Host.paint(176, 204);
        // Pixel (5, 5) lies in the title bar that MenuScreen fills with 0x3366cc.
        assertEquals(0x3366cc, px[5 * 176 + 5] & 0xffffff);
        // The splash timer has stopped and no longer reopens the menu.
        set(menu, "selectedIndex", 3);
        // 200 ms is one menu refresh period; reopening the menu through showMenu would have reset
        // selectedIndex to 0.
        Host.sleep(200);
        assertEquals(3, get(menu, "selectedIndex"));
    }

    @Test
    public void newRaceSelectsTrackWithPreviewThenCarThenLoads() throws Exception {
        choose(1);
        assertEquals(1, screen());
        Host.key(-1);
        assertEquals(1, get(menu, "selectedIndex"));
        // The preview comes from the loader thread, so the test polls for up to 3 seconds.
        for (int i = 0; i < 150 && get(menu, "previewImage") == null; i++) {
            Host.sleep(20);
        }
        assertNotNull(get(menu, "previewImage"));
        Host.key(-21);
        assertEquals(5, screen());
        // stage holds the track that was picked, 1 here.
        assertEquals(1, get(race, "stage"));
        Host.key(-20);
        waitFor(race);
        assertFalse((Boolean) get(race, "loading"));
        assertNotNull(get(race, "race"));
    }

    @Test
    public void raceCountsDownThenDrivesAgainstOpponents() throws Exception {
        Object player = startRace(0);
        set(race, "paused", true);
        // After the resume, countdown 1 and speed 0 leave the player at a standstill on the last
        // light.
        call(race, "resumeGame");
        set(race, "countdown", 1);
        set(player, "speed", 0);
        // The last light goes out while painting; the HUD bar is drawn over the road.
        for (int i = 0; i < 150 && (Integer) get(race, "countdown") != -1; i++) {
            Host.sleep(20);
        }
        int[] px = Host.paint(176, 204);
        assertEquals(-1, get(race, "countdown"));
        // Pixel (30, 2) is on the HUD bar.
        assertEquals(0x28283c, px[2 * 176 + 30] & 0xffffff);
        // The player's car keeps its own colour after the opponents are recoloured.
        int[] rgb = new int[1];
        ((Image) ((Object[]) get(race, "playerImages"))[0]).getRGB(rgb, 0, 1, 20, 12, 1, 1);
        // Pixel (20, 12) of the player's first image must still be 0xc80000.
        assertEquals(0xc80000, rgb[0] & 0xffffff);
        // Holding up and left gives drive mode 1; 20 ticks must then reach speed 100, move forward
        // and steer left (turnState below 0), and every opponent must have moved on.
        Host.press(-1);
        Host.press(-2);
        call(race, "stopTicker");
        assertEquals(1, get(player, "driveMode"));
        int pos = (Integer) get(player, "trackPos");
        Object[] cars = (Object[]) get(race, "cars");
        int[] start = new int[4];
        for (int i = 0; i < 4; i++) {
            start[i] = (Integer) get(cars[i], "trackPos");
        }
        for (int i = 0; i < 20; i++) {
            tick();
        }
        assertTrue((Integer) get(player, "speed") >= 100);
        assertTrue((Integer) get(player, "trackPos") > pos);
        assertTrue((Integer) get(player, "turnState") < 0);
        for (int i = 0; i < 4; i++) {
            assertTrue(cars[i] == player || (Integer) get(cars[i], "trackPos") > start[i]);
        }
        set(race, "paused", true);
        // After this resume, releasing both keys is asserted to give drive mode 2 and holding down
        // mode 3.
        call(race, "resumeGame");
        Host.release(-2);
        Host.release(-1);
        assertEquals(2, get(player, "driveMode"));
        Host.press(-6);
        assertEquals(3, get(player, "driveMode"));
    }

    @Test
    public void oddLevelCountKeepsTheLastLevel() throws Exception {
        startRace(0);
        Object track = get(race, "race");
        // The level data is edited in this copy and loaded again into the same track object.
        byte[] data = (byte[]) call(race, "readResource", "/res/l");
        // Track 0 has 44 levels at 562, two per byte; as 43 levels, byte 22 holds the last alone.
        data[562] = 43;
        data[562 + 22] = (byte) (128 + 5);
        call(track, "loadTrack", 0, data);
        byte[] levels = (byte[]) get(track, "levels");
        assertEquals(43, levels.length);
        assertEquals(5, levels[42]);
    }

    @Test(timeout = 20000)
    public void seekPastTheEndOfACutResourceReturns() throws Exception {
        byte[] music = Files.readAllBytes(Paths.get("target/classes/res/h"));
        Path jar = Files.createTempFile("cut", ".jar");
        jar.toFile().deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("cut"));
            out.write(music, 0, 300);
        }
        // The resource comes from a jar, as on a phone, whose stream skips nothing past its end.
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL(), Paths.get("target/classes").toUri().toURL()}, null);
        // The null parent makes this loader find the class in target/classes itself and resolve
        // "/cut" to the jar entry; the timeout fails the test instead of hanging if the read never
        // returns.
        Object reader = loader.loadClass("com.bradetro.j2me.io.IndexedResourceReader").getConstructor(String.class).newInstance("/cut");
        // Record 10 of 11 starts at byte 499.
        assertEquals(85, ((byte[]) call(reader, "readRecordAt", 10)).length);
    }

    @Test
    public void collisionPassesSpeedToTheCarAhead() throws Exception {
        Object player = startRace(0);
        Object[] cars = (Object[]) get(race, "cars");
        // Whichever of the first two cars is not the player.
        Object other = cars[0] == player ? cars[1] : cars[0];
        set(race, "countdown", -1);
        set(other, "trackPos", (Integer) get(player, "trackPos") + 200);
        set(other, "lateral", get(player, "lateral"));
        set(other, "speed", 100);
        set(player, "speed", 400);
        // The player sits 200 behind at the same lateral offset and four times faster; the
        // collision must slow it and speed the other car up.
        call(race, "sortCars");
        call(race, "resolveCollisions");
        assertTrue((Integer) get(player, "speed") < 400);
        assertTrue((Integer) get(other, "speed") > 100);
    }

    @Test
    public void finishKeepsRecordUnlocksAndOffersRetry() throws Exception {
        Object player = startRace(0);
        Object track = get(race, "race");
        int length = (Integer) get(track, "trackLength");
        set(race, "countdown", -1);
        for (Object car : (Object[]) get(race, "cars")) {
            if (car != player) {
                set(car, "lapCount", -1);
            }
        }
        set(player, "lapCount", 1);
        set(race, "seconds", 5);
        set(player, "trackPos", length + 1);
        // With opponents at lap -1 the player finishes first, as the result text asserts; crossing
        // at 5 s completes lap 2 with a best lap of 5 to 6 seconds.
        call(race, "updateRace");
        assertEquals(2, get(player, "lapCount"));
        long lap = (Long) get(race, "bestTime");
        assertTrue(lap >= 5000 && lap < 6000);
        set(race, "seconds", 7);
        set(player, "trackPos", length + 1);
        // The second crossing ends the race and opens results screen 10.
        call(race, "updateRace");
        assertEquals(10, screen());
        assertEquals((int) lap, ((int[]) get(midlet, "lapTimes"))[0]);
        // Mask 7 has bits 0 to 2 set.
        assertEquals(7, get(midlet, "unlockedTrackMask"));
        String text = ((String[]) get(menu, "items"))[0];
        assertTrue(text, text.contains("You Finished: 1st") && text.contains("New Lap Record!") && text.contains("3-NY II unlocked!"));
        // The left key leads to screen 11, a three-item menu whose item 2 returns to the main
        // menu.
        Host.key(-21);
        assertEquals(11, screen());
        assertEquals(3, ((String[]) get(menu, "items")).length);
        choose(2);
        assertEquals(0, screen());
        // Nothing is paused after a finish, so "Continue" stays on the menu.
        choose(0);
        assertFalse((Boolean) get(race, "loading"));
        assertEquals(menu, Host.current());
    }

    @Test
    public void pauseKeyShowsMenuAndContinueResumes() throws Exception {
        startRace(1);
        call(race, "resumeGame");
        Host.key(-21);
        waitFor(menu);
        assertTrue((Boolean) get(race, "paused"));
        assertTrue((Boolean) get(get(race, "race"), "disposed"));
        choose(0);
        waitFor(race);
        assertFalse((Boolean) get(race, "paused"));
        assertFalse((Boolean) get(get(race, "race"), "disposed"));
        assertNotNull(get(race, "playerImages"));
    }

    @Test
    public void optionsToggleSoundAndVibra() throws Exception {
        choose(2);
        assertEquals(2, screen());
        String[] items = (String[]) get(menu, "items");
        choose(0);
        assertFalse((Boolean) get(midlet, "soundOn"));
        assertEquals("Sounds", items[0]);
        choose(1);
        assertFalse((Boolean) get(midlet, "vibraOn"));
        assertEquals("Vibra", items[1]);
        choose(0);
        assertEquals("Sounds *", items[0]);
        Host.key(-22);
        assertEquals(0, screen());
    }

    @Test
    public void lapRecordsTableShowsTimes() throws Exception {
        ((int[]) get(midlet, "lapTimes"))[1] = 83456;
        choose(3);
        assertEquals(3, screen());
        String[] values = (String[]) get(menu, "values");
        // One value per track, 10 in all.
        assertEquals(10, values.length);
        // 83456 ms is 1 min 23.456 s, shown cut to hundredths as "1:23.45".
        assertEquals("1:23.45", values[1]);
        assertEquals("0:00.00", values[0]);
    }

    @Test
    public void helpShowsPagedTextCarDataControlsAndCredits() throws Exception {
        // Help is screen 4; its items 0 to 3 open screens 6 to 9, and each Back returns to it.
        choose(4);
        assertEquals(4, screen());
        choose(0);
        assertEquals(6, screen());
        // On paged text the left "Next" key turns the page without leaving the screen.
        Host.key(-21);
        assertEquals(1, get(menu, "page"));
        Host.key(-22);
        assertEquals(4, screen());
        choose(1);
        assertEquals(7, screen());
        assertNotNull(((Object[]) get(menu, "images"))[0]);
        Host.key(-22);
        choose(2);
        assertEquals(8, screen());
        Host.key(-21);
        assertEquals(8, screen());
        Host.key(-22);
        choose(3);
        assertEquals(9, screen());
        Host.key(-21);
        Host.key(-21);
        // scrollCount is set only while painting, so a paint must come before the scroll key.
        Host.paint(176, 204);
        // -2 is DOWN on the default device the test host runs.
        Host.key(-2);
        assertTrue((Integer) get(menu, "scroll") > 0);
        Host.key(-22);
        Host.key(-22);
        assertEquals(0, screen());
    }

    @Test
    public void demoRunsFromMenuAndEndsOnKey() throws Exception {
        Object idle = get(race, "idleTask");
        // Main menu item 5 starts the demo.
        choose(5);
        assertTrue((Boolean) get(race, "demoRunning"));
        waitFor(race);
        assertNotNull(get(race, "race"));
        assertEquals(1, get(get(race, "player"), "driveMode"));
        // Select ends the demo and returns to the menu with item 1 selected, and a new idle task
        // replaces the old one.
        Host.key(-20);
        assertFalse((Boolean) get(race, "demoRunning"));
        waitFor(menu);
        assertEquals(1, get(menu, "selectedIndex"));
        assertTrue(get(race, "idleTask") != idle);
    }

    @Test
    public void demoPicksOnlyUnlockedTracks() throws Exception {
        set(midlet, "unlockedTrackMask", 0x205);
        set(midlet, "trackCount", 3);
        // Mask 0x205 has bits 0, 2 and 9; 200 random picks must reach each of those stages and
        // none of 1, 3 or 4.
        boolean[] seen = new boolean[10];
        for (int i = 0; i < 200; i++) {
            call(race, "pickRandomSlot");
            seen[(Integer) get(race, "stage")] = true;
        }
        assertTrue(seen[0] && seen[2] && seen[9]);
        assertFalse(seen[1] || seen[3] || seen[4]);
    }

    @Test
    public void opponentsStartBehindTheLineAndPlayerLast() throws Exception {
        Object player = startRace(0);
        int line = (Integer) get(race, "trackLength");
        // The race view's line sits 4500 before the end of the track.
        assertEquals((Integer) get(get(race, "race"), "trackLength") - 4500, line);
        for (Object car : (Object[]) get(race, "cars")) {
            int pos = (Integer) get(car, "trackPos");
            // Opponents start up to 3000 behind the line, and the player further back.
            assertTrue(car == player ? pos < line - 3000 : pos <= line && pos >= line - 3000);
        }
    }

    @Test
    public void lapCountingTimesOnlyLapsAfterTheStartCrossing() throws Exception {
        Object player = startRace(0);
        int length = (Integer) get(get(race, "race"), "trackLength");
        set(race, "countdown", -1);
        set(race, "seconds", 3);
        set(player, "trackPos", length + 5);
        // The first crossing is neither counted nor timed, and the position wraps by the track
        // length, from length + 5 to 5.
        call(race, "updateRace");
        assertEquals(0, get(player, "lapCount"));
        assertEquals(5, get(player, "trackPos"));
        assertEquals(Long.MAX_VALUE, get(race, "bestTime"));
        set(race, "tensOfSeconds", 2);
        set(player, "trackPos", length + 5);
        // The clock reads 2 tens plus 3 seconds, so the lap is timed at 23 to 24 seconds, and both
        // clock fields reset to 0.
        call(race, "updateRace");
        assertEquals(1, get(player, "lapCount"));
        long lap = (Long) get(race, "bestTime");
        assertTrue(lap >= 23000 && lap < 24000);
        assertEquals(0, get(race, "seconds"));
        assertEquals(0, get(race, "tensOfSeconds"));
    }

    @Test
    public void unlocksAndRecordsFollowTheRules() throws Exception {
        // A record needs a strictly lower time, so an equal 50000 is refused.
        assertTrue((Boolean) call(midlet, "updateLapRecord", 50000L, 4));
        assertFalse((Boolean) call(midlet, "updateLapRecord", 50000L, 4));
        assertTrue((Boolean) call(midlet, "updateLapRecord", 40000L, 4));
        // Winning track 1 unlocks track 3; a second win there gives nothing.
        assertEquals(2, call(midlet, "onTrackFinished", 1));
        assertEquals(0, call(midlet, "onTrackFinished", 1));
        assertEquals(3, ((String[]) get(midlet, "unlockedTracks")).length);
        // The fifth unlocked track also brings the second car.
        call(midlet, "onTrackFinished", 0);
        assertEquals(3, call(midlet, "onTrackFinished", 3));
        assertEquals(2, get(midlet, "carCount"));
        assertEquals(0x2f, get(midlet, "unlockedTrackMask"));
        // Track 8 unlocks no track but counts towards the third car.
        set(midlet, "trackCount", 7);
        // With trackCount 7, track 8 is asserted to return 1 and raise the car count to 3.
        assertEquals(1, call(midlet, "onTrackFinished", 8));
        assertEquals(3, get(midlet, "carCount"));
    }

    @Test
    public void progressRoundTripsThroughRecordStore() throws Exception {
        // The menu's own array, which loadSettings is asserted to fill again.
        boolean[] wins = (boolean[]) get(menu, "trackWins");
        call(midlet, "onTrackFinished", 0);
        ((int[]) get(midlet, "lapTimes"))[2] = 61230;
        set(midlet, "soundOn", false);
        // After saving, each saved field is overwritten, so only loadSettings can bring the values
        // back.
        call(midlet, "saveSettings");
        set(midlet, "lapTimes", new int[10]);
        set(midlet, "unlockedTrackMask", 3);
        set(midlet, "trackCount", 2);
        set(midlet, "soundOn", true);
        wins[0] = false;
        call(midlet, "loadSettings");
        assertEquals(61230, ((int[]) get(midlet, "lapTimes"))[2]);
        assertEquals(7, get(midlet, "unlockedTrackMask"));
        assertEquals(3, ((String[]) get(midlet, "unlockedTracks")).length);
        assertFalse((Boolean) get(midlet, "soundOn"));
        assertTrue(wins[0]);
    }

    @Test
    public void quitSavesAndEnds() throws Exception {
        try {
            // Deleting first means the store exists afterwards only if quitting saved it; the
            // exception thrown when it is missing is ignored.
            RecordStore.deleteRecordStore("Colin");
        } catch (Exception e) {
        }
        choose(6);
        for (int i = 0; i < 150 && Host.current() == menu; i++) {
            Host.sleep(20);
        }
        assertTrue(Host.current() != menu);
        // Opening without create succeeds only for a store that exists.
        RecordStore.openRecordStore("Colin", false).closeRecordStore();
    }
}
