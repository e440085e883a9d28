package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
  protected FullCn()
  {
    setFullScreenMode(true);
  }

  public void KEYPRESSED(int keyCode){}

  public void keyPressed(int keyCode)
  {
    // Subclasses override KEYPRESSED, KEYRELEASED and KEYREPEATED rather than the lowercase
    // methods, so they receive translated codes.
    KEYPRESSED(translateNokiaKeyToSiemensFull(keyCode));
  }

  public void KEYRELEASED(int keyCode){}

  public void keyReleased(int keyCode)
  {
    KEYRELEASED(translateNokiaKeyToSiemensFull(keyCode));
  }

  public void KEYREPEATED(int keyCode){}

  public void keyRepeated(int keyCode)
  {
    KEYREPEATED(translateNokiaKeyToSiemensFull(keyCode));
  }

  // Maps both the navigation keys and the numeric keys 2/4/5/6/8 to game actions
  public int getGameAction(int keyCode)
  {
    switch(keyCode)
    {
      case -1: case KEY_NUM2: return UP;
      // The keypad digits work alongside the navigation keys.
      case -5: case KEY_NUM5: return FIRE;
      case -2: case KEY_NUM8: return DOWN;
      case -4: case KEY_NUM6: return RIGHT;
      case -3: case KEY_NUM4: return LEFT;
    }
    // Unmapped keys yield 0, meaning no game action.
    return 0;
  }

  // Converts Nokia full-screen key codes to the Siemens equivalents
  private int translateNokiaKeyToSiemensFull(int nokiaKey)
  {
    switch(nokiaKey)
    {
      case -1: return -59;
      case -2: return -60;
      case -3: return -61;
      case -4: return -62;
      case -5: return -26;
      case -6: return -1;
      case -7: return -4;
    }
    // Codes not listed pass through unchanged.
    return nokiaKey;
  }
  /**
   * Fixed size, whatever the real screen is.
   */
  public int getWidth ()
  { return 128; }
  public int getHeight()
  { return 116; }
}
