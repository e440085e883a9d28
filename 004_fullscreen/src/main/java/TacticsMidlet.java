/*
 * Creates one MainCanvas on the first startApp and shows it; later startApp calls reuse that
 * canvas, and a failed construction prints the error and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one MainCanvas, made current.
 */
public class TacticsMidlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            try {
                canvas = new MainCanvas(this);
            } catch (Exception e) {
                e.printStackTrace();
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
