/*
 * Pairs a proportional MIDP font of a given size and style with a fixed color, used to measure and
 * draw single lines. equals and hashCode both use the font and the color, so styles with equal
 * fonts and colors match.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextStyle {
    private final Font font;
    private final int color;

    public TextStyle(int sizeIndex, int styleIndex, int colorIndex) {
        // Font.getFont takes face, style and size, so the size and style arguments swap places
        // here.
        font = Font.getFont(Font.FACE_PROPORTIONAL, styleIndex, sizeIndex);
        color = colorIndex;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    /**
     * Measures a single line only; colorIndex is not used. Null text is 0 wide.
     */
    public final int getTextWidth(String text, int colorIndex) {
        return (null != text) ? font.stringWidth(text) : 0;
    }

    public final void drawText(
            Graphics g, int contentX, int contentY, String text, int colorIndex) {
        if (null != text) {
            // Draws in the style's own color, anchored at the top-left; colorIndex has no effect.
            g.setColor(color);
            g.setFont(font);
            g.drawString(text, contentX, contentY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if ((null == that) || (getClass() != that.getClass())) {
            return false;
        }

        TextStyle other = (TextStyle) that;
        if (color != other.color) {
            return false;
        }

        return (null != font) ? font.equals(other.font) : (null == other.font);
    }

    public final int hashCode() {
        int hash = (null != font) ? font.hashCode() : 0;

        // 29 times the font hash plus the color, using the same fields that equals compares.
        hash = (29 * hash) + color;
        return hash;
    }
}
