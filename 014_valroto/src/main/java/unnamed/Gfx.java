package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image cache, drawing helpers, digit strips, random numbers and key masks.
 * Key mask bits: 0-9 digits, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 left soft, 16 right soft.
 */
public final class Gfx
{
  public static Image background;
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static Hashtable cache = new Hashtable();
  private static Random rnd = new Random();
  
  public static Image loadImage(String path)
  {
    Image img = (Image)cache.get(path);
    // A failed load caches a 1x1 blank image. Later calls neither retry nor get null.
    if (img == null)
    {
      try
      {
        img = Image.createImage(path);
      }
      catch (Exception e)
      {
        System.out.println("image " + path + ": " + e);
        img = Image.createImage(1, 1);
      }
      cache.put(path, img);
    }
    return img;
  }
  
  public static void clearCache()
  {
    // Cached images are released; the next loadImage reads them again.
    cache.clear();
  }
  
  public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
  {
    g.drawImage(img, x, y, anchor);
  }
  
  public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
  {
    // an empty region (e.g. a bar at 0 %) draws nothing
    if ((w > 0) && (h > 0)) {
      g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }
  }
  
  public static void drawFullImage(Graphics g, String path)
  {
    drawImage(g, loadImage(path), 0, 0, 0);
  }
  
  public static void clear(Graphics g, int rgb)
  {
    g.setColor(rgb);
    g.fillRect(0, 0, Config.getInstance().getWidth(), Config.getInstance().getHeight());
  }
  
  /**
   * Draws value with the digit strip: glyphs 0-9 side by side; with signed set the strip holds an
   * eleventh glyph, the sign drawn before a negative value.
   */
  public static void drawNumber(Graphics g, Image strip, boolean signed, int value, int x, int y, int anchor)
  {
    // The value must be above Integer.MIN_VALUE, because Math.abs leaves that one negative.
    String s = String.valueOf(Math.abs(value));
    // Example: -42 with signed set gives {10, 4, 2}. Without signed, -42 draws as 42.
    int[] digits = new int[s.length() + ((signed && value < 0) ? 1 : 0)];
    int i = 0;
    if (digits.length > s.length()) {
      digits[i++] = 10;
    }
    for (int j = 0; j < s.length(); j++) {
      digits[i++] = s.charAt(j) - '0';
    }
    drawDigits(g, strip, signed, digits, x, y, anchor);
  }
  
  /**
   * Draws glyphs by index (0-9, and 10 for the extra glyph of a strip with 11), anchored as one
   * block.
   */
  public static void drawDigits(Graphics g, Image strip, boolean extraGlyph, int[] digits, int x, int y, int anchor)
  {
    // Example: a 110-pixel strip with the extra glyph has 10-pixel glyphs.
    int w = strip.getWidth() / (extraGlyph ? 11 : 10);
    int h = strip.getHeight();
    if ((anchor & Graphics.HCENTER) != 0) {
      // Example: 3 glyphs of 10 pixels centred on x start at x - 15.
      x -= digits.length * w / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= digits.length * w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= h / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= h;
    }
    for (int i = 0; i < digits.length; i++) {
      drawRegion(g, strip, digits[i] * w, 0, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  // both bounds inclusive
  public static int randomInt(int lo, int hi)
  {
    // hi must be at least lo, or nextInt throws. randomInt(1, 6) gives 1 to 6.
    return lo + rnd.nextInt(hi - lo + 1);
  }
  
  public static boolean keyMatches(int keys, int mask)
  {
    // Matches if any bit of mask is set, so a mask of several keys accepts any one of them.
    return (keys & mask) != 0;
  }
}
