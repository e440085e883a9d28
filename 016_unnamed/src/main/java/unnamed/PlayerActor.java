package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player (type 0): walks where it is told and carries the cards it picked up; the last card
 * picked up is the current one.
 */
public final class PlayerActor extends StatusObject {
    public final Vector cards = new Vector();
    /** direction asked for by the keys, used on the next step */
    public int request = 4;
    private Snapshot last;
    private int valueIndex;

    /**
     * After the actor fields: byte count, then count cards as GameResources.readObject reads them.
     */
    public PlayerActor(int type, DataInputStream in, Context context) throws Exception {
        super(type, in, context);
        // The loader must be in resourceTable under GameSave.GAME before a player is read.
        GameResources loader = (GameResources) GameSave.resourceTable.get(GameSave.GAME);
        // Signed byte count; zero or a negative count reads no cards.
        for (int i = in.readByte(); 0 < i; --i) {
            cards.addElement(loader.readObject(in, context));
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        // Written as one byte and read back signed, so up to 127 cards round-trip.
        out.writeByte(cards.size());
        for (int i = 0; i < cards.size(); ++i) {
            ((Card) cards.elementAt(i)).save(out);
        }
    }

    public final int getCapacity() {
        return cards.size();
    }

    public final void chooseDirection() {
        // The request is used once; 4 is put back so the next step does not repeat it unless a key
        // asks again.
        direction = request;
        request = 4;
    }

    public final Rect step(int dir) {
        Rect dirty = super.step(dir);
        // Only a step that moved, with a non-null dirty area, records a snapshot of kind 0.
        if (null != dirty) {
            mark(0);
        }
        return dirty;
    }

    /** Records the cell it is on now as its latest snapshot. */
    public final void mark(int kind) {
        last = new Snapshot(tiles[0].x, tiles[0].y, kind);
    }

    public final Snapshot latestSnapshot() {
        return last;
    }

    /**
     * Its facing and its direction, in turn.
     */
    public final int nextValue() {
        // Even calls give facing, odd calls direction: calls 0, 1, 2 give facing, direction,
        // facing.
        return (0 == (valueIndex++ & 1)) ? facing : direction;
    }

    public final void addCard(Card card) {
        // No duplicates, so a card already held keeps its place and does not become the current
        // one.
        if (!cards.contains(card)) {
            cards.addElement(card);
        }
    }

    public final void remove(Card card) {
        cards.removeElement(card);
    }

    /** True if it holds a usable card of that kind. */
    public final boolean hasCard(int kind) {
        for (int i = 0; i < cards.size(); ++i) {
            Card card = (Card) cards.elementAt(i);
            if ((kind == card.kind) && card.isActive()) {
                return true;
            }
        }
        return false;
    }

    public final Card getCurrentCard() {
        // The last added card, so adding a new card makes it current.
        return cards.isEmpty() ? null : (Card) cards.lastElement();
    }
}
