package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * a text item; paints a single line of text
 *
 */
public final class TextLine implements Drawable
{
    /** text to display */
    public String text = null;

    /** font used to render the text */
    private TextStyle font;

    /** color index for text rendering */
    private int colorIndex;

    /** extra space added to the font height */
    private int padding;

    //--------------------------------------------------------------------------

    public TextLine( TextStyle font, int color, int padding )
    {
        this.font = font;
        colorIndex = color;

        this.padding = padding;
    }

    /**
     * Focus is ignored and isFocused always returns false, so a TextLine never shows as selected.
     */
    public final void setFocused( boolean value )
    {
        // stub
    }

    public final void paint( Graphics g, int x, int y, int width, int inset )
    {
        int offset;
        // Centers the font's line height inside the item height given by getRowHeight.
        offset = (getRowHeight() >> 1) - (font.getHeight() >> 1);

        // The inset is the x offset of the text.
        font.drawText( g, x + inset, y + offset, text, colorIndex );
    }

    public final boolean isFocused()
    {
        return false;
    }

    /**
     * getContentWidth gives the text width, getRowHeight the line height (font height plus padding).
     */
    public final int getWidth()
    {
        return Integer.MIN_VALUE;
    }

    public final int getContentWidth()
    {
        return font.getTextWidth( text, colorIndex );
    }

    public final int getRowHeight()
    {
        // Unlike MenuItem, padding is added once. Font 12 and padding 4 give 16, and paint puts
        // the text 2 below the top.
        return (font.getHeight() + padding);
    }

    //--------------------------------------------------------------------------

}
