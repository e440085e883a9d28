/*
 * Builds each UI screen by adding RootPanel containers of widgets to numbered layers of a
 * GameScreen, then activating them. Every builder takes its fonts, string table and GameSave from
 * the shared GameSave.resourceTable, so those entries must be loaded before any call. Most screens
 * share one layout: a framed backdrop on layer 0, a title strip from drawTitle, a list with an
 * ArrowIndicator handed to it, and a black bottom bar holding a key label that carries an event
 * id. Menu items and labels carry the event ids.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScreenBuilder
{
    /**
     * Written by showTitle from the frame side sprite's width; stays 0 if that resource is absent.
     */
    public static int borderWidth = 0;
    /**
     * Written by showTitle from the frame top sprite's height; stays 0 if that resource is absent.
     */
    public static int borderHeight = 0;

    /**
     * Title screen: backdrop on layer 0, title bar, a centred image and a Fader that fires eventId
     * after 3000 ms or on one of its listed keys.
     */
    public static final void showTitle( GameScreen screen, int w, int h, int eventId )
    {
	// Casts assume each table entry holds the named type.
	TextStyle font = (TextStyle)GameSave.resourceTable.get( GameSave.TITLE_FONT );
	StringTable[] strings = (StringTable[])GameSave.resourceTable.get( GameSave.MENU_TEXTS );
	GameSave gameSave = (GameSave)GameSave.resourceTable.get( GameSave.GAME );
        Sprite icon = (Sprite)GameSave.resourceTable.get( GameSave.FRAME_SIDE );

        // Both frame sprites are optional; if absent, the border fields keep whatever value they
        // already hold.
        if( null != icon )
        {
            borderWidth = icon.getWidth();
        }

        icon = (Sprite)GameSave.resourceTable.get( GameSave.FRAME_TOP );

        if( null != icon )
        {
            borderHeight = icon.getHeight();
        }

        RootPanel backdrop = new RootPanel( screen );
        // The frame goes on its own layer 0 and the content on layer 1, so they are separate
        // containers.
        screen.addItem( 0, backdrop );
        gameSave.addFrame( backdrop, 0, 0, w, h );
        Container container = new RootPanel( screen );
        screen.addItem( 1, container );
        drawTitle( container, font, w, strings[ 0 ].toString() );
	try
	{
            Button button;
	    // If the image fails to load, the screen is still built without it and the Fader is still
	    // added.
	    Sprite drawable = gameSave.openSprite( 6 );

            // Shift binds looser than minus, so the y is (h - height) / 2, e.g. h 320 and image
            // 100 gives 110.
            button = new Button( container, ( w - drawable.getWidth() ) >> 1, h - drawable.getHeight() >> 1, drawable.getWidth(), drawable.getHeight(), 4, 16 );
	    button.setSprite( drawable );
            button.setFrame( 0 );
	    container.add( button );
	}
	catch( IOException e )
	{
	    System.out.println( "Failed loading title image." );
	    e.printStackTrace();
	}
        // A zero-sized Fader that carries eventId as its key; the keys 8, 53, -6 and -7 are added
        // to its key list.
        Fader fader = new Fader( container, 0, 0, 0, 0, 0, 0 );
    
        fader.key = eventId;
        fader.addKey( 8 );
        fader.addKey( 53 );
        fader.addKey( -6 );
        fader.addKey( -7 );
	fader.setDuration( 3000 );
	container.add( fader );
	// Called last so the items become active only after all widgets are added.
	screen.setItemsActive( true );
    }

    /**
     * Returns the list so the caller keeps a handle on it; active set to false disables the first
     * two entries, and emptyControl adds a 1x1 control.
     */
    public static final ListBox showMainMenu( GameScreen screen, int screenW, int screenH, boolean hasSavegame, boolean emptyControl, boolean active )
    {
	TextStyle titleFont = (TextStyle)GameSave.resourceTable.get( GameSave.HEADING_FONT );
	TextStyle infoTitleFont = (TextStyle)GameSave.resourceTable.get( GameSave.TITLE_FONT );
	TextStyle labelFont = (TextStyle)GameSave.resourceTable.get( GameSave.LABEL_FONT );
	TextStyle menuEntryFontSelected = (TextStyle)GameSave.resourceTable.get( GameSave.ITEM_FOCUSED_FONT );
	TextStyle itemFont = (TextStyle)GameSave.resourceTable.get( GameSave.ITEM_FONT );
	TextStyle menuEntryFontDimmed = (TextStyle)GameSave.resourceTable.get( GameSave.ITEM_DIMMED_FONT );
	TextStyle uiFont = (TextStyle)GameSave.resourceTable.get( GameSave.LABEL_FONT );
	StringTable[] strings = (StringTable[])GameSave.resourceTable.get( GameSave.MENU_TEXTS );
	GameSave gameSave = (GameSave)GameSave.resourceTable.get( GameSave.GAME );
        RootPanel backdrop = new RootPanel( screen );

	screen.addItem( 0, backdrop );
        // Bar height is the label font height plus 3, e.g. font 12 gives 15, and on a 320 px
        // screen the frame then ends 305 px down.
        int barHeight = labelFont.getHeight() + 3;
        gameSave.addFrame( backdrop, 0, 0, screenW, screenH - barHeight );
        Container container = new RootPanel( screen );
        screen.addItem( 1, container );
        // drawTitle returns the title height, which is where the content starts.
        int top = drawTitle( container, infoTitleFont, screenW, strings[ 0 ].toString() );
	// Subtitle row sits right under the title strip, label font height plus 5 px tall.
	TextWidget titleLabel = new TextWidget( container, 0, top, screenW, labelFont.getHeight() + 5, 1, 2 );

	titleLabel.setText( strings[ 2 ].toString() );
	titleLabel.setFont( titleFont );
	container.add( titleLabel );

        ColorBox decorator = new ColorBox( container, 0, screenH - barHeight, screenW, barHeight, 1, 32 );

	decorator.setColor( 0x000000 );
	Widget topBar = decorator;
	container.add( topBar );
        // Fits inside the black bar with a 1 px inset above and below.
        ArrowIndicator arrowIndicator = new ArrowIndicator( container, 0, topBar.y + 1, screenW, topBar.height - 2, 1, 2 );

        arrowIndicator.color = 0xFF9F00;
	container.add( arrowIndicator );

	// The list fills the space between subtitle and bar, e.g. screenH 320, title 30, subtitle 17
	// and bar 15 leave 258 px.
	int contentHeight = screenH - ( titleLabel.height + top + barHeight );
	ListBox menuBar = new ListBox( container, 0, titleLabel.height + top, screenW, contentHeight, 1, 16 );

	menuBar.spacing = 6;
	// Entries built with 1 get one label; toggles built with 2 get two labels, and exactly one of
	// the pair gets true, matching the current music or sound setting.
	MenuItem menuItem = new MenuItem( 1, itemFont, menuEntryFontSelected, menuEntryFontDimmed, 0, 3, 0xFF9F00, true );

	menuItem.setLabel( 0, strings[ 3 ].toString(), 1001, true );
	menuItem.enabled = active;
	menuBar.add( menuItem );
	menuItem = new MenuItem( 1, itemFont, menuEntryFontSelected, menuEntryFontDimmed, 0, 3, 0xFF9F00, true );
	menuItem.setLabel( 0, strings[ 4 ].toString(), 1002, true );
	// The continue entry needs both a save and active; & on booleans gives the same result as &&.
	menuItem.enabled = ( hasSavegame & active );
	menuBar.add( menuItem );

        // Music and sound toggles appear only when available, so the list positions of the entries
        // after them vary.
        if( gameSave.musicAvailable )
        {
            menuItem = new MenuItem( 2, itemFont, menuEntryFontSelected, menuEntryFontDimmed, 0, 3, 0xFF9F00, true );
            menuItem.setLabel( 0, strings[ 10 ].toString(), 1004, gameSave.musicOn );
            menuItem.setLabel( 1, strings[ 11 ].toString(), 1003, !gameSave.musicOn );
            menuBar.add( menuItem );
        }

        if( gameSave.sfxAvailable )
        {
            menuItem = new MenuItem( 2, itemFont, menuEntryFontSelected, menuEntryFontDimmed, 0, 3, 0xFF9F00, true );
            menuItem.setLabel( 0, strings[ 12 ].toString(), 1006, gameSave.sfxOn );
            menuItem.setLabel( 1, strings[ 13 ].toString(), 1005, !gameSave.sfxOn );
            menuBar.add( menuItem );
        }
        menuItem = new MenuItem( 1, itemFont, menuEntryFontSelected, menuEntryFontDimmed, 0, 3, 0xFF9F00, true );
        menuItem.setLabel( 0, strings[ 5 ].toString(), 1007, true );
        menuBar.add( menuItem );
        menuItem = new MenuItem( 1, itemFont, menuEntryFontSelected, menuEntryFontDimmed, 0, 3, 0xFF9F00, true );
        menuItem.setLabel( 0, strings[ 28 ].toString(), 1008, true );
        menuBar.add( menuItem );
        menuItem = new MenuItem( 1, itemFont, menuEntryFontSelected, menuEntryFontDimmed, 0, 3, 0xFF9F00, true );
        menuItem.setLabel( 0, strings[ 6 ].toString(), 1009, true );
        menuBar.add( menuItem );
	// Index 1 is the continue entry, which always follows the new-game entry, so a saved game
	// preselects it.
	if( hasSavegame )
        {
	    menuBar.select( 1 );
        }
	// The arrow indicator goes into the list after all entries.
	menuBar.add( arrowIndicator );
	container.add( menuBar );

        // Uses the same text and id 1009 as the last menu entry; placed against the right edge
        // with a 6 px margin, e.g. screenW 240 and width 40 give x 194.
        int labelWidth = uiFont.getTextWidth( strings[ 6 ].toString(), 0 );
        TextLabel buttonLabel = new TextLabel( container, screenW - ( labelWidth + 6 ), screenH - barHeight, labelWidth, barHeight, 4, 2 );

        buttonLabel.setFont( uiFont );
        buttonLabel.setText( strings[ 6 ].toString() );
        buttonLabel.key = 1009;
        buttonLabel.addKey( -7 );
        buttonLabel.addKey( -8 );
        container.add( buttonLabel );

        // Adds a 1x1 empty control only when the caller asks for it.
        if( emptyControl )
        {
            container.add( new EmptyControl( container, 0, 0, 1, 1, 1, 2 ) );
        }
	screen.setItemsActive( true );
	return menuBar;
    }

    public static final void showOptionsMenu( GameScreen screen, int screenW, int screenH )
    {
	TextStyle titleFont = (TextStyle)GameSave.resourceTable.get( GameSave.HEADING_FONT );
	TextStyle titleFontLarge = (TextStyle)GameSave.resourceTable.get( GameSave.TITLE_FONT );
	TextStyle labelFont = (TextStyle)GameSave.resourceTable.get( GameSave.LABEL_FONT );
	TextStyle focusedFont = (TextStyle)GameSave.resourceTable.get( GameSave.ITEM_FOCUSED_FONT );
	TextStyle uiFont = (TextStyle)GameSave.resourceTable.get( GameSave.LABEL_FONT );
	TextStyle optionTextStyleNormal = (TextStyle)GameSave.resourceTable.get( GameSave.ITEM_FONT );
	TextStyle optionTextStyleDimmed = (TextStyle)GameSave.resourceTable.get( GameSave.ITEM_DIMMED_FONT );
	StringTable[] strings = (StringTable[])GameSave.resourceTable.get( GameSave.MENU_TEXTS );
	GameSave savegame = (GameSave)GameSave.resourceTable.get( GameSave.GAME );
        RootPanel backdrop = new RootPanel( screen );

	screen.addItem( 0, backdrop );
        int barHeight = labelFont.getHeight() + 3;
        savegame.addFrame( backdrop, 0, 0, screenW, screenH - barHeight );
        Container background = new RootPanel( screen );
        screen.addItem( 1, background );
        int top = drawTitle( background, titleFontLarge, screenW, strings[ 0 ].toString() );
	TextWidget titleLabel = new TextWidget( background, 0, top, screenW, labelFont.getHeight() + 5, 1, 2 );

	titleLabel.setText( strings[ 5 ].toString() );
	titleLabel.setFont( titleFont );
	background.add( titleLabel );

        ColorBox decorator = new ColorBox( background, 0, screenH - barHeight, screenW, barHeight, 1, 32 );

	decorator.setColor( 0x000000 );
	final Widget topBar = decorator;
	background.add( topBar );
        ArrowIndicator arrowIndicator = new ArrowIndicator( background, 0, topBar.y + 1, screenW, topBar.height - 2, 1, 2 );

	arrowIndicator.color = 0xFF9F00;
	background.add( arrowIndicator );

	// Uses the bar height plus 3, so this list ends 3 px above the bar, unlike the main menu's.
	int contentHeight = screenH - ( titleLabel.height + top + topBar.height + 3 );
	ListBox menuBar = new ListBox( background, 0, titleLabel.height + top, screenW, contentHeight, 1, 16 );

	menuBar.spacing = 6;
	MenuItem menuItem = new MenuItem( 1, optionTextStyleNormal, focusedFont, optionTextStyleDimmed, 0, 3, 0xFF9F00, true );
	menuItem.setLabel( 0, strings[ 7 ].toString(), 1030, true );
	menuBar.add( menuItem );
	menuItem = new MenuItem( 1, optionTextStyleNormal, focusedFont, optionTextStyleDimmed, 0, 3, 0xFF9F00, true );
	menuItem.setLabel( 0, strings[ 8 ].toString(), 1031, true );
	menuBar.add( menuItem );
	menuItem = new MenuItem( 1, optionTextStyleNormal, focusedFont, optionTextStyleDimmed, 0, 3, 0xFF9F00, true );
	menuItem.setLabel( 0, strings[ 9 ].toString(), 1032, true );
	menuBar.add( menuItem );
	menuItem = new MenuItem( 1, optionTextStyleNormal, focusedFont, optionTextStyleDimmed, 0, 3, 0xFF9F00, true );
	menuItem.setLabel( 0, strings[ 30 ].toString(), 1033, true );
	menuBar.add( menuItem );
	menuBar.add( arrowIndicator );
	background.add( menuBar );

        // The variable is reused for a new container, so the key label goes on layer 3 apart from
        // the menu.
        background = new RootPanel( screen );
        screen.addItem( 3, background );

        int labelWidth = uiFont.getTextWidth( strings[ 1 ].toString(), 0 );
        // Same value as barHeight, since both come from the label font.
        int labelHeight = uiFont.getHeight() + 3;
        TextLabel buttonLabel = new TextLabel( background, screenW - ( labelWidth + 6 ), screenH - labelHeight, labelWidth, labelHeight, 4, 2 );

        buttonLabel.setFont( uiFont );
        buttonLabel.setText( strings[ 1 ].toString() );
        // Choosing this label sends id 1020.
        buttonLabel.key = 1020;
        buttonLabel.addKey( -7 );
        buttonLabel.addKey( -8 );
        background.add( buttonLabel );
	screen.setItemsActive( true );
    }

    public static final void showDialog( GameScreen screen, int screenW, int screenH, StringTable[] strings, int state, String first, String second )
    {
        // The whole dialog layout and its keys come from DialogPanel, which fills layer 0.
        screen.addItem( 0, new DialogPanel( screen, 0, 0, screenW, screenH, state, strings, first, second ) );

	screen.setItemsActive( true );
    }

    public static final void showTimeScreen( GameScreen screen, int w, int h, int timeMs, boolean bestTime )
    {
	TextStyle titleFont = (TextStyle)GameSave.resourceTable.get( GameSave.TITLE_FONT );
	TextStyle font = (TextStyle)GameSave.resourceTable.get( GameSave.HEADING_FONT );
	TextStyle labelFont = (TextStyle)GameSave.resourceTable.get( GameSave.LABEL_FONT );
	TextStyle normalFont = (TextStyle)GameSave.resourceTable.get( GameSave.LABEL_FONT );
	StringTable[] strings = (StringTable[])GameSave.resourceTable.get( GameSave.MENU_TEXTS );
	GameSave gameSave = (GameSave)GameSave.resourceTable.get( GameSave.GAME );
        RootPanel backdrop = new RootPanel( screen );

	screen.addItem( 0, backdrop );
        int barHeight = labelFont.getHeight() + 3;
        gameSave.addFrame( backdrop, 0, 0, w, h - barHeight );
        Container byline = new RootPanel( screen );
        screen.addItem( 1, byline );
        int y = drawTitle( byline, titleFont, w, strings[ 0 ].toString() );
	// The title height y doubles as row height: the time row sits at h/2 - 2y and the score row at
	// h/2 - y, e.g. h 320 and y 30 give 100 and 130.
	TextWidget timeLabel = new TextWidget( byline, 0, ( h >> 1 ) - ( y << 1 ), w, y, 1, 2 );

	timeLabel.setFont( font );
	StringTable temp = strings[ 21 ];
	// E.g. 125300 ms gives 2 minutes and 5 seconds, shown as "05" because seconds below 10 get a
	// leading zero.
	int minutes = timeMs / 60000;

	temp.setArgument( 0, minutes );
	int sec = ( timeMs % 60000 ) / 1000;
        String m = ( 10 > sec ? "0" : "" );

	temp.setArgument( 1, new StringBuffer().append( m ).append( sec ).toString() );
	timeLabel.setText( temp.toString() );
	byline.add( timeLabel );

	TextWidget scoreLabel = new TextWidget( byline, 0, ( h >> 1 ) - y, w, y, 1, 2 );

	scoreLabel.setFont( font );
	temp = strings[ 32 ];
	// The score is the time in tenths of a second, e.g. 125300 ms gives 1253.
	temp.setArgument( 0, timeMs / 100 );
	scoreLabel.setText( temp.toString() );
	byline.add( scoreLabel );

	ColorBox decorator = new ColorBox( byline, 0, h - barHeight, w, barHeight, 1, 32 );

	decorator.setColor( 0x000000 );
	final Widget bottomBar = decorator;
	byline.add( bottomBar );

	// Only a best time adds the arrow indicator and a wrapped text list filling the lower half
	// above the bar, e.g. h 320 and bar 15 give 145 px, inset 6 px on each side.
	if( bestTime )
        {
            ArrowIndicator arrowIndicator = new ArrowIndicator( byline, bottomBar.x, bottomBar.y + 1, w, bottomBar.height - 2, 1, 2 );

            arrowIndicator.color = 0xFF9F00;
            byline.add( arrowIndicator );

            int scoreBoardHeight = h - ( ( h >> 1 ) + barHeight );
            TextWrapper wrapper = new TextWrapper( strings[ 29 ].toString() );
            ListBox scoreBoard = new ListBox( byline, 6, h >> 1, w - 12, scoreBoardHeight, 1, 16 );
            scoreBoard.add( arrowIndicator );

            // nextLine returns null once the text is used up; each line becomes its own TextLine
            // row.
            String line = wrapper.nextLine( font, 0, scoreBoard.width );

            while( null != line )
            {
                TextLine label3 = new TextLine( font, 0, 3 );

                label3.text = line;
                scoreBoard.add( label3 );
                line = wrapper.nextLine( font, 0, scoreBoard.width );
            }
            byline.add( scoreBoard );
        }
        int xLength = labelFont.getTextWidth( strings[ 22 ].toString(), 0 );
        // A left-edge label, 6 px in, with alignment 8 where the right-edge labels use 4.
        TextLabel buttonLabel = new TextLabel( byline, 6, h - barHeight, xLength, barHeight, 8, 2 );

        buttonLabel.setFont( normalFont );
        buttonLabel.setText( strings[ 22 ].toString() );

        // A best time sends 1020 instead of 1010.
        if( !bestTime )
        {
            buttonLabel.key = 1010;
        }
        else
        {
            buttonLabel.key = 1020;
        }
        buttonLabel.addKey( -6 );
        buttonLabel.addKey( 8 );
        buttonLabel.addKey( 53 );
        byline.add( buttonLabel );
	screen.setItemsActive( true );
    }

    public static final void showImageScreen( GameScreen screen, int w, int h, GameSave gameSave, Image image1, Image image2, Image image3 )
    {
        Container imageContainer = new RootPanel( screen );

        screen.addItem( 0, imageContainer );
        // Each frame lasts 1000 ms; the slideshow gets the GameSave so it can load resources
        // between frames.
        Slideshow slideshow = new Slideshow( imageContainer, 0, 0, w, h, 1, 2, image1, image2, image3, 1000 );

        slideshow.game = gameSave;
        imageContainer.add( slideshow );
	screen.setItemsActive( true );
    }

    /**
     * Bottom-anchored message panel on layer 9999; passing -1 as a key leaves out that button.
     */
    public static final void showMessage( GameScreen screen, int w, int h, String text, int positiveKey, String posText, int negativeKey, String negText )
    {
        TextStyle messageFont = (TextStyle)GameSave.resourceTable.get( GameSave.LABEL_FONT );
        int width = w - 12;
        TextWrapper wrapper = new TextWrapper( text );
        Vector lines = new Vector();

        // Setting wrapper to null ends the loop once nextLine returns null; lines wrap to w - 24
        // px.
        while( null != wrapper )
        {
            String line = wrapper.nextLine( messageFont, 0, width - 12 );

            if( null != line )
            {
                lines.addElement( line );
            }
            else
            {
                wrapper = null;
            }
        }
        int rowCount = lines.size();
        // One extra row is kept for the buttons, plus 6 px, e.g. 3 lines with font 12 give 4 * 15
        // + 6 = 66, so y = h - 66.
        int height = ( ( rowCount + 1 ) * ( messageFont.getHeight() + 3 ) ) + 6;
        int y = h - height;
        Container dialog = new RootPanel( screen );
        screen.addItem( 9999, dialog );
        ColorBox decorator = new ColorBox( dialog, 0, y, w, height, 1, 2 );

        decorator.setColor( 0x000000 );
        dialog.add( decorator );
        // The text list covers only the wrapped lines plus 3 px, leaving the last row for the
        // buttons.
        int headHeight = ( ( messageFont.getHeight() + 3 ) * rowCount ) + 3;
        ListBox barItem = new ListBox( dialog, 6, y + 3, width, headHeight, 4, 16 );

        barItem.spacing = 6;
        int i = 0;

        while( i < rowCount )
        {
            TextLine item = new TextLine( messageFont, 0, 3 );

            item.text = (String)lines.elementAt( i );
            barItem.add( item );
            i++;
        }
        dialog.add( barItem );

        if( -1 != negativeKey )
        {
            // The negative label sits at the right and the positive one at x 6; both sit in the
            // bottom row of the panel.
            int negWidth = messageFont.getTextWidth( negText, 0 );
            TextLabel buttonLabel = new TextLabel( dialog, 0 + ( w - ( negWidth + 6 ) ), ( y + height ) - ( messageFont.getHeight() + 3 ), negWidth, messageFont.getHeight(), 4, 2 );

            buttonLabel.setFont( messageFont );
            buttonLabel.setText( negText );
            buttonLabel.key = negativeKey;
            buttonLabel.addKey( -7 );
            buttonLabel.addKey( -8 );
            dialog.add( buttonLabel );
        }
        if( -1 != positiveKey )
        {
            int posWidth = messageFont.getTextWidth( posText, 0 );
            TextLabel buttonLabel = new TextLabel( dialog, 6, ( y + height ) - ( messageFont.getHeight() + 3 ), posWidth, messageFont.getHeight(), 8, 2 );

            buttonLabel.setFont( messageFont );
            buttonLabel.setText( posText );
            buttonLabel.key = positiveKey;
            buttonLabel.addKey( -6 );
            buttonLabel.addKey( 8 );
            buttonLabel.addKey( 53 );
            dialog.add( buttonLabel );
        }
        // The red outline is added after the other widgets of the panel.
        OutlineBox dialogBox = new OutlineBox( dialog, 0, y, w, height, 1, 2 );

        dialogBox.setColor( 0xFF0000 );
        dialog.add( dialogBox );
        // Only this container is activated here, where the other builders call
        // screen.setItemsActive.
        dialog.setActive( true );
    }

    /**
     * Adds a title strip of font height plus 10 px filled with a fixed color and returns that
     * height, e.g. font 20 gives 30, which callers use as the top of their content.
     */
    public static final int drawTitle( Container container, TextStyle font, int w, String text )
    {
	int height = font.getHeight() + 10;
        FilledRect background = new FilledRect( container, 0, 0, w, height, 1, 2 );

	TextWidget titleLabel = background;

	background.setFillColor( 0x530901 );
	titleLabel.setFont( font );
	titleLabel.setText( text );
	container.add( titleLabel );
	return height;
    }

}
