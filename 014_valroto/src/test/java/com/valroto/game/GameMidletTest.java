package com.valroto.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Host;

/** The jobs of the game, each driven through GameMidlet as it starts in the host. */
public class GameMidletTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    MIDlet midlet;
    unnamed.GameCanvas canvas;
    GameCanvas game;

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    @Before
    public void start() throws Exception {
        set(ScoreStore.class, null, "instance", null);
        midlet = Host.start("com.valroto.game.GameMidlet", 240, 400, true);
        canvas = (unnamed.GameCanvas) Host.current();
        canvas.setPaused(true); // the test drives the ticks itself
        game = (GameCanvas) get(unnamed.GameCanvas.class, null, "screen");
    }

    byte state() throws Exception {
        return (Byte) get(unnamed.Screen.class, game, "state");
    }

    GameScreen play() {
        return GameCanvas.getActiveScreen(game);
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
        assertTrue((Boolean) get(unnamed.Config.Audio.class, unnamed.Config.getAudio(), "enabled"));
    }

    @Test
    public void mainMenuCyclesSevenItemsOverTheCover() throws Exception {
        Host.key(RSOFT);
        assertFalse((Boolean) get(unnamed.Config.Audio.class, unnamed.Config.getAudio(), "enabled"));
        Host.key(LEFT);
        assertEquals(6, get(GameCanvas.class, game, "menuIndex"));
        for (int i = 0; i < 7; i++) {
            Host.key('6');
        }
        assertEquals(6, get(GameCanvas.class, game, "menuIndex"));
        Host.key(DOWN);
        assertEquals(0, get(GameCanvas.class, game, "menuIndex"));
        int[] px = Host.paint(240, 400);
        int[] cover = Host.paint(240, 400);
        assertNotEquals("birds move over the cover", java.util.Arrays.hashCode(px), java.util.Arrays.hashCode(cover));
    }

    @Test
    public void loadingBarBuildsTheBoardThenPlays() throws Exception {
        menu(0);
        assertEquals(13, state());
        for (int i = 0; i < 10; i++) {
            game.update();
            Host.paint(240, 400);
        }
        assertEquals(100, get(GameCanvas.class, game, "progress"));
        assertEquals(13, state());
        game.update();
        assertEquals(14, state());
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
        floor(b);
        b.grid[6][0] = idle(3);
        b.grid[6][1] = idle(3);
        b.grid[6][3] = idle(3);
        for (int i = 0; i < 6; i++) {
            Host.key(DOWN);
        }
        Host.key('6');
        Host.key('6');
        Host.key(RIGHT);
        assertEquals(6, b.cursorRow);
        assertEquals(3, b.cursorCol);
        Host.key(FIRE);
        assertTrue(b.grid[6][3].isSelected());
        Host.key(LEFT);
        Host.key('5');
        assertNull(b.grid[6][3]);
        assertFalse(b.grid[6][2].isSelected());
        tick(15);
        assertNull(b.grid[6][0]);
        assertNull(b.grid[6][1]);
        assertNull(b.grid[6][2]);
        assertEquals(30, b.getScore());
    }

    @Test
    public void iceGameDropsBirdsAndTimesOutPayingEggs() throws Exception {
        PuzzleScene p = (PuzzleScene) startGame(1);
        assertEquals(7, p.rows);
        for (int c = 0; c < 7; c++) {
            assertNotNull("three rows rise at the start", p.grid[4][c]);
            assertNull(p.grid[3][c]);
        }
        assertEquals(100, get(PuzzleScene.class, p, "timer"));
        Gem next = p.nextGems[0];
        Gem after = p.nextGems[1];
        Host.key(LEFT);
        assertEquals(6, p.cursorCol);
        Host.key(FIRE);
        assertSame(next, p.grid[0][6]);
        assertSame(after, p.nextGems[0]);
        tick(3);
        assertNull("the bird falls", p.grid[0][6]);
        set(PuzzleScene.class, p, "waitingCount", 2);
        set(PuzzleScene.class, p, "timer", 0);
        set(PuzzleScene.class, p, "lastTick", 0L);
        game.update();
        assertEquals(21, state());
        assertTrue(p.getScore() >= 2000);
        assertEquals(p.getScore(), game.scoreStore.getRecentScores()[0][0]);
    }

    @Test
    public void pauseMenuContinuesAndGoesBackToMenuSavingTheScore() throws Exception {
        GameScreen s = startGame(0);
        s.score = 777;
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
        Host.key(DOWN);
        Host.key(FIRE); // help
        assertEquals(4, state());
        Host.key(RSOFT);
        assertEquals(14, state());
        Host.key(DOWN);
        Host.key(FIRE); // back to menu: confirm first
        Host.paint(240, 400);
        Host.key(RSOFT);
        assertEquals(14, state());
        Host.key(FIRE);
        Host.key(LSOFT);
        assertEquals(3, state());
        assertEquals(777, game.scoreStore.getTopScores()[0][0]);
        assertEquals(0, get(GameCanvas.class, game, "pauseIndex"));
    }

    @Test
    public void fullBoardEndsTheClassicGameOnTheTopTable() throws Exception {
        GameScreen s = startGame(0);
        game.update();
        for (int r = 0; r < s.rows; r++) {
            for (int c = 0; c < s.columns; c++) {
                s.grid[r][c] = idle((r + 2 * c) % 5); // no two neighbours alike
            }
        }
        s.score = 420;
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
        game.scoreStore.addRecentScore(50, 1, 0);
        menu(2);
        assertEquals(15, state());
        int[] top = Host.paint(240, 400);
        Host.key(RIGHT);
        assertEquals(1, get(GameCanvas.class, game, "rankingMode"));
        assertFalse(java.util.Arrays.equals(top, Host.paint(240, 400)));
        Host.key('4');
        assertEquals(0, get(GameCanvas.class, game, "rankingMode"));
        Host.key(RSOFT);
        assertEquals(3, state());
    }

    @Test
    public void helpAndAboutPageThroughTheirText() throws Exception {
        menu(4);
        assertEquals(4, state());
        unnamed.TextBox help = (unnamed.TextBox) get(GameCanvas.class, game, "helpBox");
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
        unnamed.TextBox about = (unnamed.TextBox) get(GameCanvas.class, game, "aboutBox");
        Host.key(DOWN);
        assertTrue(about.hasPrevPage());
        Host.key(RSOFT);
        assertEquals(3, state());
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        menu(6);
        Host.paint(240, 400);
        Host.key(RSOFT);
        assertEquals(3, state());
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Host.key(FIRE);
        Host.key(LSOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostPauseStopsTheLoopUntilShownAgain() throws Exception {
        startGame(0);
        canvas.setPaused(false);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) get(unnamed.GameCanvas.class, canvas, "paused"));
        assertFalse("the game's own pause menu stays shut", game.isPaused());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        for (int i = 0; i < 50 && (Boolean) get(unnamed.GameCanvas.class, canvas, "paused"); i++) {
            Host.sleep(20);
        }
        assertFalse((Boolean) get(unnamed.GameCanvas.class, canvas, "paused"));
        canvas.setPaused(true);
    }
}
