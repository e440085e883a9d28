package unnamed;

import javax.microedition.lcdui.Graphics;

import com.valroto.game.BannerScreen;

/**
 * Keeps the dialog painter that screens open with Screen.showMessage.
 */
public final class ScreenManager
{
  private static BannerScreen banner;
  
  public static void show(BannerScreen screen)
  {
    // Must be set before the first showMessage or dialog paint, or those throw
    // NullPointerException.
    banner = screen;
  }
  
  static void showMessage(String text)
  {
    // mode 0: confirm and back buttons in the bottom corners
    banner.showMessage((byte)0, text);
  }
  
  static void paint(Graphics g)
  {
    banner.paint(g);
  }
}
