import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 */
public final class XM extends MIDlet {

    private static XM instance;

    /**
     * Main screen of this demo.
     */
    public static GameScreen mainScreen;

    /**
     * Create demo
     */
    public XM() {
        instance = this;
    }

    /**
     * Get this demo
     */
    public static final XM getInstance() {
        return instance;
    }

    /**
     * Destroy the game
     */
    public final void exit() {
        if (mainScreen != null) {
            // Static cleanup on the screen class runs only when a main screen was created, so
            // exiting before startApp skips it.
            GameScreen.pauseThread();
        }
        // Cleared so a later startApp would build a fresh screen instead of reusing the destroyed
        // one.
        mainScreen = null;
        this.notifyDestroyed();
    }

    /**
     * The startApp() method is called to allow an application to start.
     */
    public final void startApp() {
        // create main screen, if we have not accessed it yet
        if (mainScreen == null) {
            // startApp runs again after every resume; the null check keeps the screen and
            // setCurrent to one creation (setCurrent of the current screen hides it again).
            mainScreen = new GameScreen();
            Display.getDisplay(this).setCurrent(mainScreen);
        }
        // Also the resume after pauseApp: sets active again; a running loop gets no second thread.
        GameScreen.startThread();
    }

    /** 
     * The pauseApp() method is called to notify the application to pause.
     */
    public final void pauseApp() {
        // Called on every pause, including one before any screen exists, since there is no null
        // check here.
        GameScreen.resumeThread();
    }

    /**
     * The destroyApp() method is called to inform the MIDlet to cleanup and reset any static variables.
     *
     * @param unconditional  Indicates whether the MIDlet must be destroyed regardless of the state of resources held.
     */
    public final void destroyApp(final boolean unconditional) {
        // Both a platform destroy and a user exit go through exit, so cleanup and notifyDestroyed
        // share one path.
        exit();
    }
    
}
