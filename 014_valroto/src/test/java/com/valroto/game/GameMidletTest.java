/*
 * Drives the game end to end through the emulator host at 240 by 400. Each test clears the
 * ScoreStore singleton, starts the midlet and pauses the canvas loop, so only the test's own
 * game.update calls advance frames. Keys go in through Host.key, and private state is read and
 * written by reflection. Helpers answer the sound prompt, pick a menu item, step the loading bar
 * into play and lay out boards of still gems. Tests cover the menus, pause menu, rankings, help,
 * exit and host pause, then the rules: groups, gravity, specials, levels, ice cubes, the score
 * tables' order and RMS reload, and TextBox wrapping.
 */
package com.valroto.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Host;

/** Plays the game, each test driven through GameMidlet as it starts in the host. */
public class GameMidletTest {
    /**
     * Host key codes for the arrows, fire and the two soft keys. Digit keys are sent as characters
     * ('4', '5', '6', '8') and act as left, fire, right and down in the tests below.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    MIDlet midlet;
    unnamed.GameCanvas canvas;
    GameController game;

    /**
     * Reads a declared field, private or static (o is null for static), by reflection. The tests
     * use it for state the game keeps private.
     */
    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes a declared field the same way. The tests use it to reset the ScoreStore singleton and
     * to set timers, counters and spawn times to chosen values.
     */
    static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Nulling ScoreStore's instance makes getInstance build a new store for each test. Pausing the
     * canvas leaves frame stepping to game.update. The controller is read from GameCanvas's static
     * screen field.
     */
    @Before
    public void start() throws Exception {
        set(ScoreStore.class, null, "instance", null);
        midlet = Host.start("com.valroto.game.GameMidlet", 240, 400, true);
        canvas = (unnamed.GameCanvas) Host.current();
        canvas.setPaused(true); // the test drives the ticks itself
        game = (GameController) get(unnamed.GameCanvas.class, null, "screen");
    }

    /**
     * The controller's current screen state, read from Screen's byte field.
     */
    byte state() throws Exception {
        return (Byte) get(unnamed.Screen.class, game, "state");
    }

    GameScreen play() {
        return GameController.getActiveScreen(game);
    }

    /** Sound prompt answered, menu item i chosen. */
    void menu(int item) {
        Host.key(RSOFT);
        for (int i = 0; i < item; i++) {
            Host.key(RIGHT);
        }
        Host.key(FIRE);
    }

    /** Menu item i (0 classic, 1 ice) through the loading bar into play. */
    GameScreen startGame(int item) throws Exception {
        // Eleven updates are needed: the loading test shows ten bring progress to 100 while the
        // state stays 13, and the eleventh enters play.
        menu(item);
        assertEquals(13, state());
        for (int i = 0; i < 11; i++) {
            game.update();
        }
        assertEquals(14, state());
        return play();
    }

    @Test
    public void soundPromptLeadsToMenu() throws Exception {
        assertEquals(7, state());
        Host.paint(240, 400);
        Host.key(LSOFT); // sound on: /bg.amr cannot play here and stays silent
        assertEquals(3, state());
        // The audio flag is private, so it is read from Config's Audio object by reflection.
        assertTrue((Boolean) get(unnamed.Config.Audio.class, unnamed.Config.getAudio(), "enabled"));
    }

    @Test
    public void mainMenuCyclesSevenItemsOverTheCover() throws Exception {
        Host.key(RSOFT);
        assertFalse((Boolean) get(unnamed.Config.Audio.class, unnamed.Config.getAudio(), "enabled"));
        // LEFT from the first item wraps to the last, index 6 of seven items.
        Host.key(LEFT);
        assertEquals(6, get(GameController.class, game, "menuIndex"));
        // Seven steps right go once round all seven items and land back on 6.
        for (int i = 0; i < 7; i++) {
            Host.key('6');
        }
        assertEquals(6, get(GameController.class, game, "menuIndex"));
        // DOWN steps on from 6 and wraps to 0.
        Host.key(DOWN);
        assertEquals(0, get(GameController.class, game, "menuIndex"));
        // Two paints in a row give different pixel hashes, since the birds move between frames.
        int[] px = Host.paint(240, 400);
        int[] cover = Host.paint(240, 400);
        assertNotEquals("birds move over the cover", java.util.Arrays.hashCode(px), java.util.Arrays.hashCode(cover));
    }

