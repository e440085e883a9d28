/*
 * Puts a GameScreen on the display when the MIDlet is constructed; the start and pause callbacks
 * do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public GameMidlet() {
        Display.getDisplay(this).setCurrent(new GameScreen(this));
    }

    protected final void startApp() {
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }

    final void exitApp() {
        // destroyApp ignores this flag and always calls notifyDestroyed, so the MIDlet ends.
        this.destroyApp(true);
    }
    
}
