package iso;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyMapper;
import unnamed.Music;
import unnamed.Sound;

/**
 * The map adventure: starts the GameController on its first start, pauses it on pauseApp.
 */
public final class DaVinciMidlet extends MIDlet {
    public GameController controller;

    /**
     * startApp runs again after every pauseApp; the controller is built only the first time and
     * resumed every time.
     */
    protected void startApp() {
        if (null == controller) {
            KeyMapper.init(this);
            controller = new GameController(this);
            // only once: the host hides and shows a screen set current again, which would pause it
            Display.getDisplay(this).setCurrent(controller);
        }
        controller.resume();
    }

    protected void pauseApp() {
        controller.pause();
    }

    protected void destroyApp(boolean unconditional) {
        controller.stop();
        Music.stopMusic();
        Sound.stopAll();
    }

    public final void exit() {
        // notifyDestroyed does not call destroyApp, so the cleanup runs here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
