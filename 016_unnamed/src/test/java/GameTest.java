/*
 * Plays the game through a test host on a 176 by 220 screen. Each test boots the MIDlet and stops
 * its loop, so time moves only when a test calls frames. The helpers build on one another: menu
 * waits for resources and passes the title, play starts a new game and returns its Context, and
 * step sends one key followed by four frames. find and at read entities and cells straight from
 * the Context. The play tests follow a player from the splash screen to the result, and the rule
 * tests check single mechanics and save round trips.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.media.*;

import org.junit.Before;
import org.junit.Test;

import iso.DaVinciMidlet;
import iso.GameController;
import org.microemu.MIDletBridge;
import testkit.Host;
import unnamed.*;

/** What a player does, each from the start of iso.DaVinciMidlet, then the rules it rests on. */
public class GameTest {
    /**
     * The negative values are the host's codes for the arrows, fire and the soft keys. Digit keys
     * are sent as their characters, for example '5' and '6'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    /**
     * Set again in boot before every test, and read by all the helpers.
     */
    GameController c;

    @Before
    public void boot() {
        c = ((DaVinciMidlet) Host.start("iso.DaVinciMidlet", 176, 220, true)).controller;
        // The automatic loop stops here, so each later frame comes from frames() and tests run the
        // same way every time.
        c.stop();
        Host.sleep(60);
        synchronized (c) {
            // a frame the loop had begun is over; the loop ends without another
        }
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            c.frame();
        }
    }

    void menu() {
        // loadResources is called until it returns true, so everything is loaded before the
        // title-done event is sent.
        while (!c.game.loadResources()) {
        }
        c.dispatchEvent(GameController.EV_TITLE_DONE, null);
        assertEquals(GameController.MENU, c.state);
    }

    /** New game: loads the first room and starts it. */
    Context play() throws Exception {
        menu();
        Host.key(FIRE);
        assertEquals(GameController.LOADING, c.state);
        // Fifteen frames are enough to finish loading. roomLoadsStepByStepBeforeItStarts shows
        // that three are not. The '5' key then starts the room.
        frames(15);
        Host.key('5');
        assertEquals(GameController.PLAY, c.state);
        return c.context;
    }

    /** One key, then frames enough for one step. */
    void step(int key) throws Exception {
        Host.key(key);
        // Four frames let one key press complete a single cell of movement.
        frames(4);
    }

    void steps(int... keys) throws Exception {
        for (int k : keys) {
            step(k);
        }
    }

    /**
     * The first tile is the object's cell. This throws for an object that has left the map,
     * because its first tile is then null.
     */
    int[] at(MapObject o) {
        return new int[] {o.tiles[0].x, o.tiles[0].y};
    }

    /**
     * Returns the first entity of that type in list order, or null if there is none.
     */
    MapObject find(Context ctx, int type) {
        for (int i = 0; i < ctx.entities.size(); i++) {
            if (((MapObject) ctx.entities.elementAt(i)).type == type) {
                return (MapObject) ctx.entities.elementAt(i);
            }
        }
        return null;
    }

    /** Takes the code card (3,10) and enters a code in the lock; 2 steps a slot on, 6 moves right. */
    void enterCode(String code) throws Exception {
        Host.key(FIRE);
        assertEquals(GameController.CODE_LOCK, c.state);
        for (int i = 0; i < code.length(); i++) {
            // For each digit d, '2' is pressed d times and '6' then moves to the next slot. For
            // example, "31" presses '2' three times, then '6', then '2' once, then '6'.
            for (int n = code.charAt(i) - '0'; n > 0; n--) {
                Host.key('2');
            }
            Host.key('6');
        }
        // '5' confirms the code, and three frames let the result take effect.
        Host.key('5');
        frames(3);
    }

    // ---- play

    @Test
    public void splashLoadsThenTitle() {
        assertEquals(GameController.SPLASH, c.state);
        c.start();
        // The loop runs on its own thread here, so the test polls for up to 120 times 50 ms, which
        // is six seconds.
        for (int i = 0; i < 120 && GameController.SPLASH == c.state; i++) {
            Host.sleep(50);
        }
        assertEquals(GameController.TITLE, c.state);
        assertNotNull(GameSave.resourceTable.get(GameSave.RES_KEY_14));
    }

    @Test
    public void titleGoesOnByKey() {
        while (!c.game.loadResources()) {
        }
        c.dispatchEvent(1110, null);
        assertEquals(GameController.TITLE, c.state);
        Host.key('5');
        assertEquals(GameController.MENU, c.state);
    }

    @Test
    public void menuTogglesMusicAndSoundAndKeepsThem() {
        menu();
        Host.key(DOWN);
        Host.key(FIRE);
        assertFalse(c.game.musicOn);
        Host.key(DOWN);
        Host.key(FIRE);
        assertFalse(c.game.sfxOn);
        Host.key(FIRE);
        assertTrue(c.game.sfxOn);
        // A second GameResources with the same store name reads back the saved settings. Music
        // stays off, and sound is on again after being turned off and on.
        GameResources again = new GameResources("unnamed16", true, true, false, "/", null);
        assertFalse(again.musicOn);
        assertTrue(again.sfxOn);
    }

    @Test
    public void optionsOpenTextDialogsAndGoBack() throws Exception {
        menu();
        steps(DOWN, DOWN, DOWN, FIRE);
        assertEquals(GameController.OPTIONS, c.state);
        Host.key(DOWN);
        Host.key(FIRE);
        assertEquals(GameController.DIALOG, c.state);
        frames(8);
        int[] px = Host.paint(176, 220);
        int dark = 0;
        // Counts pixels whose low byte is below 0x60 in rows 60 to 119. More than 100 such dark
        // pixels show that body text was painted.
        for (int y = 60; y < 120; y++) {
            for (int x = 0; x < 176; x++) {
                dark += ((px[y * 176 + x] & 0xFF) < 0x60) ? 1 : 0;
            }
        }
        assertTrue("body text drawn", dark > 100);
        Host.key(RSOFT);
        assertEquals(GameController.OPTIONS, c.state);
        Host.key(-8);
        assertEquals(GameController.MENU, c.state);
    }

    @Test
    public void exitAsksAndCancelReturnsToTheMenu() {
        menu();
        Host.key(RSOFT);
        Host.key(DOWN);
        Host.key(RSOFT);
        Host.key(FIRE);
        assertEquals(GameController.LOADING, c.state);
    }

    @Test
    public void roomLoadsStepByStepBeforeItStarts() throws Exception {
        menu();
        Host.key(FIRE);
        frames(3);
        Host.key('5');
        // After only three frames the '5' key is ignored and loading goes on.
        assertEquals("not before all sprites are in", GameController.LOADING, c.state);
        frames(12);
        Host.key('5');
        assertEquals(GameController.PLAY, c.state);
        assertNotNull(c.context.player.animation.sprite);
    }

    @Test
    public void playPicksCardsOpensDoorAndRunsTrigger() throws Exception {
        Context ctx = play();
        MapObject note = find(ctx, 11);
        boolean drawn = false;
        for (int i = 0; i < ctx.entities.size(); i++) {
            MapObject o = (MapObject) ctx.entities.elementAt(i);
            // The cell is compared by identity: some entity on the note's cell must have a sprite.
            drawn |= o.tiles[0] == note.tiles[0] && null != o.animation && null != o.animation.sprite;
        }
        assertTrue("the note's spot is drawn", drawn);
        steps(RIGHT, RIGHT);
        frames(1);
        // Two steps right pick up one card of level 1.
        assertEquals(1, ctx.player.cards.size());
        assertEquals(1, ctx.player.getCurrentCard().getLevel());
        steps(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        frames(2);
        assertNull("door open", find(ctx, 252).tiles[0]);
        assertEquals("the key is kept", 1, ctx.player.cards.size());
        steps(LEFT, LEFT, LEFT, UP);
        frames(2);
        assertTrue(c.overlay);
        // While the message is shown, five frames leave the room time unchanged. FIRE then closes
        // the message.
        long t = ctx.time;
        frames(5);
        assertEquals("room waits under a message", t, ctx.time);
        Host.key(FIRE);
        assertFalse(c.overlay);
    }

    @Test
    public void notebookShowsCardsAndCloses() throws Exception {
        Context ctx = play();
        Host.key(LSOFT);
        int[] empty = Host.paint(176, 220);
        for (int y = 208; y < 218; y++) {
            for (int x = 6; x < 30; x++) {
                // Alpha is masked off, and the soft-key area must be black when no card is held.
                assertEquals("no 'next' on an empty notebook", 0, empty[y * 176 + x] & 0xFFFFFF);
            }
        }
        Host.key('5');
        assertEquals(GameController.PLAY, c.state);
        steps(RIGHT, RIGHT);
        // tryMove places the player on a second card's cell, so the notebook has two cards to page
        // through.
        ctx.player.tryMove(2, 6);
        frames(2);
        Host.key(LSOFT);
        assertEquals(GameController.NOTEBOOK, c.state);
        frames(4);
        int[] first = Host.paint(176, 220);
        Host.key(LSOFT);
        frames(4);
        int[] second = Host.paint(176, 220);
        // Whole frames are compared: the left soft key shows a different card, and the right soft
        // key brings back the first frame exactly.
        assertFalse("next card shown", java.util.Arrays.equals(first, second));
        Host.key(RSOFT);
        frames(4);
        assertArrayEquals("back to the first", first, Host.paint(176, 220));
        Host.key('5');
        assertEquals(GameController.PLAY, c.state);
        assertEquals(2, ctx.player.cards.size());
    }

    @Test
    public void codeLockTakesOnlyTheRightCode() throws Exception {
        Context ctx = play();
        assertTrue(ctx.player.tryMove(3, 9));
        frames(2);
        Card card = ctx.player.getCurrentCard();
        assertEquals(22, card.type);
        enterCode("12345");
        // A wrong code leaves the card inactive, and the right soft key leaves the lock.
        assertFalse(card.isActive());
        Host.key(RSOFT);
        assertEquals(GameController.PLAY, c.state);
        enterCode("31415");
        assertTrue(card.isActive());
        // Once the card is opened, its command text ends with string 7 of the room.
        assertTrue(card.command.buildText(ctx).endsWith(ctx.strings[7].toString()));
    }

    @Test
    public void exitEndsWithTimeScoreAndBestTime() throws Exception {
        Context ctx = play();
        ctx.player.tryMove(3, 9);
        frames(2);
        steps(LEFT, LEFT, DOWN);
        // The exit cell does not end the room while the code card is still closed.
        assertEquals("exit locked until the code card is open", GameController.PLAY, c.state);
        step(UP);
        enterCode("31415");
        Host.key(RSOFT);
        frames(2);
        step(DOWN);
        assertEquals(GameController.RESULT, c.state);
        // Finishing records a best time and clears the saved game.
        assertTrue(c.game.bestTime > 0);
        assertFalse(c.game.hasSavedGame());
        Host.key('5');
        assertEquals(GameController.MENU, c.state);
    }

    @Test
    public void eventsGiveSoundEffects() throws Exception {
        Context ctx = play();
        step(RIGHT);
        Host.key(RIGHT);
        int sound = -1;
        // The room's sound field is read after each frame, up to five frames, until the pickup
        // sound shows up.
        for (int i = 0; i < 5 && sound != Context.SFX_PICKUP; i++) {
            frames(1);
            sound = ctx.sound;
        }
        assertEquals(Context.SFX_PICKUP, sound);
        // a sound player is tracked while it plays and dropped when its media ends
        Fake fake = new Fake();
        PlayerWrapper p = new PlayerWrapper(fake);
        p.addPlayerListener(p.listener);
        int playing = Sound.count();
        p.start();
        assertEquals(playing + 1, Sound.count());
        // Sending END_OF_MEDIA through the listener the wrapper registered brings the count back
        // to what it was before start.
        fake.listener.playerUpdate(fake, PlayerListener.END_OF_MEDIA, null);
        assertEquals(playing, Sound.count());
    }

    @Test
    public void saveAndContinueThroughTheRecordStore() throws Exception {
        Context ctx = play();
        steps(RIGHT, RIGHT, DOWN);
        frames(1);
        long time = ctx.time;
        // The right soft key and then the left soft key save and return to the menu. FIRE then
        // continues from the saved game.
        Host.key(RSOFT);
        Host.key(LSOFT);
        assertEquals(GameController.MENU, c.state);
        assertTrue(c.game.hasSavedGame());
        Host.key(FIRE);
        frames(15);
        Host.key('5');
        Context back = c.context;
        assertEquals(GameController.PLAY, c.state);
        assertEquals(time, back.time);
        assertArrayEquals(new int[] {3, 3}, at(back.player));
        assertEquals(1, back.player.getCurrentCard().getLevel());
        // The picked-up key is saved as held, not as an object on its old cell.
        assertEquals("the key is not on the map", 0, back.getTile(4, 2).objects.size());
    }

    @Test
    public void keysMapToMovesAndFire() throws Exception {
        Context ctx = play();
        // KeyMapper turns '5' into 8.
        assertEquals(8, KeyMapper.mapKey(c, '5'));
        // '6' moves the player right to (2,2). After '8', UP and '4' the player is at (1,2), and
        // '2' then moves it to (1,1).
        step('6');
        assertArrayEquals(new int[] {2, 2}, at(ctx.player));
        step('8');
        step(UP);
        step('4');
        assertArrayEquals(new int[] {1, 2}, at(ctx.player));
        step('2');
        assertArrayEquals(new int[] {1, 1}, at(ctx.player));
    }

    @Test
    public void hidingPausesAndTheGameGoesOnAfter() throws Exception {
        Context ctx = play();
        c.start();
        // Showing another screen hides the canvas, which stops the loop and raises the overlay.
        Host.show(new Form("other"));
        for (int i = 0; i < 50 && c.isRunning(); i++) {
            Host.sleep(20);
        }
        assertFalse(c.isRunning());
        assertTrue(c.overlay);
        Host.show(c);
        for (int i = 0; i < 50 && !c.isRunning(); i++) {
            Host.sleep(20);
        }
        assertTrue(c.isRunning());
        // the window minimized and restored
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(c.isRunning());
        MIDletBridge.getMIDletAccess().startApp();
        Host.sync();
        Host.sync();
        assertTrue(c.isRunning());
        c.stop();
        Host.sleep(60);
        // With the loop stopped again, FIRE closes the overlay, and the next frames advance the
        // room time.
        Host.key(FIRE);
        assertFalse(c.overlay);
        long t = ctx.time;
        frames(2);
        assertTrue(ctx.time > t);
    }

    // ---- rules

    @Test
    public void placementNeedsFreeCellsOnTheMapAndWallsBlock() throws Exception {
        Context ctx = play();
        MapObject wall = find(ctx, 100);
        // place(object, x, y, layer) fails on a cell already taken in layer 1 and off the map at x
        // 12. It succeeds in layer 2, and remove then undoes that placement.
        assertFalse("layer cell taken", ctx.place(ctx.player, 0, 0, 1));
        assertFalse("off the map", ctx.place(ctx.player, 12, 3, 1));
        assertTrue("other layer", ctx.place(ctx.player, 0, 0, 2));
        ctx.remove(ctx.player, 0, 0, 2);
        step(UP);
        step(UP);
        // Two steps up end at (1,1): the wall blocks the second step, sets reversing, and stays on
        // the map.
        assertArrayEquals(new int[] {1, 1}, at(ctx.player));
        assertTrue(ctx.player.reversing);
        assertNotNull(wall.tiles[0]);
    }

    @Test
    public void doorStaysShutWithoutTheKeyLevel() throws Exception {
        Context ctx = play();
        ctx.player.tryMove(10, 3);
        frames(3);
        // Without a card of the key level, the door's first tile is still set, and the door blocks
        // the step down.
        assertNotNull(find(ctx, 252).tiles[0]);
        step(DOWN);
        assertArrayEquals("door blocks", new int[] {10, 3}, at(ctx.player));
    }

    @Test
    public void guardSeesThePlayerOrGoesForTheSeal() throws Exception {
        Context ctx = play();
        MapObject guard = find(ctx, 7);
        ctx.player.tryMove(8, 6);
        // Up to 40 frames are run, stopping as soon as the overlay appears.
        for (int i = 0; i < 40 && !c.overlay; i++) {
            frames(1);
        }
        assertTrue(ctx.caught);
        Host.key(FIRE);
        // FIRE after a capture builds a fresh Context, which loads like a new game.
        assertNotSame("room starts again", ctx, c.context);
        frames(15);
        Host.key('5');
        ctx = c.context;
        guard = find(ctx, 7);
        ctx.player.tryMove(2, 6);
        frames(2);
        assertEquals(9, ctx.player.getCurrentCard().getLevel());
        ctx.player.tryMove(8, 7);
        // Setting request chooses the next step's direction directly. Moving onto the guard then
        // removes it and empties the player's cards.
        ctx.player.request = 2;
        frames(2);
        assertFalse(ctx.entities.contains(guard));
        assertTrue(ctx.player.cards.isEmpty());
    }

    @Test
    public void timedTileWakesTheChaserWhichSendsThePlayerBack() throws Exception {
        Context ctx = play();
        MapObject chaser = find(ctx, 10);
        MapObject guard = find(ctx, 7);
        // The guard is taken off its cells and out of the list, so it cannot catch the player
        // first.
        guard.clearTiles();
        ctx.remove(guard);
        ctx.player.tryMove(8, 9);
        frames(3);
        step(RIGHT);
        int[] seen = null;
        // For up to 200 frames, the chaser's cell is recorded the first time the player is seen at
        // (10,9).
        for (int i = 0; i < 200 && seen == null; i++) {
            frames(1);
            if (at(ctx.player)[0] == 10 && at(ctx.player)[1] == 9) {
                seen = at(chaser);
            }
        }
        assertNotNull("caught and sent to (10,9)", seen);
        assertNotEquals(6, seen[0]);
    }

    @Test
    public void awakeChaserCatchesThePlayerOnTheCellBelowRight() throws Exception {
        Context ctx = play();
        MapObject chaser = find(ctx, 10);
        chaser.state = 0; // awake, as after its delay; a step links it to the cells around it
        assertTrue(chaser.tryMove(5, 9));
        assertTrue(ctx.player.tryMove(6, 10));
        frames(3);
        assertArrayEquals("caught and sent to (10,9)", new int[] {10, 9}, at(ctx.player));
    }

    @Test
    public void stringArgumentsFillTheirSlots() {
        // Slots 0 and 1 are filled, and the unset slot 2 is left as written.
        StringTable t = new StringTable("{0}:{1} {2}");
        t.setArgument(0, 2);
        t.setArgument(1, "05");
        assertEquals("2:05 {2}", t.toString());
    }

    @Test
    public void packedEntriesAreFoundByIndex() throws Exception {
        menu();
        StringTable[] room = StringTable.load(c.game.openTextStream(101));
        assertEquals("Cellar", room[1].toString());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Each entry is written as an int 2 followed by a short, 10 + i. Skipping to entry 2
        // consumes entries 0 and 1 and the int of entry 2, so the next short read is 12.
        for (int i = 0; i < 3; i++) {
            out.writeInt(2);
            out.writeShort(10 + i);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        c.game.skipToEntry(in, 2);
        assertEquals(12, in.readShort());
    }

    @Test
    public void savedRoomReadsBackTheSame() throws Exception {
        Context ctx = play();
        steps(RIGHT, RIGHT, DOWN, RIGHT);
        frames(1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ctx.save(new DataOutputStream(b));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        assertEquals(101, in.readShort());
        // The room number is read first. in.readLong() is evaluated before the constructor reads
        // the rest of the stream.
        Context back = new Context(101, ctx.strings, in, in.readLong());
        assertEquals(ctx.time, back.time);
        // The reloaded room has one entity fewer than the live one, but the same positions for the
        // player and the follower, and one card.
        assertEquals(ctx.entities.size() - 1, back.entities.size());
        assertArrayEquals(at(ctx.player), at(back.player));
        assertArrayEquals(at(ctx.follower), at(back.follower));
        assertEquals(1, back.player.cards.size());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        back.save(new DataOutputStream(again));
        // Saving the reloaded room again must give the same bytes as the first save.
        assertArrayEquals(b.toByteArray(), again.toByteArray());
    }

    /** A player that only keeps its listener and its state. */
    static class Fake implements Player {
        /**
         * Stored so that a test can deliver player events by hand.
         */
        PlayerListener listener;
        int state = UNREALIZED;
        public void addPlayerListener(PlayerListener l) { listener = l; }
        public void close() { state = CLOSED; }
        public void start() { state = STARTED; }
        public int getState() { return state; }
        public void realize() {}
        public void prefetch() {}
        public void stop() {}
        public void deallocate() {}
        public long setMediaTime(long t) { return t; }
        public long getMediaTime() { return 0; }
        public long getDuration() { return 0; }
        public String getContentType() { return null; }
        public void setLoopCount(int n) {}
        public void removePlayerListener(PlayerListener l) {}
        public Control[] getControls() { return null; }
        public Control getControl(String s) { return null; }
    }
}
