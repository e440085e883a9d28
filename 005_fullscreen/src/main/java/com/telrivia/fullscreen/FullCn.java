package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
* Full-screen canvas that reports a fixed 320x240 size.
*/
public abstract class FullCn extends Canvas
{
  /**
   * Always reports 320x240, whatever the real display size is.
   */
  public int getWidth()
  {
    return 320;
  }

  public int getHeight()
  {
    return 240;
  }

  protected FullCn()
  {
    // Full-screen mode is set during construction, so the canvas never shows the title and
    // soft-key areas.
    setFullScreenMode(true);
  }
}
