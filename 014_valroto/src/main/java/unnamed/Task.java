package unnamed;

/**
 * Action run when the player confirms a dialog.
 */
public interface Task
{
  /**
   * Runs on the thread that delivered the key or tap, with the canvas lock held.
   */
  void run();
}
