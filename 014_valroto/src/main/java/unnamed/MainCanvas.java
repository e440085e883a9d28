package unnamed;

import java.util.Vector;

/**
 * The game's full-screen canvas with its touch areas, each a rectangle that stands for a key mask.
 */
public abstract class MainCanvas
  extends javax.microedition.lcdui.Canvas
{
  public static MainCanvas instance;
  private Vector touchAreas = new Vector();
  
  public void clearTouchAreas()
  {
    this.touchAreas.removeAllElements();
  }
  
  void addTouchArea(int mask, int x, int y, int w, int h)
  {
    // Each area is kept as {mask, x, y, w, h}.
    this.touchAreas.addElement(new int[] { mask, x, y, w, h });
  }
  
  // index of the first area added that holds (x, y), or -1
  int findTouchArea(int x, int y)
  {
    for (int i = 0; i < this.touchAreas.size(); i++)
    {
      int[] a = (int[])this.touchAreas.elementAt(i);
      // Left and top edges are inside, right and bottom edges outside.
      if ((x >= a[1]) && (x < a[1] + a[3]) && (y >= a[2]) && (y < a[2] + a[4])) {
        return i;
      }
    }
    return -1;
  }
  
  int touchMask(int index)
  {
    // The index must come from findTouchArea on the same list, with no clear in between.
    return ((int[])this.touchAreas.elementAt(index))[0];
  }
  
  public int getCanvasWidth()
  {
    return getWidth();
  }
  
  public int getCanvasHeight()
  {
    return getHeight();
  }
}