    @Test
    public void loadingBarBuildsTheBoardThenPlays() throws Exception {
        menu(0);
        assertEquals(13, state());
        // Ten updates bring progress to 100, yet the state only changes on the next update.
        for (int i = 0; i < 10; i++) {
            game.update();
            Host.paint(240, 400);
        }
        assertEquals(100, get(GameController.class, game, "progress"));
        assertEquals(13, state());
        game.update();
        assertEquals(14, state());
        // The classic board is 8 rows by 7 columns. Rows 6 and 7 start filled, row 0 starts empty,
        // and a full row of next gems waits to drop.
        Board b = (Board) play();
        assertEquals(8, b.rows);
        assertEquals(7, b.columns);
        for (int c = 0; c < 7; c++) {
            assertNotNull(b.grid[7][c]);
            assertNotNull(b.grid[6][c]);
            assertNull(b.grid[0][c]);
            assertNotNull(b.nextGems[c]);
        }
    }

    /**
     * A kind at level 0 with hover off, so it lies still. The rules test shows a plain new Gem
     * does not match until it has been drawn; these gems do.
     */
    static Gem idle(int kind) {
        Gem g = new Gem(kind, 0);
        g.setHover(false, false);
        return g;
    }

    /** Bottom row of alternating kinds that never match; the rest empty. */
    static void floor(GameScreen s) {
        s.grid = new Gem[s.rows][s.columns];
        for (int c = 0; c < s.columns; c++) {
            s.grid[s.rows - 1][c] = idle(5 + c % 2);
        }
    }

