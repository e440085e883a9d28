/*
 * Runs the game's screen and loop, and holds the static services the game code calls: strings,
 * resources, sound, vibration, record stores and text drawing. The constructor reads strings.txt,
 * makes an off-screen image, loads the settings and the first GameScreen, then starts a thread
 * that calls tick every 50 ms. The key callbacks share the canvas lock with tick and only set
 * bits. tick folds the presses since the last step into keysHit, runs game.update, then clears
 * them. requestRepaint renders into the off-screen image, and paint copies that image, both under
 * the image's lock.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.telrivia.fullscreen.FullCn;

/**
 * The game's canvas: screen, 50 ms loop, key bits, strings, resources, sound and record stores.
 * Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 '3', 64 '1', 128 '9', 256 '7', 512 '0',
 * 1024 left soft key, 2048 right soft key.
 */
public class MainCanvas extends FullCn implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static Font font;
    /**
     * Index 0 gates playSound and index 1 gates vibrate; all four start on.
     */
    public static boolean[] settings = { true, true, true, true };
    public static String[] optionNames;
    private static String[] strings;
    private static String pack = "";
    private static Random rnd = new Random();
    /**
     * One player per sound id, so ids run from 0 to 15; playing an id again closes its earlier
     * player first.
     */
    private static Player[] players = new Player[16];
    private static MIDlet midlet;

    public int canvasWidth;
    public int canvasHeight;
    public Object currentScreen;
    public GameScreen game;
    private Image buffer;
    private boolean running = true;
    /**
     * keysHeld keeps a bit from press to release, keysNew collects presses between ticks, keysHit
     * is what one update sees, and heldTicks counts ticks since the last press while any key is
     * held.
     */
    private int keysHeld;
    private int keysHit;
    private int keysNew;
    private int heldTicks;

    public MainCanvas(MIDlet owner) throws Exception {
        midlet = owner;
        canvasWidth = screenWidth = getWidth();
        canvasHeight = screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // strings.txt holds one string per line, in index order
        String text = new String(readBytes("strings.txt"), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // Only text followed by '\n' becomes an entry, so a last line without a newline is left
        // out; trim also drops the '\r' of CRLF lines.
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, i).trim());
            start = i + 1;
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
        // strings.txt must hold at least 22 lines, since entries 18 to 21 name the four options.
        optionNames = new String[] { strings[18], strings[19], strings[20], strings[21] };
        buffer = Image.createImage(canvasWidth, canvasHeight);
        // Set before loadSettings and the first GameScreen, so GameScreen code run from them can
        // reach this canvas.
        GameScreen.display = this;
        GameScreen.loadSettings();
        game = new GameScreen((byte)0);
        // Started last, because the loop calls tick, which needs game.
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            // Keeps steps about 50 ms apart: a 20 ms tick sleeps 30 ms, and one of 60 ms sleeps 1
            // ms, never less.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One 50 ms step: keys pressed since the last step, the game update and a repaint. */
    public synchronized void tick() {
        // Presses arrive on the event thread in keysNew, so a key pressed and already released
        // before this tick still counts once; OR-ing keeps bits that pressKey put in keysHit.
        keysHit |= keysNew;
        keysNew = 0;
        try {
            game.update();
        } catch (Exception e) {
            e.printStackTrace();
            requestRepaint();
        }
        // Cleared after update, so each press is seen by exactly one update.
        keysHit = 0;
        // heldTicks grows only while a key is down, and each keyPressed sets it back to 0, so a
        // new press restarts the repeat delay of every held key.
        if (keysHeld != 0) {
            heldTicks++;
        }
    }

    protected void paint(Graphics g) {
        // Locks the image, so paint never copies a frame that requestRepaint is halfway through
        // drawing.
        synchronized (buffer) {
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Draws the game into the off-screen image and asks for it to be shown. */
    public void requestRepaint() {
        synchronized (buffer) {
            Graphics g = buffer.getGraphics();
            g.setFont(font);
            game.paint(g);
        }
        repaint();
    }

    protected void showNotify() {
        currentScreen = game;
        game.markRedraw();
    }

    protected void hideNotify() {
        currentScreen = null;
        game.onHide();
    }

    /**
     * Maps key codes to the bit layout above: digits 2, 8, 4, 6 and 5 double the four directions
     * and fire, and any other key gives 0, which changes no bit.
     */
    private static int keyBit(int keyCode) {
        switch (keyCode) {
        case -1: case '2': return 1;
        case -2: case '8': return 2;
        case -3: case '4': return 4;
        case -4: case '6': return 8;
        case -5: case '5': return 16;
        case '3': return 32;
        case '1': return 64;
        case '9': return 128;
        case '7': return 256;
        case '0': return 512;
        case -6: return 1024;
        case -7: return 2048;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysNew |= bit;
        keysHeld |= bit;
        heldTicks = 0;
        // Every digit also goes to the game's cheat input as 0 to 9, since KEY_NUM0 is the code of
        // '0'. This happens inside keyPressed, with no tick needed.
        if (keyCode >= '0' && keyCode <= '9') {
            game.handleCheatKey(keyCode - KEY_NUM0);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    /** Pressed since the last tick, or held past the repeat delay. */
    public boolean isKeyDown(int bits) {
        return isKeyHit(bits) || isKeyRepeated(bits);
    }

    public boolean isKeyHit(int bits) {
        return (keysHit & bits) != 0;
    }

    public boolean isKeyRepeated(int bits) {
        // Repeat starts once six ticks have passed since the last press, 300 ms at 50 ms a step.
        return (keysHeld & bits) != 0 && heldTicks >= 6;
    }

    public synchronized void clearKey(int bits) {
        keysHit &= ~bits;
        keysHeld &= ~bits;
    }

    public void clearKeys() {
        // -1 has every bit set, so all hit and held keys are cleared; presses made since the last
        // tick stay in keysNew.
        clearKey(-1);
    }

    public synchronized void pressKey(int bits) {
        // Called between ticks, the bits reach the next update; called from inside update, they
        // are cleared when it ends.
        keysHit |= bits;
    }

    public void drawShade(Graphics g, int x, int y, int w, int h, int argb) {
        // Fills a w×h block with one ARGB value; drawRGB with processAlpha true blends it by its
        // alpha over what is already drawn.
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    public byte[] loadRecord(String name) throws Exception {
        // With false, a missing store throws instead of being created; only record 1 is read.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // In a new store the first added record gets id 1, so later saves overwrite that same
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public void show(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    public void exit() {
        running = false;
        stopSounds();
        midlet.notifyDestroyed();
    }

    public static String getString(int index) {
        return strings[index];
    }

    /** Form texts use '|' for a line break. */
    public static String formatText(String text) {
        return text.replace('|', '\n');
    }

    /** Files of an open pack are read from the folder of that name. */
    public static void openPack(String name) {
        // The first character of the name is dropped: openPack("xabc") makes later files read from
        // "abc/".
        pack = name.substring(1) + "/";
    }

    public static void closePack() {
        pack = "";
    }

    public static InputStream openStream(String name) throws Exception {
        // Paths start at the jar root; with a pack open, name is looked up inside the pack's
        // folder.
        InputStream in = MainCanvas.class.getResourceAsStream("/" + pack + name);
        if (in == null) {
            throw new Exception("missing " + pack + name);
        }
        return in;
    }

    public static byte[] readBytes(String name) throws Exception {
        InputStream in = openStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        // Reads in 1 KB chunks until read reports no more bytes.
        for (int n = in.read(b); n > 0; n = in.read(b)) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static int random() {
        return rnd.nextInt();
    }

    /** Music ids 0, 4, 14 and 15 are MIDI, the effects WAV; loops 0 plays without end. */
    public static void playSound(int id, int loops) {
        if (!settings[0]) {
            return;
        }
        // Any failure, such as a missing file or an id of 16 or more, is dropped and nothing
        // plays.
        try {
            stopSound(id);
            // Ids 0, 4, 14 and 15 load s<id>.mid and all others s<id>.wav; id 7, for example,
            // plays s7.wav.
            boolean music = id == 0 || id == 4 || id == 14 || id == 15;
            Player p = Manager.createPlayer(openStream("s" + id + (music ? ".mid" : ".wav")), music ? "audio/midi" : "audio/x-wav");
            p.realize();
            // MMAPI takes -1 as looping without end, so a loops value of 0 is mapped to it.
            p.setLoopCount(loops == 0 ? -1 : loops);
            p.start();
            players[id] = p;
        } catch (Exception e) {
        }
    }

    public static void stopSound(int id) {
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
    }

    public static void setLoadProgress(int percent) {
    }

    /** Setting 1 turns vibration on. */
    public static void vibrate(int ms) {
        if (settings[1]) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    public static String[] wrapText(String text, int width, Font f) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Splits on single spaces and fills lines greedily: for "aa bb cc" where only "aa bb"
        // fits, the result is "aa bb" and "cc". A word wider than width still gets a line of its
        // own, and empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && f.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static Font fontOf(int f) {
        // 0 is the small plain font made in the constructor; any other value gives a bold medium
        // system font.
        return f == 0 ? font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static void drawText(Graphics g, String s, int x, int y, int f) {
        drawTextAligned(g, s, x, y, (byte)f, Graphics.LEFT);
    }

    /** The game's own text is drawn in black whatever colour was set. */
    public static void drawTextAligned(Graphics g, String s, int x, int y, byte f, int anchor) {
        g.setColor(0);
        g.setFont(fontOf(f));
        // TOP is always added, so callers pass only the horizontal part of the anchor.
        g.drawString(s, x, y, anchor | Graphics.TOP);
    }

    public static int fontHeight(byte f) {
        return fontOf(f).getHeight();
    }

    public static int stringWidth(byte f, String s) {
        return fontOf(f).stringWidth(s);
    }

    /** Battle positions in units.bin are given in pixels. */
    public static int toPixelX(int x) {
        return x;
    }

    public static int toPixelY(int y) {
        return y;
    }
}
