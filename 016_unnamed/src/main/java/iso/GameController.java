/*
 * Runs a state machine over the state constants. The constructor shows three generated splash
 * images, then events from the built screens move through the title, main menu, options, help
 * dialogs and quit prompt. startRoom reads a room from its stream or from saved bytes into a
 * Context, and onFrame feeds the ResourceCache until it is ready; the loading panel's confirm then
 * attaches the cache and enters play. In play, onFrame ticks the Context and turns its flags into
 * the result screen or a message overlay, while onKey steers the player or opens the notebook,
 * save prompt or code lock. pause and resume stop and restart the frame loop and the music.
 */
package iso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Callback;
import unnamed.Context;
import unnamed.GameResources;
import unnamed.GameSave;
import unnamed.GameScreen;
import unnamed.Card;
import unnamed.Music;
import unnamed.PasswordPanel;
import unnamed.ProgressPanel;
import unnamed.Rect;
import unnamed.ResourceCache;
import unnamed.ScreenBuilder;
import unnamed.SelectionPanel;
import unnamed.Sound;
import unnamed.StringTable;

/**
 * Runs the screens: splash, title, menus, dialogs, room loading, play, notebook, code lock and
 * result, acting on the events they send.
 */
public final class GameController extends GameScreen implements Callback {
    /**
     * Values of state. resume relies on MENU, OPTIONS and DIALOG being consecutive, testing MENU
     * <= state <= DIALOG.
     */
    public static final int SPLASH = 0;
    public static final int TITLE = 1;
    public static final int MENU = 2;
    public static final int OPTIONS = 3;
    public static final int DIALOG = 4;
    public static final int LOADING = 5;
    public static final int PLAY = 6;
    public static final int NOTEBOOK = 7;
    public static final int CODE_LOCK = 8;
    public static final int RESULT = 9;

    /** the title's fader is done */
    public static final int EV_TITLE_DONE = 1000;
    /**
     * Event ids that the quit prompt's two buttons send back.
     */
    public static final int EV_QUIT_YES = 1011;
    public static final int EV_QUIT_NO = 1012;
    /** closes a message over the room */
    public static final int EV_RESUME = 1200;
    /**
     * Sent by the save prompt's first button: the room is saved and the menu shown.
     */
    public static final int EV_SAVE_QUIT = 1201;
    /** starts the room again */
    public static final int EV_RESTART = 1202;

    /** the first room: t1, i1 and m1, entry 1 */
    public static final int FIRST_ROOM = 101;
    /** help texts: t2, entry 1 */
    public static final int HELP_TEXTS = 201;

    private final DaVinciMidlet midlet;
    public final GameResources game;
    /** made once the resources are loaded */
    private ResourceCache cache;
    public int state;
    /** a message is shown over the room */
    public boolean overlay;
    public Context context;
    private ProgressPanel progress;
    /**
     * Set once the cache is ready, so the panel is switched to its done state only once per room.
     */
    private boolean loaded;
    private StringTable[] help;
    /**
     * Second of play time last drawn. The starting -1 never equals a real second, so the first
     * frame in play redraws.
     */
    private int shownSecond = -1;
    /** the room waits under the pause message */
    private boolean paused;

    public GameController(DaVinciMidlet midlet) {
        this.midlet = midlet;
        // the host plays MIDI music and WAV sounds
        game = new GameResources("unnamed16", true, true, false, "/", midlet);
        state = SPLASH;
        // The splash images are made in code, each a 120 by 60 block of colour labelled "n / 3".
        ScreenBuilder.showImageScreen(this, getWidth(), getHeight(), game, splash(0xC08040, 1), splash(0x8040C0, 2), splash(0x40A040, 3));
    }