    /**
     * Steps n frames, painting after each, as the game does in play.
     */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.update();
            Host.paint(240, 400);
        }
    }

    @Test
    public void classicGamePicksAndMovesABirdIntoAGroupThatClears() throws Exception {
        Board b = (Board) startGame(0);
        game.update();
        // Two kind-3 gems at columns 0 and 1 and a third at column 3 leave a gap at column 2 for
        // the player to fill.
        floor(b);
        b.grid[6][0] = idle(3);
        b.grid[6][1] = idle(3);
        b.grid[6][3] = idle(3);
        // Six DOWNs, two '6' presses and one RIGHT bring the cursor to row 6, column 3.
        for (int i = 0; i < 6; i++) {
            Host.key(DOWN);
        }
        Host.key('6');
        Host.key('6');
        Host.key(RIGHT);
        assertEquals(6, b.cursorRow);
        assertEquals(3, b.cursorCol);
        // FIRE selects the gem under the cursor. LEFT and '5' then move it into column 2, leaving
        // column 3 empty and the moved gem unselected.
        Host.key(FIRE);
        assertTrue(b.grid[6][3].isSelected());
        Host.key(LEFT);
        Host.key('5');
        assertNull(b.grid[6][3]);
        assertFalse(b.grid[6][2].isSelected());
        // Fifteen frames let the three kind-3 gems clear. At level 0 they pay 10 each, so the
        // score is 30.
        tick(15);
        assertNull(b.grid[6][0]);
        assertNull(b.grid[6][1]);
        assertNull(b.grid[6][2]);
        assertEquals(30, b.getScore());
    }

    @Test
    public void iceGameDropsBirdsAndTimesOutPayingEggs() throws Exception {
        // The ice board has 7 rows. Rows 4 to 6 stand filled at the start, row 3 is empty, and the
        // timer starts at 100.
        PuzzleScene p = (PuzzleScene) startGame(1);
        assertEquals(7, p.rows);
        for (int c = 0; c < 7; c++) {
            assertNotNull("three rows rise at the start", p.grid[4][c]);
            assertNull(p.grid[3][c]);
        }
        assertEquals(100, get(PuzzleScene.class, p, "timer"));
        Gem next = p.nextGems[0];
        Gem after = p.nextGems[1];
        // One LEFT puts the cursor on column 6. FIRE drops the first waiting gem into the top cell
        // of that column and moves the next one up to the front of the queue.
        Host.key(LEFT);
        assertEquals(6, p.cursorCol);
        Host.key(FIRE);
        assertSame(next, p.grid[0][6]);
        assertSame(after, p.nextGems[0]);
        tick(3);
        assertNull("the bird falls", p.grid[0][6]);
        set(PuzzleScene.class, p, "eggCount", 2);
        set(PuzzleScene.class, p, "timer", 0);
        set(PuzzleScene.class, p, "lastTick", 0L);
        // With two eggs, the timer at 0 and the last tick at 0, one update ends the game in state
        // 21. The score reaches at least 2000 and is the newest entry of the recent table.
        game.update();
        assertEquals(21, state());
        assertTrue(p.getScore() >= 2000);
        assertEquals(p.getScore(), game.scoreStore.getRecentScores()[0][0]);
    }

    @Test
    public void pauseMenuContinuesAndGoesBackToMenuSavingTheScore() throws Exception {
        // The score is set directly so the saved entry can be checked at the end.
        GameScreen s = startGame(0);
        s.score = 777;
        // LSOFT opens the game's pause menu, and FIRE on its first item continues.
        Host.key(LSOFT);
        assertTrue(game.isPaused());
        Host.paint(240, 400);
        Host.key(FIRE); // continue
        assertFalse(game.isPaused());
        Host.key(LSOFT);
        Host.key(DOWN);
        Host.key(FIRE); // sound
        assertEquals(7, state());
        Host.key(RSOFT);
        assertEquals(14, state());
        assertTrue(game.isPaused());
        // pauseIndex is kept between openings. After continue (0) and sound (1), one DOWN reaches
        // help (2), and one more reaches back to menu.
        Host.key(DOWN);
        Host.key(FIRE); // help
        assertEquals(4, state());
        Host.key(RSOFT);
        assertEquals(14, state());
        Host.key(DOWN);
        // Back to menu asks first. RSOFT declines and stays in state 14; FIRE asks again and LSOFT
        // confirms. The game then returns to state 3, files 777 at the top of the table and resets
        // pauseIndex to 0.
        Host.key(FIRE); // back to menu: confirm first
        Host.paint(240, 400);
        Host.key(RSOFT);
        assertEquals(14, state());
        Host.key(FIRE);
        Host.key(LSOFT);
        assertEquals(3, state());
        assertEquals(777, game.scoreStore.getTopScores()[0][0]);
        assertEquals(0, get(GameController.class, game, "pauseIndex"));
    }

    @Test
    public void fullBoardEndsTheClassicGameOnTheTopTable() throws Exception {
        GameScreen s = startGame(0);
        game.update();
        // (r + 2c) mod 5 changes by 1 down a column and by 2 across a row, never by 0 mod 5, so no
        // two neighbours match and nothing on the full board can clear.
        for (int r = 0; r < s.rows; r++) {
            for (int c = 0; c < s.columns; c++) {
                s.grid[r][c] = idle((r + 2 * c) % 5); // no two neighbours alike
            }
        }
        s.score = 420;
        // One update finds the full board and ends the game in state 21, with 420 on the top
        // table. On that screen LSOFT does nothing and RSOFT goes back to the menu.
        game.update();
        assertEquals(21, state());
        assertEquals(420, game.scoreStore.getTopScores()[0][0]);
        Host.paint(240, 400);
        Host.key(LSOFT);
        assertEquals(21, state());
        Host.key(RSOFT);
        assertEquals(3, state());
    }

    @Test
    public void rankingsShowBothTables() throws Exception {
        // A recent entry gives the second table something to draw. Menu item 2 opens the rankings
        // in state 15, and RIGHT and '4' switch rankingMode between 1 and 0, changing the picture.
        game.scoreStore.addRecentScore(50, 1, 0);
        menu(2);
        assertEquals(15, state());
        int[] top = Host.paint(240, 400);
        Host.key(RIGHT);
        assertEquals(1, get(GameController.class, game, "rankingMode"));
        assertFalse(java.util.Arrays.equals(top, Host.paint(240, 400)));
        Host.key('4');
        assertEquals(0, get(GameController.class, game, "rankingMode"));
        Host.key(RSOFT);
        assertEquals(3, state());
    }

    @Test
    public void helpAndAboutPageThroughTheirText() throws Exception {
        // Menu item 4 opens help. '8' pages forward and UP pages back; RSOFT returns to the menu,
        // still on item 4, so one RIGHT and FIRE open item 5, about.
        menu(4);
        assertEquals(4, state());
        unnamed.TextBox help = (unnamed.TextBox) get(GameController.class, game, "helpBox");
        assertTrue(help.hasNextPage());
        Host.key('8');
        assertTrue(help.hasPrevPage());
        Host.paint(240, 400);
        Host.key(UP);
        assertFalse(help.hasPrevPage());
        Host.key(RSOFT);
        Host.key(RIGHT);
        Host.key(FIRE);
        assertEquals(5, state());
        unnamed.TextBox about = (unnamed.TextBox) get(GameController.class, game, "aboutBox");
        int[] px = Host.paint(240, 400);
        // Index 392 * 240 + 130 is the pixel at row 392, column 130. On the first page only the
        // next arrow is drawn white, at column 130; column 110, the previous side, is not white.
        assertEquals("next arrow over the next touch area", 0xFFFFFF, px[392 * 240 + 130] & 0xFFFFFF);
        assertNotEquals("no arrow over the previous one", 0xFFFFFF, px[392 * 240 + 110] & 0xFFFFFF);
        Host.key(DOWN);
        assertTrue(about.hasPrevPage());
        Host.key(RSOFT);
        assertEquals(3, state());
    }

    @Test
    public void bannerWithOneButtonDrawsItOnScreen() throws Exception {
        // Modes 1 and 2 are each painted on a new 240 by 400 image, and their pixel hashes are
        // compared.
        int[] shown = new int[2];
        for (int mode = 1; mode <= 2; mode++) {
            BannerScreen b = new BannerScreen();
            b.showMessage((byte) mode, "OK?");
            javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 400);
            b.paint(img.getGraphics());
            int[] px = new int[240 * 400];
            img.getRGB(px, 0, 240, 0, 0, 240, 400);
            shown[mode - 1] = java.util.Arrays.hashCode(px);
        }
        assertNotEquals("mode 1 shows its button, mode 2 none", shown[0], shown[1]);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        // Menu item 6 asks before exiting. RSOFT declines and the midlet stays current; FIRE asks
        // again and LSOFT confirms.
        menu(6);
        Host.paint(240, 400);
        Host.key(RSOFT);
        assertEquals(3, state());
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Host.key(FIRE);
        Host.key(LSOFT);
        // Waits at most 200 sleeps of 10 ms for the host to replace the current midlet.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Host.sleep(10);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostPauseStopsTheLoopUntilShownAgain() throws Exception {
        // The loop is started so the host's pauseApp has something to stop. pauseApp sets the
        // canvas flag without opening the game's own pause menu. startApp clears the flag once
        // Host.sync has let the queued showNotify run. The canvas ends paused again, as the other
        // tests keep it.
        startGame(0);
        canvas.setPaused(false);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) get(unnamed.GameCanvas.class, canvas, "paused"));
        assertFalse("the game's own pause menu stays shut", game.isPaused());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Host.sync(); // setCurrent queues the showNotify
        assertFalse((Boolean) get(unnamed.GameCanvas.class, canvas, "paused"));
        canvas.setPaused(true);
    }

    // ---- the game's rules ----

    @Test
    public void groupsNeedThreeAlikeDrawnGemsAndMayBendAround() throws Exception {
        // The kind-3 pair at columns 0 and 1 is only two, so it stays. Three kind-4 gems bend
        // round a corner at (6,4) and clear. The three plain kind-2 gems in column 6 are not drawn
        // yet, so one update leaves them in state 0, but after fifteen painted frames they clear
        // too. Six level 0 gems pay 60.
        Board b = (Board) startGame(0);
        game.update();
        floor(b);
        b.grid[6][0] = idle(3);
        b.grid[6][1] = idle(3);
        b.grid[6][3] = idle(4);
        b.grid[6][4] = idle(4);
        b.grid[5][4] = idle(4);
        b.grid[6][6] = new Gem(2, 0);
        b.grid[5][6] = new Gem(2, 0);
        b.grid[4][6] = new Gem(2, 0);
        game.update();
        assertEquals("gems not yet drawn do not match", 0, b.grid[4][6].getState());
        tick(15);
        assertNotNull(b.grid[6][0]);
        assertNotNull(b.grid[6][1]);
        assertNull(b.grid[6][3]);
        assertNull(b.grid[5][4]);
        assertNull(b.grid[4][6]);
        assertEquals(60, b.getScore());
    }

    @Test
    public void clearedCellsFillByGravityAndTheRowFromAbove() throws Exception {
        // (6,0) and (6,1) sit above floor gems, and the gem placed at row 1 hangs over empty
        // cells.
        Board b = (Board) startGame(0);
        game.update();
        floor(b);
        b.grid[6][0] = idle(0);
        b.grid[6][1] = idle(1);
        Gem high = idle(2);
        b.grid[1][0] = high;
        // The clone keeps the waiting gems so the test can check which one dropped. A
        // lastSpawnTime of 0 makes the next update spawn them into the empty top cells.
        Gem[] next = b.nextGems.clone();
        set(Board.class, b, "lastSpawnTime", 0L);
        game.update();
        // The high gem moves from row 1 to row 2 in one update and rests at row 5, on the gem at
        // row 6, after six more frames. By then the spawned gem has left row 0.
        assertSame(high, b.grid[2][0]);
        assertSame("the waiting row drops into the empty top cells", next[3], b.grid[0][3]);
        assertNotSame(next[3], b.nextGems[3]);
        tick(6);
        assertSame(high, b.grid[5][0]);
        assertNull(b.grid[0][3]);
    }

    @Test
    public void fourAlikeLeaveASuperBirdWhoseSpecialStrikesWhenItClears() throws Exception {
        // Four alike clear and leave exactly one of the four cells filled. The gem left there is
        // at rest (state 0) and has special 0 or 1.
        Board b = (Board) startGame(0);
        game.update();
        floor(b);
        for (int c = 0; c < 4; c++) {
            b.grid[6][c] = idle(3);
        }
        tick(15);
        int left = 0;
        for (int c = 0; c < 4; c++) {
            if (b.grid[6][c] != null) {
                left++;
                assertTrue(b.grid[6][c].getSpecial() == 0 || b.grid[6][c].getSpecial() == 1);
                assertEquals(0, b.grid[6][c].getState());
            }
        }
        assertEquals(1, left);

        // what each special does when its bird has cleared
        int[][] struck = { { 0, 3, 5 }, { 1, 8, 8 }, { 2, 7, 7 }, { 3, 6, 6 } };
        // For each special, a new 8 by 7 board is filled from row 2 down with kinds (r * 7 + c)
        // mod 3 + 2, plus a kind-1 gem at (5,3). canRemove on that gem then puts some gems into
        // state 4, and those are counted.
        for (int[] t : struck) {
            b.grid = new Gem[8][7];
            for (int r = 2; r < 8; r++) {
                for (int c = 0; c < 7; c++) {
                    b.grid[r][c] = idle(r == 5 && c == 3 ? 1 : (r * 7 + c) % 3 + 2);
                }
            }
            b.grid[5][3].setSpecial((byte) t[0]);
            assertTrue(b.canRemove(5, 3));
            int clearing = 0;
            for (int r = 0; r < 8; r++) {
                for (int c = 0; c < 7; c++) {
                    if (b.grid[r][c] != null && b.grid[r][c].getState() == 4) {
                        clearing++;
                    }
                }
            }
            // Expected counts in state 4: none for special 0, 8 for special 1, 6 + 5 = 11 for
            // special 2, and 2 + 3 + 4 + 2 + 1 = 12 for special 3.
            int expected = t[0] == 0 ? 0 : t[0] == 1 ? 8 : t[0] == 2 ? 6 + 5 : 2 + 3 + 4 + 2 + 1;
            assertEquals("special " + t[0], expected, clearing);
        }
        // A gem with special 4 and state 2 is not removed. canRemove returns false, resets its
        // state to 0 and sets its special to -1, so the first hit only takes the lock off.
        Gem locked = b.grid[5][3];
        locked.setSpecial((byte) 4);
        locked.setState((byte) 2);
        assertFalse("a lock is only broken", b.canRemove(5, 3));
        assertEquals(0, locked.getState());
        assertEquals(-1, locked.getSpecial());
    }

    @Test
    public void pointsRaiseTheLevelPastEachThreshold() throws Exception {
        // 495 plus three level 0 gems at 10 each gives 525, which crosses the first threshold to
        // level 1, where a gem pays 15. From 1460, three level 1 gems add 30 to make 1490, which
        // is still level 1.
        Board b = (Board) startGame(0);
        game.update();
        floor(b);
        b.score = 495;
        for (int c = 0; c < 3; c++) {
            b.grid[6][c] = idle(3);
        }
        tick(15);
        assertEquals(525, b.getScore());
        assertEquals(1, b.getLevel());
        assertEquals(15, new Gem(0, b.getLevel()).getPoints());
        b.score = 1460;
        for (int c = 0; c < 3; c++) {
            b.grid[6][c] = idle(3);
        }
        tick(15);
        assertEquals(1490, b.getScore());
        assertEquals("level 1 ends past 1500", 1, b.getLevel());
    }

    @Test
    public void clearedIceFreesEggsAndHourglassesFromNearbyCubes() throws Exception {
        PuzzleScene p = (PuzzleScene) startGame(1);
        set(PuzzleScene.class, p, "lastTick", Long.MAX_VALUE / 2);
        set(PuzzleScene.class, p, "timer", 50);
        // The bottom row has three kind-0 birds that clear, then a kind-8 cube at column 3 beside
        // them. Kind 9 at (5,0) sits over the cleared birds, and kind 7 at (5,5) touches none of
        // them.
        p.grid = new Gem[7][7];
        int[] bottom = { 0, 0, 0, 8, 1, 2, 1 };
        for (int c = 0; c < 7; c++) {
            p.grid[6][c] = idle(bottom[c]);
        }
        p.grid[5][0] = idle(9);
        p.grid[5][6] = idle(3);
        p.grid[4][6] = idle(4);
        p.grid[5][5] = idle(7);
        // After thirty frames the cube at (6,3) is gone, the egg count is 1 and the timer rose
        // from 50 by 5 to 55. The kind-7 cube at (5,5) is still there.
        tick(30);
        assertEquals(1, get(PuzzleScene.class, p, "eggCount"));
        assertEquals(55, get(PuzzleScene.class, p, "timer"));
        assertNull(p.grid[6][3]);
        assertEquals("ice away from the cleared birds stays", 7, p.grid[5][5].getKind());
    }

    @Test
    public void scoreTablesKeepTheBestInOrderAndReadBackFromRms() throws Exception {
        // Scores added out of order come back highest first, each row holding the score and then
        // its second value. Eleven more scores, 1000 to 1010, fill indices 0 to 10 in order. After
        // the singleton is reset, getInstance builds a new store whose tables read back the same
        // from RMS.
        ScoreStore s = game.scoreStore;
        s.addTopScore(300, 2, 0);
        s.addTopScore(100, 0, 0);
        s.addTopScore(200, 1, 0);
        assertEquals(300, s.getTopScores()[0][0]);
        assertEquals(200, s.getTopScores()[1][0]);
        assertEquals(1, s.getTopScores()[1][1]);
        assertEquals(100, s.getTopScores()[2][0]);
        for (int i = 0; i < 11; i++) {
            s.addTopScore(1000 + i, 0, 0);
        }
        assertEquals(1010, s.getTopScores()[0][0]);
        assertEquals(1000, s.getTopScores()[10][0]);
        s.addRecentScore(70, 3, 0);
        set(ScoreStore.class, null, "instance", null);
        ScoreStore read = ScoreStore.getInstance();
        assertNotSame(s, read);
        assertArrayEquals(s.getTopScores(), read.getTopScores());
        assertEquals(70, read.getRecentScores()[0][0]);
        assertEquals(3, read.getRecentScores()[0][1]);
    }

    @Test
    public void textBoxWrapsByWordsAndLineBreaksIntoPages() throws Exception {
        // The width fits exactly "word word" and the box is two lines high. The first paragraph
        // wraps to "word word" and "word"; the \r before \n is dropped, giving "x"; the empty
        // paragraph gives ""; and the run of w is cut by characters into lines no wider than the
        // box. Pages count as (lines + 1) / 2, and nextPage past the end or prevPage at the start
        // stays in range.
        javax.microedition.lcdui.Font f = unnamed.Config.getInstance().getFont();
        unnamed.TextBox t = new unnamed.TextBox();
        int w = f.stringWidth("word word");
        t.init("word word word\r\nx\n\nwwwwwwwwwwwwwwwwwwwwwwww", f, 0, 0, w, f.getHeight() * 2, 0);
        java.util.Vector lines = (java.util.Vector) get(unnamed.TextBox.class, t, "lines");
        assertEquals("word word", lines.elementAt(0));
        assertEquals("word", lines.elementAt(1));
        assertEquals("x", lines.elementAt(2));
        assertEquals("", lines.elementAt(3));
        for (int i = 4; i < lines.size(); i++) {
            assertTrue(f.stringWidth((String) lines.elementAt(i)) <= w);
        }
        assertFalse(t.hasPrevPage());
        int pages = 1;
        while (t.hasNextPage()) {
            t.nextPage();
            pages++;
        }
        assertEquals((lines.size() + 1) / 2, pages);
        t.nextPage();
        assertFalse(t.hasNextPage());
        t.prevPage();
        assertTrue(t.hasNextPage());
    }
}
