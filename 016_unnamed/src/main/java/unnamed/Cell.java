package unnamed;

import java.util.Vector;

/**
 * One map cell and the objects linked to it; a blocking link keeps actors out.
 */
public final class Cell {
    public final int x;
    public final int y;
    public final Vector objects = new Vector();
    /**
     * The subset of objects that were attached as blocking.
     */
    private final Vector blockers = new Vector();

    public Cell(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Attaching twice stores the object twice; removeElement drops only the first copy, so detach
     * must be called as often.
     */
    public final void attach(MapObject object, boolean blocking) {
        objects.addElement(object);
        if (blocking) {
            blockers.addElement(object);
        }
    }

    public final void detach(MapObject object, boolean blocking) {
        objects.removeElement(object);
        if (blocking) {
            blockers.removeElement(object);
        }
    }

    /** True if an object other than mover blocks the cell. */
    public final boolean isBlocked(MapObject mover) {
        for (int i = 0; i < blockers.size(); ++i) {
            // The mover's own blocking link never counts, so an object does not block itself.
            if (mover != blockers.elementAt(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mover runs into the cell: each blocking entity handles the event.
     */
    public final Rect touch(Entity mover) throws Exception {
        Rect dirty = null;
        // Works on a copy so the loop still holds if a handler changes blockers.
        Object[] list = new Object[blockers.size()];
        blockers.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            if ((mover != list[i]) && (list[i] instanceof Entity)) {
                Rect r = ((Entity) list[i]).handleEvent(mover);
                if (null == dirty) {
                    dirty = r;
                } else {
                    dirty.unionWith(r);
                }
            }
        }
        // Null when no blocking entity other than the mover handled the event.
        return dirty;
    }
}
