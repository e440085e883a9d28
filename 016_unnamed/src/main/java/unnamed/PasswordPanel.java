package unnamed;

/**
 * input panel for step condition unlocking
 *
 */
public final class PasswordPanel extends Component implements Selectable
{
    /**
     * Static icons shared by every instance, loaded one per update() call and freed in release().
     */
    static public Sprite iconA;
    static public Sprite iconB;
    static public Sprite iconC;
    static public Sprite iconD;

    /** dialog body */
    private ListBox body;

    private ConditionalText lockData;

    /** digit font style */
    private TextStyle digitFont;

    /** label font style */
    private TextStyle labelFont;    

    private Callback callback;
    private Context context;

    /** cancel action label */
    private TextLabel resetLabel;

    /** confirm action label */
    private TextLabel checkLabel;

    /** prev-digit action button */
    private ActionButton prevButton;

    /** next-digit action button */
    private ActionButton nextButton;

    /** input slots for digits */
    private CharSelector[] digitSlots;

    /** currently selected slot index */
    private int selectedSlot;

    /** result label for the code check */
    private ResultLabel labels;

    private TextWrapper hintWrapper;

    //--------------------------------------------------------------------------

    public PasswordPanel( GameScreen screen, int x, int y, int width, int height, Callback handler, Context data )
    {
        super( screen, x, y, width, height );

        callback = handler;
        context = data;

        body = null;
        lockData = null;
        selectedSlot = -1;
    }

    /**
     * Frees the shared static icons as well, so any other instance must load them again.
     */
    public final void release()
    {
        super.release();

        if (null != iconA) {
            iconA.release();
            iconA = null;
        }
        if (null != iconB) {
            iconB.release();
            iconB = null;
        }
        if (null != iconC) {
            iconC.release();
            iconC = null;
        }
        if (null != iconD) {
            iconD.release();
            iconD = null;
        }
    }

    //--------------------------------------------------------------------------

