/*
 * Holds parallel arrays of labels and event IDs with one chosen slot; fire cycles the chosen slot
 * for toggles and returns its event. paint lays the labels out in a row, one space apart, each
 * styled by styleOf, and getContentWidth sums the same widths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu row of one label, or of several labels of which one is chosen (a toggle). Follows the row
 * contract of TextLine: getRowHeight is the row height, getContentWidth the text width and the fifth
 * paint argument the left inset.
 */
public final class MenuItem implements Drawable {
    private final String[] labels;
    private final int[] events;
    private int chosen;
    private final TextStyle normal;
    private final TextStyle highlighted;
    private final TextStyle dimmed;
    private final int colorIndex;
    private final int padding;
    private final int highlightColor;
    private final boolean fillHighlight;
    private boolean focused;
    public boolean enabled;

    /**
     * labelCount fixes the slot count; enabled starts true and chosen at slot 0.
     */
    public MenuItem(int labelCount, TextStyle normal, TextStyle highlighted, TextStyle dimmed,
            int colorIndex, int padding, int highlightColor, boolean fillHighlight) {
        labels = new String[labelCount];
        events = new int[labelCount];
        this.normal = normal;
        this.highlighted = highlighted;
        this.dimmed = dimmed;
        this.colorIndex = colorIndex;
        this.padding = padding;
        this.highlightColor = highlightColor;
        this.fillHighlight = fillHighlight;
        enabled = true;
    }

    public final void setLabel(int slot, String text, int eventId, boolean selected) {
        labels[slot] = text;
        events[slot] = eventId;
        // If several slots are marked selected, the last call wins.
        if (selected) {
            chosen = slot;
        }
    }

    /**
     * The event to send: a toggle moves on to its next label first and sends that label's event.
     */
    public final int fire() {
        // With three labels and chosen 2, fire moves to 0 and returns events[0]; a single label
        // returns its event unchanged.
        if (1 < labels.length) {
            chosen = (chosen + 1) % labels.length;
        }
        return events[chosen];
    }

    private TextStyle styleOf(int slot) {
        // Unchosen labels, and every label of a disabled item, use the dimmed style; the chosen
        // one is highlighted while focused.
        if (!enabled || (slot != chosen)) {
            return dimmed;
        }
        return focused ? highlighted : normal;
    }

    public final void setFocused(boolean value) {
        focused = value;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final void paint(Graphics g, int x, int y, int width, int inset) {
        if (focused && fillHighlight) {
            g.setColor(highlightColor);
            g.fillRect(x, y, width, getRowHeight());
        }
        int tx = x + inset;
        for (int i = 0; i < labels.length; ++i) {
            TextStyle style = styleOf(i);
            // Each label is centered vertically: normal height 10, highlighted 12 and padding 2
            // give a row of 16 and place a normal label 3 pixels down.
            style.drawText(g, tx, y + ((getRowHeight() - style.getHeight()) >> 1), labels[i], colorIndex);
            tx += style.getTextWidth(labels[i], colorIndex) + normal.getTextWidth(" ", colorIndex);
        }
    }

    public final int getWidth() {
        return Integer.MIN_VALUE;
    }

    public final int getContentWidth() {
        int w = 0;
        for (int i = 0; i < labels.length; ++i) {
            w += styleOf(i).getTextWidth(labels[i], colorIndex);
        }
        // One normal-style space between labels, matching the advance in paint.
        return w + normal.getTextWidth(" ", colorIndex) * (labels.length - 1);
    }

    public final int getRowHeight() {
        return Math.max(normal.getHeight(), highlighted.getHeight()) + (padding << 1);
    }
}
