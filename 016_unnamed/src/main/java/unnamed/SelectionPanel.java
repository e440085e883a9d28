/*
 * Shows the text of one of the player's cards at a time and lets the user step between them.
 * update() builds the layout in one call, and isReady() is then true; setContext() supplies the
 * context whose player cards are listed, and refreshList() clamps the index, builds a wrapper from
 * the chosen card's text and sets which step labels are active. tick() adds one wrapped line per
 * frame. Deactivation forgets the context, so setContext() must follow each reopening.
 */
package unnamed;

import java.util.Vector;

/**
 * card selection/viewer panel for notebook
 *
 */
public final class SelectionPanel extends Component implements Incremental
{
    private ListBox bar;

    private TextStyle font;

    /**
     * Index into context.player.cards; refreshList() keeps it in range, and it becomes -1 when the
     * player has no cards.
     */
    private int selectedIndex;

    private Context context;

    /**
     * Pending card text; tick() takes one line from it per frame, null once used up or when
     * another card is chosen.
     */
    private TextWrapper wrapper;

    private Callback callback;

    /** action label */
    private TextLabel prevLabel;
    private TextLabel nextLabel;


    public SelectionPanel( GameScreen screen, int x, int y, int width, int height, Callback handler )
    {
        super( screen, x, y, width, height );

        callback = handler;

        selectedIndex = 0;
        context = null;

        // Set directly, so construction triggers no repaint.
        active = false;
    }

    //--------------------------------------------------------------------------

    public final Rect tick() throws Exception
    {
        Rect result = super.tick();

        if (active) {
            if (null != wrapper) {
                // check to show next paragraph
                String item;

                // Each line is wrapped to the list width; a null line ends the text and drops the
                // wrapper.
                item = wrapper.nextLine( font, 0, bar.width );
                if (null != item) {
                    TextLine it;
                    it = new TextLine( font, 0, 3 );
                    it.text = item;
                    bar.add( it );

                    // The whole panel is marked dirty whenever a line is added.
                    if (null == result) {
                        result = new Rect( originX, originY, width, height );
                    } else {
                        result.expandTo( originX, originY, width, height );
                    }
                } else {
                    wrapper = null;
                }
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------

    public final void onEvent( int id, Object param )
    {
        switch (id) {
        case 1104:
            // Stops the old card's text before the list is rebuilt for the new index. Without a
            // context the index still moves, and the next refreshList() clamps it.
            wrapper = null;
            ++selectedIndex;
            refreshList();
            break;

        case 1103:
            wrapper = null;
            --selectedIndex;
            refreshList();
            break;

        case 1100:
            if (null != callback) {
                callback.onConfirm();
            }
            wrapper = null;
            break;
        }
    }

    //--------------------------------------------------------------------------

    public final void setActive( boolean value )
    {
        super.setActive( value );

        // Hiding the built panel clears the list, returns to the first card and forgets the
        // context.
        if ( (! active) && (null != bar) ) {
            bar.reset();
            selectedIndex = 0;
            context = null;
        } else if ((0 == selectedIndex) && (null != prevLabel)) {
            prevLabel.setActive( false );
        }
    }

    //--------------------------------------------------------------------------

    public final void update() throws Exception
    {
        if (null == bar) {
            StringTable[] texts;
            Widget w;

            font = (TextStyle) GameSave.resourceTable.get( GameSave.TEXT_FONT );
            TextStyle labelFont = (TextStyle) GameSave.resourceTable.get( GameSave.LABEL_FONT );
            texts = (StringTable[]) GameSave.resourceTable.get( GameSave.MENU_TEXTS );

            // The footer is one label line plus 3 pixels; the frame and list end above it.
            int footerHeight = labelFont.getHeight() + 3;

            GameSave game = (GameSave) GameSave.resourceTable.get( GameSave.GAME );
            game.addFrame( this, originX, originY, width, height - footerHeight );

            //----------------------------------------

            w = new ColorBox( this, originX, originY + (height - footerHeight), width, footerHeight, 1, 32 );
            ((ColorBox) w).setColor( 0 );
            add( w );

            //----------------------------------------

            bar = new ListBox( this, originX + 6, originY + ScreenBuilder.borderWidth, width - 12, height - (footerHeight + ScreenBuilder.borderHeight), 4, 16 );
            bar.spacing = 6;
            add( bar );

            // The arrow indicator sits inside the footer, 1 pixel from its top and bottom, and is
            // added to the list as well as to the panel.
            Widget w2 = new ArrowIndicator( this, originX, w.y + 1, width, w.height - 2, 1, 2 );
            ((ArrowIndicator) w2).color = 0xFF9F00;
            bar.add( w2 );
            add( w2 );

            //----------------------------------------

            int offset = labelFont.getTextWidth( texts[1].toString(), 0 );

            // Right-aligned label that steps back through event 1103.
            prevLabel = new TextLabel( this, width - (offset + 6), originY + (height - footerHeight), offset, footerHeight, 4, 2 );
            prevLabel.setFont( labelFont );
            prevLabel.setText( texts[1].toString() );
            prevLabel.key = 1103;
            prevLabel.addKey( -7 );
            prevLabel.addKey( -8 );
            add( prevLabel );

            offset = labelFont.getTextWidth( texts[22].toString(), 0 );
            nextLabel = new TextLabel( this, 6, originY + (height - footerHeight), offset, footerHeight, 8, 2 );
            nextLabel.setFont( labelFont );
            nextLabel.setText( texts[22].toString() );
            nextLabel.key = 1104;
            nextLabel.addKey( -6 );
            add( nextLabel );

            //----------------------------------------

            // add 'cancel'
            ActionButton label = new ActionButton( this, originX, originY, 0, 0, 0, 0 );
            // Zero-sized, invisible button that only maps its keys to the close event 1100.
            label.key = 1100;
            label.addKey( 8 );
            label.addKey( 53 );
            label.addKey( 57 );
            add( label );

            //----------------------------------------

            setActive( false );
        }
    }

    //--------------------------------------------------------------------------

    public final boolean isReady()
    {
        if (null != bar) {
            return true;
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------------

    public final void setContext( Context data )
    {
        context = data;

        refreshList();
    }

    private final void refreshList()
    {
        // Does nothing until setContext() has given a context.
        if (null != context) {
            Vector cards = context.player.cards;

            bar.reset();

            // Clamps into range: with 3 cards an index of 3 becomes 2 and -1 becomes 0; with no
            // cards it becomes -1 and nothing is shown.
            if (0 > selectedIndex) {
                selectedIndex = 0;
            } else if (cards.size() <= selectedIndex) {
                selectedIndex = cards.size() - 1;
            }

            if ((0 <= selectedIndex) && (selectedIndex < cards.size())) {
                Card card = (Card) cards.elementAt( selectedIndex );

                // The list was cleared above; tick() refills it from this wrapper.
                String item = card.command.buildText( context );
                wrapper = new TextWrapper( item );

                if (active) {
                    repaint( originX, originY, width, height );
                }
            }

            // With no cards the index is -1, so the back label stays active while the forward
            // label is switched off, since size - 1 equals -1.
            if (0 == selectedIndex) {
                prevLabel.setActive( false );
            } else {
                prevLabel.setActive( true );
            }

            // Forward is off on the last card, for example index 2 of 3.
            if (cards.size() - 1 == selectedIndex) {
                nextLabel.setActive( false );
            } else {
                nextLabel.setActive( true );
            }
        }
    }
}
