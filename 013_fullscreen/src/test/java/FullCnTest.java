/*
 * Checks that a FullCn shown on a 50 by 50 display reports that size and has Displayable's private
 * fullScreenMode flag set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.telrivia.fullscreen.FullCn;
import testkit.Host;

public class FullCnTest
{
  static class Probe extends FullCn
  {
    protected void paint(Graphics g) {}
  }

  @Test
  public void fixedSizeInFullScreenMode() throws Exception
  {
    Host.start("example.FullCnExample", 50, 50, true);
    Probe p = new Probe();
    Host.show(p);
    assertEquals(50, p.getWidth());
    assertEquals(50, p.getHeight());
    // Reflection with setAccessible reads the private field on the probe instance.
    Field full = Displayable.class.getDeclaredField("fullScreenMode");
    full.setAccessible(true);
    assertTrue(full.getBoolean(p));
  }
}
