package unnamed;

/**
 * Told when a panel is confirmed or closed; panels also lock on it.
 */
public interface Callback {
    /**
     * The only method, and it takes no argument telling a confirm from a close.
     */
    void onConfirm();
}
