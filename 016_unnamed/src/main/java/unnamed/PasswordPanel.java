/*
 * Collects a five-character code from the player to unlock a ConditionalText. It is built step by
 * step: each update() call loads one of four shared sprites, and the call after the last one
 * builds the whole layout, after which isReady() is true. setCondition() may only follow that,
 * since it resets the body list; it then starts a wrapper whose text tick() adds one line per
 * frame. onEvent() moves the selected slot, checks the code against a string from the context, or
 * cancels through the callback.
 */
package unnamed;

/**
 * input panel for step condition unlocking
 *
 */
public final class PasswordPanel extends Component implements Incremental
{
    /**
     * Shared by every panel instance; update() loads each one only while it is null, and release()
     * frees and nulls them so the next update() loads them again.
     */
    static public Sprite cursorIcon;
    static public Sprite slotIcon;
    static public Sprite leftIcon;
    static public Sprite rightIcon;

    /** dialog body */
    private ListBox body;

    /**
     * The lock being edited; checkCode() enables it on a match. Null until setCondition() and
     * again after cancel, so a check needs a prior setCondition().
     */
    private ConditionalText lockData;

    /** digit font style */
    private TextStyle digitFont;

    /** label font style */
    private TextStyle labelFont;    

    /**
     * Receives onConfirm() on cancel; without it both the cancel and the check events are ignored.
     */
    private Callback callback;
    private Context context;

    /** cancel action label */
    private TextLabel cancelLabel;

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
    private ResultLabel resultLabel;

    /**
     * Feeds the hint text line by line to tick(); null when nothing is pending.
     */
    private TextWrapper hintWrapper;

    //--------------------------------------------------------------------------

    public PasswordPanel( GameScreen screen, int x, int y, int width, int height, Callback handler, Context data )
    {
        super( screen, x, y, width, height );

        callback = handler;
        context = data;

        body = null;
        lockData = null;
        // -1 means no slot is selected; setActive() and selectSlot() treat it specially.
        selectedSlot = -1;
    }

    public final void release()
    {
        super.release();

        // The icons are static, so releasing one panel frees them for all panels; each is nulled
        // so update() reloads it.
        if (null != cursorIcon) {
            cursorIcon.release();
            cursorIcon = null;
        }
        if (null != slotIcon) {
            slotIcon.release();
            slotIcon = null;
        }
        if (null != leftIcon) {
            leftIcon.release();
            leftIcon = null;
        }
        if (null != rightIcon) {
            rightIcon.release();
            rightIcon = null;
        }
    }

    //--------------------------------------------------------------------------

