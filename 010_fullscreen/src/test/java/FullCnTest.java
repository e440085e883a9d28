/*
 * Tests that a FullCn subclass shown at 128 by 116 reports that size, gets translated codes in its
 * press, release and repeat hooks, and gives game actions for raw and digit codes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.telrivia.fullscreen.FullCn;
import testkit.Host;

public class FullCnTest
{
  static class Probe extends FullCn
  {
    String last = "";
    /**
     * Each hook overwrites last with p, r or t followed by the code it received.
     */
    public void KEYPRESSED(int c) { last = "p" + c; }
    public void KEYRELEASED(int c) { last = "r" + c; }
    public void KEYREPEATED(int c) { last = "t" + c; }
    protected void paint(Graphics g) {}
  }

  @Test
  public void keysArriveTranslatedAndDigitsGiveActions()
  {
    Host.start("example.FullCnExample", 128, 116, true);
    Probe p = new Probe();
    Host.show(p);
    assertEquals(128, p.getWidth());
    assertEquals(116, p.getHeight());
    Host.press(-1);
    assertEquals("p-59", p.last);
    Host.release(-6);
    assertEquals("r-1", p.last);
    Host.display().keyRepeated('7');
    Host.sync();
    // The char '7' is code 55 and is expected to pass through unchanged.
    assertEquals("t55", p.last);
    assertEquals(Canvas.UP, p.getGameAction(-1));
    assertEquals(Canvas.FIRE, p.getGameAction('5'));
    assertEquals(0, p.getGameAction(-59));
  }
}