    public final Rect tick() throws Exception
    {
        // Adds at most one wrapped hint line per tick, so a long text appears over several frames.
        Rect result = super.tick();

        if (active) {
            if (hintWrapper != null) {
                String item;

                item = hintWrapper.nextLine( digitFont, 0, body.width );
                if (item != null) {
                    TextLine it = new TextLine( digitFont, 0, 3 );
                    it.text = item;
                    body.add( it );

                    if (null == result) {
                        result = new Rect( originX, originY, width, height );
                    } else {
                        result.expandTo( originX, originY, width, height );
                    }
                } else {
                    // No lines are left; wrapping is finished.
                    hintWrapper = null;
                }
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------

    public final void onEvent( int id, Object param )
    {
        switch (id) {
        // Cancel: drops the condition and any unfinished hint text before returning control.
        case 1100:
            if (null != callback) {
                lockData = null;
                hintWrapper = null;
                callback.onConfirm();
            }
            break;

        // Locks navigation and clears the slot selection before checking, so the shown result
        // cannot be edited afterwards.
        case 1103:
            if (null != callback) {
                // user input password
                checkLabel.setActive( false );
                prevButton.setActive( false );
                nextButton.setActive( false );
                selectSlot( -1 );

                checkCode();
            }
            break;

        case 1104:
            {
                // Moves left and wraps from the first slot to the last.
                int slot = selectedSlot - 1;
                if (0 > slot) {
                    slot = digitSlots.length - 1;
                }
                selectSlot( slot );
                repaint( originX, originY, width, height );

                break;
            }

        case 1105:
            {
                // Moves right and wraps from the last slot back to slot 0.
                int slot = selectedSlot + 1;
                if (digitSlots.length <= slot) {
                    slot = 0;
                }
                selectSlot( slot );
                repaint( originX, originY, width, height );

                break;
            }
        }
    }

    //--------------------------------------------------------------------------

    public final void update() throws Exception
    {
        GameSave game = (GameSave) GameSave.resourceTable.get( GameSave.GAME );

        // icons are loaded one per call; the layout is built once all are present
        if (null == iconA) {
            iconA = game.openSprite( 10 );

            if (active) {
                repaint( originX, originY, width, height );
            }

        } else if (null == iconB) {
            iconB = game.openSprite( 11 );

            if (active) {
                repaint( originX, originY, width, height );
            }

        } else if (null == iconC) {
            iconC = game.openSprite( 12 );

            if (active) {
                repaint( originX, originY, width, height );
            }

        } else if (null == iconD) {
            iconD = game.openSprite( 13 );

            if (active) {
                repaint( originX, originY, width, height );
            }

        } else {
            // Runs once all four icons are loaded; builds the whole layout in one step, and
            // isReady() reports true from then on.
            StringTable[] sf = (StringTable[]) GameSave.resourceTable.get( GameSave.MENU_TEXTS );
            digitFont = (TextStyle) GameSave.resourceTable.get( GameSave.TEXT_FONT );
            labelFont = (TextStyle) GameSave.resourceTable.get( GameSave.LABEL_FONT );

            Widget w, w2;

            // Footer bar height: the label font height plus 3 pixels.
            int h2 = labelFont.getHeight() + 3;

            //----------------------------------------

            game.addFrame( this, originX, originY, width, height - h2 );

            int w3 = iconA.getHeight();

            // The text body fills the space left above the digit row (icon height w3) and the
            // footer.
            body = new ListBox( this, originX + 6, originY + ScreenBuilder.borderWidth, width - 12, height - (h2 + w3 + ScreenBuilder.borderHeight), 4, 16 );
            body.spacing = 6;
            add( body );

            //----------------------------------------

            w = new ColorBox( this, originX, originY + (height - h2), width, h2, 1, 32 );
            ((ColorBox) w).setColor( 0 );
            add( w );

            w2 = new ArrowIndicator( this, originX, w.y + 1, width, w.height - 2, 1, 2 );
            ((ArrowIndicator) w2).color = 0xFF9F00;
            body.add( w2 );
            add( w2 );

            //----------------------------------------

            digitSlots = new CharSelector[5];
            int offset = iconA.getWidth();
            // Centers five slots of icon width; for a width of 240 and icons 20 wide, x = originX
            // + 70.
            int x = originX + ((width - offset * 5) >> 1);
            String digits = sf[31].toString();
            
            for (int i = 0; 5 > i; i++) {
                // create an input slot for digit
                digitSlots[i] = new CharSelector( this, x + offset * i, originY + body.height, offset, w3, 1, 2 );
                digitSlots[i].setChars( digits.toCharArray() );
                digitSlots[i].setFont( digitFont );
                add( digitSlots[i] );
            }

            // Slot 0 is selected by default, so selectSlot in the input handlers always has a
            // valid previous index.
            selectSlot( 0 );

            w = new Button( this, x - iconC.getWidth(), originY + body.height, iconC.getWidth(), w3, 4, 2 );
            ((Button) w).setSprite( iconC );
            ((Button) w).setFrame( 0 );
            add( w );

            w = new Button( this, digitSlots[4].x + digitSlots[4].width, originY + body.height, iconD.getWidth(), w3, 4, 2 );
            ((Button) w).setSprite( iconD );
            ((Button) w).setFrame( 0 );
            add( w );

            //----------------------------------------

            offset = labelFont.getTextWidth( sf[1].toString(), 0 );

            resetLabel = new TextLabel( this, width - (offset + 6), originY + (height - h2), offset, h2, 4, 2 );
            resetLabel.setFont( labelFont );
            resetLabel.setText( sf[1].toString() );
            resetLabel.key = 1100;
            resetLabel.addKey( -7 );
            resetLabel.addKey( -8 );
            add( resetLabel );

            offset = labelFont.getTextWidth( sf[22].toString(), 0 );
            // This label's x is 6 and not relative to originX, unlike the body and footer.
            checkLabel = new TextLabel( this, 6, originY + (height - h2), offset, h2, 8, 2 );
            checkLabel.setFont( labelFont );
            checkLabel.setText( sf[22].toString() );
            checkLabel.key = 1103;
            checkLabel.addKey( -6 );
            checkLabel.addKey( 8 );
            checkLabel.addKey( 53 );
            add( checkLabel );

            //----------------------------------------

            prevButton = new ActionButton( this, 0, 0, 0, 0, 0, 0 );
            prevButton.key = 1104;
            prevButton.addKey( 52 );
            add( prevButton );

            nextButton = new ActionButton( this, 0, 0, 0, 0, 0, 0 );
            nextButton.key = 1105;
            nextButton.addKey( 54 );
            add( nextButton );

            //----------------------------------------

            h2 += 6;
            // Result label, vertically centered in the panel and 6 pixels taller than the footer.
            labels = new ResultLabel( this, 0, (height - h2) >> 1, width, h2, 1, 2 );
            labels.setFont( labelFont );
            labels.setLabels( sf[33].toString(), sf[34].toString() );
            add( labels );

            //----------------------------------------

            setActive( false );
        }
    }

    //--------------------------------------------------------------------------

    public final void setActive( boolean it )
    {
        super.setActive( it );

        // Activating the panel activates every slot; only the selected one stays so. Reopening
        // after a check (selection -1) starts again at slot 0.
        for (int i = 0; active && (null != digitSlots) && (i < digitSlots.length); i++) {
            digitSlots[i].setActive( i == selectedSlot );
        }
        if (active && (-1 == selectedSlot)) {
            selectSlot( 0 );
        }
    }

    //--------------------------------------------------------------------------

    private final void selectSlot( int index )
    {
        // Index -1 means no slot is selected; the old slot is turned off before the new one is
        // turned on.
        if (-1 != selectedSlot) {
            digitSlots[selectedSlot].setActive( false );
        }
        selectedSlot = index;

        if (-1 != selectedSlot) {
            digitSlots[selectedSlot].setActive( true );
        }
    }

    //--------------------------------------------------------------------------

    public final boolean isReady()
    {
        // Built once body exists, which happens only in the final update() step.
        if (null != body) {
            return true;
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------------

    public final void setCondition( Command cmd )
    {
        // Throws ClassCastException unless the command is a ConditionalText; also needs update()
        // to be finished, because resetInput uses body.
        lockData = (ConditionalText) cmd;

        resetInput();

        if (active) {
            repaint( originX, originY, width, height );
        }
    }

    private final void checkCode()
    {
        // Joins the five chosen characters and compares them exactly with the code string the
        // condition points to.
        StringBuffer input = new StringBuffer( 5 );

        for (int i = 0; 5 > i; i++) {
            input.append( digitSlots[i].getCurrentChar() );
        }

        String s;

        s = context.strings[lockData.labelIndex].toString();
        if (s.equals( input.toString() )) {
            lockData.enable();
            resetInput();

            labels.showLabel( true );
            
        } else {
            labels.showLabel( false );
        }
    }

    /**
     * Clears the body and restarts the condition text, which tick() then shows line by line.
     */
    private final void resetInput()
    {
        body.reset();
        hintWrapper = new TextWrapper( lockData.buildText( context ) );
    }
}
