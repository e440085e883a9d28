package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Leaves the game: destroys the MIDlet the canvas was built for.
 */
public final class Engine
{
  static MIDlet midlet;
  
  public static void execute()
  {
    // midlet is set by the GameCanvas constructor; calling this earlier throws
    // NullPointerException.
    midlet.notifyDestroyed();
  }
}
