package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.valroto.game.Hud;

/**
 * A state-driven screen run by GameCanvas: it gets the key masks, pointer taps, ticks and paints,
 * and keeps the pause flag, the open dialog and its touch areas.
 */
public abstract class Screen
{
  protected Config config = Config.getInstance();
  protected byte state;
  protected int width = this.config.getWidth();
  protected int height = this.config.getHeight();
  protected TextBox textBox;
  private boolean paused;
  private boolean busy;
  private Task task;
  private Vector layers = new Vector();
  
  public boolean isPaused()
  {
    return this.paused;
  }
  
  public void setPaused(boolean paused)
  {
    this.paused = paused;
    // Touch areas are rebuilt on every call, even when the flag does not change.
    setupTouchAreas();
  }
  
  // true while a dialog is open
  public void setBusy(boolean busy)
  {
    this.busy = busy;
  }
  
  boolean isBusy()
  {
    return this.busy;
  }
  
  public void addTouchArea(int mask, int x, int y, int w, int h)
  {
    // Areas go to the shared canvas, so MainCanvas.instance must exist first.
    MainCanvas.instance.addTouchArea(mask, x, y, w, h);
  }
  
  public void addLayer(Object layer)
  {
    this.layers.addElement(layer);
  }
  
  // byte -1 leaves that corner empty
  public void drawSoftKeys(Graphics g, byte left, byte right)
  {
    Image bt = Gfx.loadImage("/bt.png");
    // The button centre sits half a button height above the bottom edge.
    int y = this.height - bt.getHeight() / 2;
    if (left != -1) {
      Hud.drawButton(g, left, bt.getWidth() / 2, y);
    }
    if (right != -1) {
      Hud.drawButton(g, right, this.width - bt.getWidth() / 2, y);
    }
  }
  
  public void paintContinueFrame(Graphics g)
  {
    Gfx.drawImage(g, Gfx.loadImage("/commbg.png"), 0, 0, 0);
  }
  
  /**
   * Opens the confirm dialog: the left soft key runs the task, the right soft key closes it.
   */
  public void showMessage(Task task, String tag, String text)
  {
    this.task = task;
    ScreenManager.showMessage(text);
    // While busy, GameCanvas gives the screen no keys except the soft keys, which go to the
    // dialog.
    this.busy = true;
  }
  
  void runTask()
  {
    // Confirming leaves the dialog open; the task must call setBusy(false) if it should close.
    this.task.run();
  }
  
  public abstract void setState(byte state);
  
  public abstract void setupTouchAreas();
  
  public abstract void handleKey(int keys);
  
  public abstract boolean handleKeyRepeat(int keys);
  
  public abstract boolean handlePointer(int keys, int index);
  
  public abstract void paint(Graphics g);
  
  public abstract void update();
  
  public abstract void setSoundEnabled(boolean on);
}
