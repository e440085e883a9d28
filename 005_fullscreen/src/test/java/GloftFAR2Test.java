/*
 * Tests start the MIDlet once in a 320x240 host and check its lifecycle, the fade, the shaded
 * line, the dimmed footer, the layout constants and the level cells. Each test first calls
 * pause(), so the frame loop no longer updates the fade and the test drives ScreenTransition and
 * reads painted pixels itself. All tests share the engine's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Host;

public class GloftFAR2Test
{
  static final int BG = 0x203050;

  @BeforeClass
  public static void start()
  {
    Host.start("GloftFAR2", 320, 240, true);
  }

  static int pixel(int x, int y)
  {
    // Reads one pixel from the row-major array returned by Host.paint, with a stride of 320, and
    // masks off alpha so only RGB is compared.
    return Host.paint(320, 240)[y * 320 + x] & 0xFFFFFF;
  }

  // Stops the loop's own updates so the test drives the ticks; the loop writes frameTicks at the
  // top of each pass, so a new value means the frame in flight when pausing is over.
  static void pause()
  {
    GloftFAR2.instance.pauseApp();
    GameCanvas.frameTicks = -1;
    // Polls at most 400 times at 5 ms, about two seconds, and returns without failing if the value
    // never changes.
    for (int i = 0; i < 400 && GameCanvas.frameTicks == -1; i++) {
      Host.sleep(5);
    }
  }

  @Test
  public void startsShowsTheEngineAndResumesAfterPause()
  {
    assertSame(GloftFAR2.engine, Host.current());
    assertTrue(GameCanvas.running);
    pause();
    assertTrue(GameCanvas.paused);
    GloftFAR2.instance.startApp();
    assertFalse(GameCanvas.paused);
    assertSame(GloftFAR2.engine, Host.current());
    Host.sleep(100);
    assertTrue(GameCanvas.frameTicks > 0);
  }

  @Test
  public void pauseHoldsTheFadeAndExitEndsTheLoop()
  {
    pause();
    ScreenTransition.start();
    Host.sleep(300);
    assertTrue(ScreenTransition.running);
    // The paused loop skips ScreenTransition.update, so 300 ms later the fade is still at stage 0.
    assertEquals(0, ScreenTransition.stageIndex);
    ScreenTransition.running = false;
    GloftFAR2.instance.destroyApp(true);
    assertFalse(GameCanvas.running);
    Host.sleep(100);
    // The loop has ended, so resetting frameTicks and finding it unchanged 100 ms later shows that
    // no pass ran.
    GameCanvas.frameTicks = -1;
    Host.sleep(100);
    assertEquals(-1, GameCanvas.frameTicks);
    // Restarts the loop thread, because later tests rely on the same static engine being live.
    GloftFAR2.engine.initialize();
  }

  @Test
  public void fadeRunsFourStepsOfFiftyTicksOverTheWholeScreen()
  {
    pause();
    // Key code -5 is pressed here, and the next assert shows that it started the fade.
    Host.key(-5);
    assertTrue(ScreenTransition.running);
    assertEquals(0xFFFFFF, pixel(5, 5));
    assertEquals(0xFFFFFF, pixel(315, 235));
    // At 49 ticks the fade stays on stage 0. At 50 ticks each update moves it one stage, and the
    // fade ends after the fourth.
    GameCanvas.frameTicks = 49;
    ScreenTransition.update();
    assertEquals(0, ScreenTransition.stageIndex);
    GameCanvas.frameTicks = 50;
    for (int step = 1; step <= 4; step++) {
      assertTrue(ScreenTransition.running);
      ScreenTransition.update();
      assertEquals(step, ScreenTransition.stageIndex);
    }
    assertFalse(ScreenTransition.running);
    assertEquals(BG, pixel(5, 5));
  }

  @Test
  public void shadedLineRampsAlphaBetweenItsEnds()
  {
    pause();
    Image img = Image.createImage(20, 20);
    ScreenTransition.drawShadedLine(img.getGraphics(), 0, 0, 10, 0, 0x00FF00, 0, 255);
    assertEquals(0x00FF00, RowBuffer.pixels[0] & 0xFFFFFF);
    assertEquals(229, RowBuffer.pixels[0] >>> 24);
    assertEquals(0, RowBuffer.pixels[1] >>> 24);
    // Reversed ends swap the ramp: the last drawn row is near the faint end.
    ScreenTransition.drawShadedLine(img.getGraphics(), 4, 10, 0, 0, 0x00FF00, 0, 255);
    // Only the sum of the two alphas is checked, with a tolerance of 1.
    assertEquals(26, (RowBuffer.pixels[0] >>> 24) + (RowBuffer.pixels[1] >>> 24), 1);
  }

  @Test
  public void dimOverlayDarkensTheFooter()
  {
    pause();
    assertEquals(2400, ScreenTransition.dimBuffer.length);
    assertEquals(0xCC000000, ScreenTransition.dimBuffer[0]);
    assertEquals(BG, pixel(2, Layout.footerY - 1));
    // The footer's blue must fall below half of the background's 0x50, so below 40.
    assertTrue((pixel(2, Layout.footerY) & 0xFF) < (BG & 0xFF) / 2);
  }

  @Test
  public void layoutConstantsFromScreenSizeAndFixedPoint()
  {
    pause();
    assertEquals(320, ScreenSize.screenWidth);
    assertEquals(240, ScreenSize.screenHeight);
    assertEquals(Layout.unitSize / 2, Layout.iconX);
    assertEquals(100 << 16, Layout.iconY);
    assertEquals(19, Panel.panelX);
    assertEquals(98, LayoutMetrics.gapHeight);
    assertEquals(0xFFFFFF, pixel(Panel.panelX, 100));
    // The panel outline is white at panelX, while the column to its left is background.
    assertEquals(BG, pixel(Panel.panelX - 1, 100));
  }

  @Test
  public void levelCellsReadLevelTableAndTileSizes()
  {
    pause();
    // Row 5 is the first cell of the second row, because cells run five to a row.
    int x = Offsets.leftOffset + 2, y = Layout.upperMenuY + Layout.rowHeight - TileSizes.boxSize - TileSizes.boxPadding;
    assertEquals(LevelTable.levelConfig[5][0] * 0x202020 + 0x202020, pixel(x, y + 1));
    // Five more pixels of padding move the box up five pixels, so a pixel near its old bottom edge
    // shows background.
    TileSizes.boxPadding += 5;
    try {
      assertEquals(BG, pixel(x, y + TileSizes.boxSize - 2));
    } finally {
      // The padding is restored even if the test fails, since other tests read the same static
      // value.
      TileSizes.boxPadding -= 5;
    }
  }
}
