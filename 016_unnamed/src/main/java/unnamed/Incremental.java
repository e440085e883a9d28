package unnamed;

/**
 * a panel which builds its contents step by step
 *
 */
public interface Incremental
{
    /**
     * True once update() has finished building the panel.
     */
    public boolean isReady();
    /**
     * Called repeatedly; each call does one step of the build.
     */
    public void update() throws Exception;
}
