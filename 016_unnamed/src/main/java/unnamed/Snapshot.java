package unnamed;

/**
 * A cell an actor was on; kind 0 for a step, 2 when it was moved there by the map.
 */
public final class Snapshot {
    public final int x;
    public final int y;
    public final int kind;

    /**
     * Not changed after construction: PlayerActor makes a new one for every mark.
     */
    public Snapshot(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
