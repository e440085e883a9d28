/*
 * Draws one string with a TextStyle, aligned within the widget's bounds; the setters remeasure
 * contentWidth and contentHeight and call relayout() only when the value actually changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * a single-line text label
 *
 */
public class TextWidget extends Widget
{
    private String value;

    private TextStyle font;
    private int colorIndex;


    public TextWidget( Container holder, int x, int y, int width, int height, int align, int slots )
    {
        super( holder, x, y, width, height, align, slots );
    }

    public void paint( Graphics g )
    {
        // Nothing is drawn while hidden or until both a font and text are set.
        if (visible && (null != font) && (null != value)) {
            int cx, cy;
            // Offsets come from Widget.align using the measured content size and the widget's
            // alignment.
            cx = Widget.align( width, contentWidth, hAlign, true );
            cy = Widget.align( height, contentHeight, vAlign, false );

            font.drawText( g, x + cx, y + cy, value, colorIndex );
        }
    }

    //--------------------------------------------------------------------------

    public final void setText( String value )
    {
        if ( (null == this.value) || (! this.value.equals( value )) ) {
            this.value = value;
            // Before a font is set the width is 0; setFont() measures it later.
            contentWidth = (null != font) ? font.getTextWidth( value, colorIndex ) : 0;

            relayout();
        }
    }

    public final void setColorIndex( int value )
    {
        if (colorIndex != value) {
            colorIndex = value;
            contentWidth = (null != font) ? font.getTextWidth( this.value, colorIndex ) : 0;

            relayout();
        }
    }

    public final void setFont( TextStyle fnt )
    {
        // A different font updates both width and height, since the height comes only from the
        // font.
        if ( (null == font) || (! font.equals( fnt )) ) {
            font = fnt;
            contentWidth = font.getTextWidth( value, colorIndex );
            contentHeight = font.getHeight();

            relayout();
        }
    }

    //--------------------------------------------------------------------------
}
