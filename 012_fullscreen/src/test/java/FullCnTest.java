/*
 * Checks the fixed 176 by 205 size and how raw codes reach the press, release and repeat hooks of
 * a FullCn subclass.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.telrivia.fullscreen.FullCn;
import testkit.Host;

public class FullCnTest
{
  static class Probe extends FullCn
  {
    String last = "";
    public void KEYPRESSED(int c) { last = "p" + c; }
    public void KEYRELEASED(int c) { last = "r" + c; }
    public void KEYREPEATED(int c) { last = "t" + c; }
    protected void paint(Graphics g) {}
  }

  @Test
  public void keysArriveTranslated()
  {
    Host.start("example.FullCnExample", 176, 205, true);
    Probe p = new Probe();
    Host.show(p);
    assertEquals(176, p.getWidth());
    assertEquals(205, p.getHeight());
    Host.press(-20);
    assertEquals("p-5", p.last);
    Host.release(21);
    assertEquals("r-6", p.last);
    // The char '3' is code 51, yet the repeat hook is expected to get 48, the code of '0'.
    Host.display().keyRepeated('3');
    Host.sync();
    assertEquals("t48", p.last);
    // A press of -3 is expected to arrive unchanged.
    Host.press(-3);
    assertEquals("p-3", p.last);
  }
}