    public final Rect tick() throws Exception
    {
        // Starts from the container's dirty rectangle and widens it to the whole panel whenever a
        // hint line is added.
        Rect result = super.tick();

        if (active) {
            if (hintWrapper != null) {
                String item;

                // One wrapped line per tick, limited to the body width; a null line means the text
                // is used up, and the wrapper is dropped so later ticks skip this work.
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
        // Cancel clears the lock and pending hint before handing control back through the
        // callback.
        case 1100:
            if (null != callback) {
                lockData = null;
                hintWrapper = null;
                callback.onConfirm();
            }
            break;

        case 1103:
            // Check switches off the check label and both step buttons and leaves no slot
            // selected; they come back when the panel is activated again, since setActive() passes
            // the flag to every child.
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
                // Steps left with wrap-around: from slot 0 it goes to slot 4, and from no
                // selection (-1) the value -2 also lands on slot 4.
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
                // Steps right with wrap-around: from slot 4 the value 5 reaches the slot count and
                // goes back to 0.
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
        if (null == cursorIcon) {
            cursorIcon = game.openSprite( 10 );

            // Repaints only when shown, so a hidden panel loads silently.
            if (active) {
                repaint( originX, originY, width, height );
            }

        } else if (null == slotIcon) {
            slotIcon = game.openSprite( 11 );

            if (active) {
                repaint( originX, originY, width, height );
            }

        } else if (null == leftIcon) {
            leftIcon = game.openSprite( 12 );

            if (active) {
                repaint( originX, originY, width, height );
            }

        } else if (null == rightIcon) {
            rightIcon = game.openSprite( 13 );

            if (active) {
                repaint( originX, originY, width, height );
            }

        } else {
            // Final branch, reached only when all four icons exist: builds every widget once,
            // which is what makes isReady() true.
            StringTable[] texts = (StringTable[]) GameSave.resourceTable.get( GameSave.MENU_TEXTS );
            digitFont = (TextStyle) GameSave.resourceTable.get( GameSave.TEXT_FONT );
            labelFont = (TextStyle) GameSave.resourceTable.get( GameSave.LABEL_FONT );

            Widget w, w2;

            // The footer strip is one label line plus 3 pixels; the frame and body stop above it.
            int footerHeight = labelFont.getHeight() + 3;

            //----------------------------------------

            game.addFrame( this, originX, originY, width, height - footerHeight );

            int slotHeight = cursorIcon.getHeight();

            // The text body fills the space left above the digit row (slotHeight) and the
            // footer.
            body = new ListBox( this, originX + 6, originY + ScreenBuilder.borderWidth, width - 12, height - (footerHeight + slotHeight + ScreenBuilder.borderHeight), 4, 16 );
            body.spacing = 6;
            add( body );

            //----------------------------------------

            w = new ColorBox( this, originX, originY + (height - footerHeight), width, footerHeight, 1, 32 );
            ((ColorBox) w).setColor( 0 );
            add( w );

            // The arrow indicator sits inside the footer strip, 1 pixel in from top and bottom,
            // and is added both to the body and to the panel.
            w2 = new ArrowIndicator( this, originX, w.y + 1, width, w.height - 2, 1, 2 );
            ((ArrowIndicator) w2).color = 0xFF9F00;
            body.add( w2 );
            add( w2 );

            //----------------------------------------

            digitSlots = new CharSelector[5];
            int offset = cursorIcon.getWidth();
            // Centres the five slots: with a width of 176 and a 16-pixel cursor icon, x = originX
            // + ((176 - 80) >> 1) = originX + 48.
            int x = originX + ((width - offset * 5) >> 1);
            // Each slot cycles through the characters of this menu string.
            String digits = texts[31].toString();
            
            for (int i = 0; 5 > i; i++) {
                // create an input slot for digit
                digitSlots[i] = new CharSelector( this, x + offset * i, originY + body.height, offset, slotHeight, 1, 2 );
                digitSlots[i].setChars( digits.toCharArray() );
                digitSlots[i].setFont( digitFont );
                add( digitSlots[i] );
            }

            selectSlot( 0 );

            // The left and right icons frame the digit row: one ends at x, the other starts after
            // the last slot.
            w = new Button( this, x - leftIcon.getWidth(), originY + body.height, leftIcon.getWidth(), slotHeight, 4, 2 );
            ((Button) w).setSprite( leftIcon );
            ((Button) w).setFrame( 0 );
            add( w );

            w = new Button( this, digitSlots[4].x + digitSlots[4].width, originY + body.height, rightIcon.getWidth(), slotHeight, 4, 2 );
            ((Button) w).setSprite( rightIcon );
            ((Button) w).setFrame( 0 );
            add( w );

            //----------------------------------------

            offset = labelFont.getTextWidth( texts[1].toString(), 0 );

            // The cancel label is right-aligned with a 6-pixel margin and raises event 1100 for
            // its keys.
            cancelLabel = new TextLabel( this, width - (offset + 6), originY + (height - footerHeight), offset, footerHeight, 4, 2 );
            cancelLabel.setFont( labelFont );
            cancelLabel.setText( texts[1].toString() );
            cancelLabel.key = 1100;
            cancelLabel.addKey( -7 );
            cancelLabel.addKey( -8 );
            add( cancelLabel );

            offset = labelFont.getTextWidth( texts[22].toString(), 0 );
            // The check label sits 6 pixels from the left and raises event 1103.
            checkLabel = new TextLabel( this, 6, originY + (height - footerHeight), offset, footerHeight, 8, 2 );
            checkLabel.setFont( labelFont );
            checkLabel.setText( texts[22].toString() );
            checkLabel.key = 1103;
            checkLabel.addKey( -6 );
            checkLabel.addKey( 8 );
            checkLabel.addKey( 53 );
            add( checkLabel );

            //----------------------------------------

            prevButton = new ActionButton( this, 0, 0, 0, 0, 0, 0 );
            // Zero-sized buttons with no drawing area; they exist only to turn their keys into
            // events 1104 and 1105.
            prevButton.key = 1104;
            prevButton.addKey( 52 );
            add( prevButton );

            nextButton = new ActionButton( this, 0, 0, 0, 0, 0, 0 );
            nextButton.key = 1105;
            nextButton.addKey( 54 );
            add( nextButton );

            //----------------------------------------

            footerHeight += 6;
            // The result label is 6 pixels taller than the footer and centred vertically: with
            // height 200 and a 17-pixel footer, footerHeight becomes 23 and y = (200 - 23) >> 1 =
            // 88.
            resultLabel = new ResultLabel( this, 0, (height - footerHeight) >> 1, width, footerHeight, 1, 2 );
            resultLabel.setFont( labelFont );
            resultLabel.setLabels( texts[33].toString(), texts[34].toString() );
            add( resultLabel );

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
        // Deselects the old slot first so at most one slot is active; -1 on either side skips the
        // call.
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
        // Ready once the final update() branch has built the body.
        if (null != body) {
            return true;
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------------

    public final void setCondition( Command cmd )
    {
        // The cast means only a ConditionalText command is accepted here.
        lockData = (ConditionalText) cmd;

        // Requires the layout from update(), because resetInput() clears the body list.
        resetInput();

        if (active) {
            repaint( originX, originY, width, height );
        }
    }

    private final void checkCode()
    {
        // Reads one character from each of the five slots, left to right.
        StringBuffer input = new StringBuffer( 5 );

        for (int i = 0; 5 > i; i++) {
            input.append( digitSlots[i].getCurrentChar() );
        }

        String s;

        // The expected code is the context string at the lock's code index; only an exact match of
        // the whole string unlocks.
        s = context.strings[lockData.codeIndex].toString();
        if (s.equals( input.toString() )) {
            lockData.enable();
            // On success the lock is enabled and the hint text is rebuilt from it; on failure the
            // entered characters stay as they are.
            resetInput();

            resultLabel.showLabel( true );
            
        } else {
            resultLabel.showLabel( false );
        }
    }

    private final void resetInput()
    {
        // Clears the shown lines; tick() then refills them from the new wrapper one line per
        // frame.
        body.reset();
        hintWrapper = new TextWrapper( lockData.buildText( context ) );
    }
}
