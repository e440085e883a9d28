/*
 * Registers seven generated sounds with SoundManager under fixed ids and shows its flags and
 * channel states on a canvas. Key presses on the UI thread flip SoundManager's and GameSettings'
 * static flags or ask for sounds, while the thread started in startApp calls startPending and
 * repaints every 50 ms. destroyApp ends that loop by clearing running and stops all sounds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Example of SoundManager: loads made-up WAV and MIDI sounds (and one type the
 * host cannot play) and starts the pending ones from a loop every 50 ms. Keys
 * 1-7 ask for a sound, looping until stopped; '*', '#' and '0' toggle the
 * sound, long-sound and full-sound flags; LEFT/RIGHT stop channel 0/1 and
 * FIRE stops all.
 */
public class SoundExample extends MIDlet implements Runnable
{
    /**
     * SOUNDS and NAMES run in parallel: key '1' + n asks for SOUNDS[n], so '3' asks for id 4,
     * labelled midi p2.
     */
    static final int SOUNDS[] = { 1, 3, 4, 13, 15, 25, 9 };
    static final String NAMES[] = { "wav pre p5", "wav p0", "midi p2", "midi p0", "wav p3", "midi p100", "tone p0" };
    /**
     * Id of the last sound asked for, or -1 before any digit key.
     */
    int last = -1;
    boolean running = true;

    static byte[] wav(int period)
    {
        byte b[] = new byte[44 + 1600];
        String h = "RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0\1\0\100\37\0\0\100\37\0\0\1\0\10\0data";
        for(int i = 0; i < b.length; i++)
            b[i] = i < h.length() ? (byte)h.charAt(i) : (byte)((i / period & 1) * 64 + 96);
        b[4] = (byte)(b.length - 8);
        b[5] = (byte)(b.length - 8 >> 8);
        b[40] = (byte)(b.length - 44);
        b[41] = (byte)(b.length - 44 >> 8);
        return b;
    }

    static byte[] midi(int note)
    {
        byte b[] = "MThd\0\0\0\6\0\0\0\1\0\140MTrk\0\0\0\14\0\220\0\144\140\200\0\100\0\377\57\0".getBytes();
        // The note is written into bytes 25 and 29, so the three MIDI sounds differ only in those
        // two bytes.
        b[25] = b[29] = (byte)note;
        return b;
    }

    final Canvas screen = new Canvas() {
        protected void keyPressed(int key)
        {
            int action = getGameAction(key);
            // The digit test comes before the game-action tests, so a digit key that also maps to
            // an action still asks for a sound.
            if(key >= '1' && key <= '7')
                SoundManager.play(last = SOUNDS[key - '1'], -1);
            else if(key == '*')
                SoundManager.soundEnabled = !SoundManager.soundEnabled;
            else if(key == '#')
                SoundManager.longSoundsEnabled = !SoundManager.longSoundsEnabled;
            else if(key == '0')
                GameSettings.fullSoundMode = !GameSettings.fullSoundMode;
            else if(action == LEFT || action == RIGHT)
                SoundManager.stopChannel(action == LEFT ? 0 : 1);
            else if(action == FIRE)
                SoundManager.stopAll();
            repaint();
        }

        protected void paint(Graphics g)
        {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(f);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            String lines[] = {
                "* sound " + SoundManager.soundEnabled + " # long " + SoundManager.longSoundsEnabled,
                "0 full " + GameSettings.fullSoundMode,
                "last " + last + (last < 0 ? "" : " active " + SoundManager.isSoundActive(last)),
                "ch0 " + SoundManager.isChannelReady(0) + " " + SoundManager.channelSound[0]
                    + ", ch1 " + SoundManager.isChannelReady(1) + " " + SoundManager.channelSound[1],
                "</> stop ch0/1, fire all"
            };
            for(int i = 0; i < lines.length + SOUNDS.length; i++)
                g.drawString(i < lines.length ? lines[i] : i - lines.length + 1 + ": " + SOUNDS[i - lines.length] + " " + NAMES[i - lines.length],
                    2, i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    };

    public void run()
    {
        while(running)
        {
            SoundManager.startPending();
            screen.repaint();
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException ignored) { }
        }
    }

    protected void startApp()
    {
        SoundManager.initChannels(26);
        SoundManager.loadSound(wav(8), 1, 1, true);
        SoundManager.loadSound(wav(4), 3, 1, false);
        SoundManager.loadSound(midi(60), 4, 2, false);
        SoundManager.loadSound(midi(72), 13, 2, false);
        SoundManager.loadSound(wav(16), 15, 1, false);
        SoundManager.loadSound(midi(48), 25, 2, false);
        SoundManager.loadSound(new byte[] { -2, 1, -3, 60, 8 }, 9, 0, false);
        Display.getDisplay(this).setCurrent(screen);
        new Thread(this).start();
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional)
    {
        // Clearing running lets run leave its loop after its current sleep.
        running = false;
        SoundManager.stopAll();
    }
}
