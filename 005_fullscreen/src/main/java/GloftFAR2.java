/*
 * Lifecycle entry point: it builds and initializes the engine once, then passes start, pause and
 * destroy on to the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFAR2
extends MIDlet {
    static GameEngine engine;
    public static GloftFAR2 instance;

    public GloftFAR2() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after each pause, so only the first call creates the engine, and
        // every call resumes it.
        if (engine == null) {
            engine = new GameEngine(this, Display.getDisplay(this));
            engine.initialize();
        }
        engine.resume();
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameCanvas.destroyGame();
        }
    }

    static {
        engine = null;
    }
}
