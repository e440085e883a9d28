package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The displayed canvas: runs the current Screen's ticks in its own thread, paints it with the
 * dialog on top, and turns device keys and taps into key masks.
 */
public class GameCanvas
  extends MainCanvas
  implements Runnable
{
  private static final int FRAME_MS = 60;
  private static Screen screen;
  private boolean paused;
  
  public GameCanvas(MIDlet midlet)
  {
    instance = this;
    Engine.midlet = midlet;
    setFullScreenMode(true);
  }
  
  public static void setScreen(Screen s)
  {
    screen = s;
  }
  
  public void start()
  {
    new Thread(this).start();
  }
  
  public void run()
  {
    for (;;)
    {
      long t = System.currentTimeMillis();
      if (!this.paused)
      {
        synchronized (this)
        {
          screen.update();
        }
        repaint();
        serviceRepaints();
      }
      long wait = FRAME_MS - (System.currentTimeMillis() - t);
      try
      {
        Thread.sleep(wait > 10 ? wait : 10);
      }
      catch (InterruptedException e) {}
    }
  }
  
  /**
   * Host pause: the ticks and the music stop until the canvas is shown again.
   */
  public void setPaused(boolean paused)
  {
    this.paused = paused;
    if (paused) {
      screen.setSoundEnabled(false);
    }
  }
  
  protected void showNotify()
  {
    if (this.paused)
    {
      this.paused = false;
      screen.setSoundEnabled(true);
    }
  }
  
  protected void paint(Graphics g)
  {
    screen.paint(g);
    if (screen.isBusy()) {
      ScreenManager.paint(g);
    }
  }
  
  static int toMask(int code)
  {
    if ((code >= KEY_NUM0) && (code <= KEY_NUM9)) {
      return 1 << code - KEY_NUM0;
    }
    switch (code)
    {
    case -1: 
      return 1024;
    case -2: 
      return 2048;
    case -3: 
      return 4096;
    case -4: 
      return 8192;
    case -5: 
      return 16384;
    case -6: 
      return 32768;
    case -7: 
      return 65536;
    }
    return 0;
  }
  
  private synchronized void press(int mask)
  {
    if (screen.isBusy())
    {
      // an open dialog takes only the soft keys: left confirms, right closes it
      if (mask == 32768) {
        screen.runTask();
      } else if (mask == 65536) {
        screen.setBusy(false);
      }
      return;
    }
    screen.handleKey(mask);
  }
  
  protected void keyPressed(int code)
  {
    press(toMask(code));
  }
  
  protected synchronized void keyRepeated(int code)
  {
    if (!screen.isBusy()) {
      screen.handleKeyRepeat(toMask(code));
    }
  }
  
  protected void pointerPressed(int x, int y)
  {
    int i = findTouchArea(x, y);
    if ((Config.getInstance().isTouchEnabled()) && (i >= 0) && (screen.handlePointer(touchMask(i), i))) {
      press(touchMask(i));
    }
  }
}
