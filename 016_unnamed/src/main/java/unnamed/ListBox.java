/*
 * Keeps a row list, a selected index (-1 while no enabled MenuItem exists) and a scroll offset,
 * the first row drawn. select and move keep the selection within the rows that fit, found by
 * lastVisible, and every change updates the optional arrow indicator. Keys arrive only after
 * setActive registers the three game actions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of Drawable rows. Up and down move the selection among enabled MenuItems, or
 * scroll when there are none; fire sends the selected MenuItem's event.
 */
public final class ListBox extends InputControl {
    /** gap between rows */
    public int spacing;
    private final Vector rows;
    private ArrowIndicator indicator;
    private int selected;
    private int offset;
    private boolean active;

    public ListBox(Container parent, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(parent, x, y, w, h, hAlign, vAlign);
        rows = new Vector();
        selected = -1;
    }

    public final void add(Drawable row) {
        rows.addElement(row);
        // The first enabled MenuItem added becomes the selection.
        if ((-1 == selected) && isSelectable(rows.size() - 1)) {
            select(rows.size() - 1);
        }
        updateArrows();
        repaint();
    }

    public final void add(Widget arrows) {
        // The widget must be an ArrowIndicator; it is synced right away.
        indicator = (ArrowIndicator) arrows;
        updateArrows();
    }

    public final void reset() {
        rows.removeAllElements();
        selected = -1;
        offset = 0;
        updateArrows();
        repaint();
    }

    public final void select(int index) {
        if ((0 <= selected) && (selected < rows.size())) {
            ((Drawable) rows.elementAt(selected)).setFocused(false);
        }
        selected = index;
        ((Drawable) rows.elementAt(selected)).setFocused(true);
        // Scrolls up to a selection above the view, or down row by row until the selection is the
        // last row that fits.
        if (selected < offset) {
            offset = selected;
        }
        // Height 40, rows 16 high, spacing 4: two rows fit, so selecting row 3 from offset 0 ends
        // at offset 2.
        while ((offset < selected) && (lastVisible() < selected)) {
            ++offset;
        }
        updateArrows();
        repaint();
    }

    private boolean isSelectable(int index) {
        Object row = rows.elementAt(index);
        return (row instanceof MenuItem) && ((MenuItem) row).enabled;
    }

    /** Index of the last row that fits completely from offset on. */
    private int lastVisible() {
        int used = 0;
        int i = offset;
        for (; i < rows.size(); ++i) {
            used += ((Drawable) rows.elementAt(i)).getRowHeight();
            // Spacing follows each row, and the row that overflows height is excluded.
            if (used > height) {
                break;
            }
            used += spacing;
        }
        return i - 1;
    }

    private void updateArrows() {
        if (null != indicator) {
            // Passes the last visible row when nothing is selected, otherwise the selected row.
            if (-1 == selected) {
                indicator.updateArrows(offset, lastVisible(), rows.size());
            } else {
                indicator.updateArrows(offset, selected, rows.size());
            }
        }
    }

    private void move(int step) {
        if (-1 == selected) {
            // With no selection, scrolls one row while rows remain above (up) or below the view
            // (down).
            if ((0 > step) ? (0 < offset) : (lastVisible() < rows.size() - 1)) {
                offset += step;
                updateArrows();
                repaint();
            }
            return;
        }
        // Skips disabled or non-MenuItem rows; if none lies in that direction, the selection
        // stays.
        for (int i = selected + step; (0 <= i) && (i < rows.size()); i += step) {
            if (isSelectable(i)) {
                select(i);
                return;
            }
        }
    }

    public final void setActive(boolean value) {
        // Only a real change touches the screen, so repeated calls add or drop no registrations.
        if (active != value) {
            active = value;
            for (int i = 0; i < KEYS.length; ++i) {
                if (active) {
                    screen.register(KEYS[i], this);
                } else {
                    screen.unregister(KEYS[i], this);
                }
            }
        }
    }

    private static final int[] KEYS = {Canvas.UP, Canvas.DOWN, Canvas.FIRE};

    public final void handleKey(int code, int kind) throws Exception {
        // Releases are ignored; repeats move like presses, but fire acts only on a fresh press.
        if (GameScreen.KEY_RELEASED == kind) {
            return;
        }
        if (Canvas.UP == code) {
            move(-1);
        } else if (Canvas.DOWN == code) {
            move(1);
        } else if ((Canvas.FIRE == code) && (GameScreen.KEY_PRESSED == kind) && (-1 != selected)) {
            // fire may advance a toggle's label, so the row is repainted.
            parent.onEvent(((MenuItem) rows.elementAt(selected)).fire(), this);
            repaint();
        }
    }

    public final void update() throws Exception {
    }

    public final void paint(Graphics g) {
        if (visible) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // The clip is narrowed to the list and restored afterwards, so a partly fitting last
            // row is cut off.
            g.clipRect(x, y, width, height);
            int top = y;
            for (int i = offset; (i < rows.size()) && (top < y + height); ++i) {
                Drawable row = (Drawable) rows.elementAt(i);
                row.paint(g, x, top, width, align(width, row.getContentWidth(), hAlign, true));
                top += row.getRowHeight() + spacing;
            }
            g.setClip(cx, cy, cw, ch);
        }
    }
}
