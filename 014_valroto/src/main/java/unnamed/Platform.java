package unnamed;

/**
 * Handset family switch; this host needs no handset-specific behaviour, so every mode acts alike.
 */
public final class Platform
{
  /**
   * Any mode value is accepted and ignored.
   */
  public static void setMode(int mode) {}
}
