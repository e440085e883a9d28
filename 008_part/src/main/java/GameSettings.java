/**
 * Defaults to false, so priority 3 sounds are skipped until it is set.
 */
public final class GameSettings
{
    // When off, SoundManager skips the sounds of priority 3
    public static boolean fullSoundMode;
}
