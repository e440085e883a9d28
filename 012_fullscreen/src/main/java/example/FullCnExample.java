package example;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.telrivia.fullscreen.FullCn;

/**
 * Example of the FullCn library: shows the fixed size it reports, the
 * translated code of the last key pressed, released or repeated, and the
 * game action getGameAction gives for that code.
 */
public class FullCnExample extends MIDlet
{
  /**
   * Key codes arrive through the upper-case KEYPRESSED, KEYRELEASED and KEYREPEATED methods,
   * already translated by FullCn.
   */
  static class Screen extends FullCn
  {
    String kind = "-";
    int code;

    public void KEYPRESSED(int keyCode) { show("press", keyCode); }
    public void KEYRELEASED(int keyCode) { show("release", keyCode); }
    public void KEYREPEATED(int keyCode) { show("repeat", keyCode); }

    /**
     * Both fields are set before repaint, so the next paint shows this event.
     */
    void show(String what, int keyCode)
    {
      kind = what;
      code = keyCode;
      repaint();
    }

    protected void paint(Graphics g)
    {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0x000000);
      // drawRect covers width + 1 by height + 1 pixels, so subtracting one keeps the right and
      // bottom edges on screen.
      g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
      g.drawString(getWidth() + "x" + getHeight(), 2, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(kind + " " + code, 2, 20, Graphics.TOP | Graphics.LEFT);
      g.drawString("action " + getGameAction(code), 2, 38, Graphics.TOP | Graphics.LEFT);
    }
  }

  protected void startApp()
  {
    Display.getDisplay(this).setCurrent(new Screen());
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}
}