    private Image splash(int color, int n) {
        Image image = Image.createImage(120, 60);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 120, 60);
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append(n).append(" / 3").toString(), 60, 20, Graphics.TOP | Graphics.HCENTER);
        return image;
    }

    private StringTable[] strings() {
        // Menu strings come from the table GameSave keeps under MENU_TEXTS, looked up on each
        // call. string(i) formats entry i.
        return (StringTable[]) GameSave.resourceTable.get(GameSave.MENU_TEXTS);
    }

    private String string(int i) {
        return strings()[i].toString();
    }

    /**
     * A confirm while loading attaches the cache to the room and starts its music. From the
     * notebook or code lock it only returns to play; in other states it just repaints.
     */
    public final void onConfirm() {
        if (LOADING == state) {
            context.attach(cache);
            clearItems();
            state = PLAY;
            roomMusic();
        } else if ((NOTEBOOK == state) || (CODE_LOCK == state)) {
            clearItems();
            state = PLAY;
        }
        repaint();
    }

    protected final void onEvent(int id, Object data) {
        // Every id from 1001 to 1009 plays sound 0 before it is handled.
        if ((1001 <= id) && (1009 >= id)) {
            sound(0);
        }
        // An exception from reading a room, texts or saved bytes is printed and leaves the state
        // as it was; the repaint below still runs.
        try {
            switch (id) {
            case 1110:
                state = TITLE;
                clearItems();
                ScreenBuilder.showTitle(this, getWidth(), getHeight(), EV_TITLE_DONE);
                break;
            case EV_TITLE_DONE:
            case 1010:
            case 1020:
                showMenu();
                break;
            case 1001:
                // saveGame(null) comes before FIRST_ROOM starts, as it does in finish after a
                // completed room.
                game.saveGame(null);
                startRoom(FIRST_ROOM, null);
                break;
            case 1002:
                // With saved bytes, startRoom takes the room number from them, so the 0 passed
                // here is not used.
                startRoom(0, game.loadGame());
                break;
            case 1003:
            case 1004:
                // 1003 and 1004 set music off and on, 1005 and 1006 do the same for sound effects.
                // Each change is saved at once.
                game.musicOn = (1004 == id);
                game.savePrefs();
                if (game.musicOn) {
                    Music.playMusic(0);
                } else {
                    Music.stopMusic();
                }
                break;
            case 1005:
            case 1006:
                game.sfxOn = (1006 == id);
                game.savePrefs();
                sound(0);
                break;
            case 1007:
            case 1021:
                state = OPTIONS;
                clearItems();
                ScreenBuilder.showOptionsMenu(this, getWidth(), getHeight());
                break;
            case 1008:
                state = DIALOG;
                clearItems();
                // Dialog 8 is passed the best time formatted by time(), and "1" or "0" for whether
                // a saved game exists.
                ScreenBuilder.showDialog(this, getWidth(), getHeight(), help(), 8, time(game.bestTime), String.valueOf(game.hasSavedGame() ? 1 : 0));
                break;
            case 1030:
            case 1031:
            case 1032:
            case 1033:
                state = DIALOG;
                clearItems();
                // Ids 1030 to 1033 open dialogs 4 to 7; for example, 1031 opens 4 + 1 = 5.
                ScreenBuilder.showDialog(this, getWidth(), getHeight(), help(), 4 + id - 1030, null, null);
                break;
            case 1009:
                // The prompt is laid over the current items, which stay inactive until it is
                // answered. No removes the prompt with removeItem(9999) and reactivates them.
                setItemsActive(false);
                ScreenBuilder.showMessage(this, getWidth(), getHeight(), string(23), EV_QUIT_YES, string(24), EV_QUIT_NO, string(25));
                break;
            case EV_QUIT_YES:
                midlet.exit();
                break;
            case EV_QUIT_NO:
                removeItem(9999);
                setItemsActive(true);
                break;
            case EV_RESUME:
                removeItem(9999);
                overlay = false;
                // Only a pause message restarts room music when closed, since pause is what
                // stopped it.
                if (paused) {
                    paused = false;
                    roomMusic();
                }
                break;
            case EV_RESTART:
                overlay = false;
                // Restart reloads the current room from its own stream, not from a save.
                startRoom(context.room, null);
                break;
            case EV_SAVE_QUIT:
                // The context writes itself into a byte buffer that the game stores. startRoom
                // expects such bytes to start with a short room number and a long time.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                context.save(new DataOutputStream(bytes));
                game.saveGame(bytes.toByteArray());
                overlay = false;
                showMenu();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        repaint();
    }

    private void roomMusic() {
        // Each Music entity found in the room starts its track, but only while music is on.
        for (int i = 0; i < context.entities.size(); ++i) {
            if ((context.entities.elementAt(i) instanceof Music) && game.musicOn) {
                Music.playMusic(((Music) context.entities.elementAt(i)).track);
            }
        }
    }

    private StringTable[] help() throws Exception {
        // Help texts are loaded on first use and kept for later dialogs.
        if (null == help) {
            help = StringTable.load(game.openTextStream(HELP_TEXTS));
        }
        return help;
    }

    /**
     * Formats milliseconds as minutes and two-digit seconds through string 21's arguments. For
     * example, 125400 ms gives 2 and "05". The same StringTable is reused, so each call overwrites
     * its arguments.
     */
    private String time(int ms) {
        StringTable t = strings()[21];
        int sec = (ms % 60000) / 1000;
        t.setArgument(0, ms / 60000);
        t.setArgument(1, new StringBuffer().append((10 > sec) ? "0" : "").append(sec).toString());
        return t.toString();
    }

    private void sound(int id) {
        game.playSound(id);
    }

    private void showMenu() {
        state = MENU;
        // context is cleared so that resume sees no room is active and plays menu music.
        context = null;
        clearItems();
        if (game.musicOn) {
            Music.playMusic(0);
        }
        ScreenBuilder.showMainMenu(this, getWidth(), getHeight(), game.hasSavedGame(), false, true);
    }

    /**
     * Reads the room (or the saved game when saved is not null) and shows the loading panel while
     * its sprites load.
     */
    public final void startRoom(int room, byte[] saved) throws Exception {
        DataInputStream in;
        long time = 0;
        // Saved bytes start with the room number and the elapsed time. Otherwise the room's own
        // stream is read from its start and time stays 0.
        if (null != saved) {
            in = new DataInputStream(new ByteArrayInputStream(saved));
            room = in.readShort();
            time = in.readLong();
        } else {
            in = game.openRoomStream(room);
        }
        // Texts 1 and 2 of the room's table fill the loading message.
        StringTable[] texts = StringTable.load(game.openTextStream(room));
        context = new Context(room, texts, in, time);
        state = LOADING;
        loaded = false;
        clearItems();
        // The loading panel becomes the only item and, below, the cache's target.
        progress = new ProgressPanel(this, 0, 0, getWidth(), getHeight(), this);
        addItem(0, progress);
        progress.setState(4, strings());
        progress.showMessage(room, texts[1].toString(), texts[2].toString());
        // One cache is made on first use and cleared for each room before the new target is set.
        if (null == cache) {
            cache = new ResourceCache();
        }
        cache.clear(false);
        cache.setTarget(room, progress);
        setItemsActive(true);
    }

    protected final Rect onFrame() throws Exception {
        if (LOADING == state) {
            // Each frame while loading advances the cache by one update. Once it is ready, the
            // panel switches to state 5 a single time, and play only begins on its confirm.
            if (!cache.isReady()) {
                cache.update();
            } else if (!loaded) {
                loaded = true;
                progress.setState(5, strings());
            }
        } else if ((PLAY == state) && !overlay) {
            // The dirty rect from tick only decides whether to redraw; any change repaints the
            // whole screen.
            Rect dirty = context.tick(FRAME_MS);
            if (-1 != context.sound) {
                sound(context.sound);
            }
            // A finished room leaves play at once. Being caught offers a restart. A context
            // message is shown and then cleared so it does not reopen.
            if (context.finished) {
                finish();
                return null;
            } else if (context.caught) {
                message(string(35), EV_RESTART, string(22), -1, null);
            } else if (null != context.message) {
                message(context.message, EV_RESUME, string(22), -1, null);
                context.message = null;
            }
            // At 4999 ms the second is 4, so the clock repaints once a second even when nothing
            // moves.
            int second = (int) (context.time / 1000);
            if ((null != dirty) || (second != shownSecond)) {
                shownSecond = second;
                return new Rect(0, 0, getWidth(), getHeight());
            }
        }
        return null;
    }

    private void message(String text, int yes, String yesText, int no, String noText) {
        overlay = true;
        ScreenBuilder.showMessage(this, getWidth(), getHeight(), text, yes, yesText, no, noText);
    }

    private void finish() {
        int time = (int) context.time;
        // A time counts as best when none is stored yet (0) or it is lower. For example, a best of
        // 90000 and a time of 85000 stores 85000.
        boolean best = (0 == game.bestTime) || (time < game.bestTime);
        if (best) {
            game.bestTime = time;
            game.savePrefs();
        }
        game.saveGame(null);
        sound(Context.SFX_FINISH);
        Music.stopMusic();
        state = RESULT;
        context = null;
        clearItems();
        ScreenBuilder.showTimeScreen(this, getWidth(), getHeight(), time, best);
    }

    protected final void onKey(int code, int action, int kind) {
        // Keys act only in play with no message open, and key releases are ignored.
        if ((PLAY != state) || overlay || (KEY_RELEASED == kind)) {
            return;
        }
        // Directions set the player's requested heading, 0 to 3 clockwise from up, on any kind of
        // key event but release. The other keys act only on the first press.
        if (UP == action) {
            context.player.request = 0;
        } else if (RIGHT == action) {
            context.player.request = 1;
        } else if (DOWN == action) {
            context.player.request = 2;
        } else if (LEFT == action) {
            context.player.request = 3;
        } else if (KEY_PRESSED != kind) {
            return;
        } else if (-6 == code) {
            // The notebook is updated once before it is shown. A failure there is printed and the
            // notebook still opens.
            SelectionPanel notebook = new SelectionPanel(this, 0, 0, getWidth(), getHeight(), this);
            try {
                notebook.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            state = NOTEBOOK;
            addItem(0, notebook);
            setItemsActive(true);
            notebook.setContext(context);
        } else if (-7 == code) {
            message(string(26), EV_SAVE_QUIT, string(24), EV_RESUME, string(25));
        } else if (FIRE == action) {
            Card card = context.player.getCurrentCard();
            // FIRE opens the code lock only on a current card of type 22 whose command is not
            // enabled. The lock is updated in a loop until it is ready, and shown only after that.
            if ((null != card) && (22 == card.type) && !card.command.isEnabled()) {
                try {
                    PasswordPanel lock = new PasswordPanel(this, 0, 0, getWidth(), getHeight(), this, context);
                    while (!lock.isReady()) {
                        lock.update();
                    }
                    state = CODE_LOCK;
                    addItem(0, lock);
                    setItemsActive(true);
                    lock.setCondition(card.command);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        repaint();
    }

    protected final void paintUnder(Graphics g) {
        if ((PLAY == state) && (null != context)) {
            int ts = context.tileSize;
            int w = getWidth();
            int h = getHeight();
            // Centres the player's tile on screen, clamped so the map stops at its edges; top
            // leaves room for the 16 pixel bar. With w 240 and a map 20 tiles of 16 wide (320 px),
            // a player at tile x 19 has px 312. Then 120 - 312 = -192 is raised to 240 - 320 =
            // -80, and min(0, -80) keeps -80.
            int px = context.player.tiles[0].x * ts + (ts >> 1);
            int py = context.player.tiles[0].y * ts + (ts >> 1);
            int left = Math.min(0, Math.max(w - context.width * ts, (w >> 1) - px));
            int top = Math.min(16, Math.max(h - context.height * ts, (h >> 1) - py));
            context.paint(g, left, top);
            // The 16 pixel bar is painted over the map, with the clock at the left and, at the
            // right, the card count plus the current card's level if there is one.
            g.setColor(0);
            g.fillRect(0, 0, w, 16);
            g.setColor(0xFF9F00);
            g.drawString(time((int) context.time), 2, 2, Graphics.TOP | Graphics.LEFT);
            Card card = context.player.getCurrentCard();
            g.drawString(new StringBuffer().append(context.player.cards.size()).append((null != card) ? " / " + card.getLevel() : "").toString(),
                    w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Stops the frame loop and the sound; a room in play gets the pause message. */
    public final void pause() {
        // The pause message is added only in play with no other message open. paused then makes
        // EV_RESUME restart the room music.
        stop();
        Music.stopMusic();
        Sound.stopAll();
        if ((PLAY == state) && !overlay) {
            paused = true;
            message(string(27), EV_RESUME, string(14), -1, null);
        }
    }

    /**
     * The host hiding and showing the screen go through the same pause and resume.
     */
    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    /** Starts the frame loop again with the music the pause stopped; a paused room's comes with its message closed. */
    public final void resume() {
        start();
        // Room music waits while a pause message is open or the room is loading. With no room,
        // menu music resumes only in MENU, OPTIONS or DIALOG, and only if music is on.
        if ((null != context) && !paused && (LOADING != state)) {
            roomMusic();
        } else if ((null == context) && game.musicOn && (MENU <= state) && (DIALOG >= state)) {
            Music.playMusic(0);
        }
    }
}
