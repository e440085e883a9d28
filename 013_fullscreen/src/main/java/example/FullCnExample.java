package example;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.telrivia.fullscreen.FullCn;

/**
 * Example of the FullCn library: a full-screen canvas framed by a one-pixel
 * border at the fixed size it reports.
 */
public class FullCnExample extends MIDlet {
    /**
     * Draws only a frame and the size label, so a run shows the exact size FullCn reports.
     */
    static class Screen extends FullCn {
        protected void paint(Graphics g) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            // drawRect covers width + 1 by height + 1 pixels, so subtracting one keeps the frame
            // on screen.
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.drawString(getWidth() + "x" + getHeight(), 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Screen());
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}
}
