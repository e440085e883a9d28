import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GAMECANVAS implements Runnable
{
    /**
     * Per font, table 0 holds glyph widths and table 1 glyph heights, with entry 0 of table 1
     * being the highest valid glyph index. Table 2 holds x offsets, with entry 0 being the
     * spacing, and table 3 holds y offsets.
     */
    public static byte[][][] frameData;
    /**
     * One font image per frameData entry, indexed the same way.
     */
    public static Image[] sprites;

    private static final byte barMax[] =
    { 20, (byte) 6, (byte) 9, 25, };
    private static final byte attackDamage[] =
    { (byte) 6, (byte) 1, (byte) 2, (byte) 3 };

    private static byte[] cheatSequence;    // Sequence of keys that forms the cheat code
    private static byte cheatIndex;         // Index in the cheat sequence

    private static int lastKey;             // Last key pressed

    private static Object lock;
    private static ByteArrayInputStream[] streams;
    public static boolean running;           // The game loop is running now
    public static boolean active;
    private static Thread gameThread, renderThread;
    public static GameScreen instance;       // This object
    public static DataInputStream dataStream; // Resource input stream
    /**
     * Must be 0 when the top-level call ends, or the stream is never closed.
     */
    private static byte readDepth;          // Nesting depth of recursive readArray() calls

    public static long startTime;
    private static Image[] backBuffers;     // Back buffer image objects for double buffering
    private static Graphics[] graphicsBuffers;   // Back buffer graphics objects for double buffering
    private static byte backIndex;         // Index of the back buffer in use (0 or 1)
    private static byte altIndex;

    public static short screenWidth;            // Screen width
    public static short screenHeight;           // Screen height

    public static int displayFlags;
    public static int subState;

    private static byte facing;
    private static Stack eventStack = new Stack();  // Pressed keys
    private static Stack deferredStack = new Stack();  // Released keys
    private static int inputFlags = 0;          // Key flags
    public static int nextMode;
    public static boolean musicEnabled;
    public static byte[][][] levelTiles;
    public static byte[][][] bonusTiles;
    public static byte[][] chatText;
    public static byte pathLength;
    public static byte currentLevel;
    private static byte animState;
    private static byte menuPage;
    public static Image[] letterImages;
    public static Image[] hudImages;
    public static boolean dirty;
    public static short[][] animTable;
    private static int animDir;
    private static byte animPhase;
    private static byte menuCursor;
    private static boolean redraw;
    private static byte[] capacityLimits;
    private static byte cursorCol2;
    private static byte bonus;
    public static Calendar calendar;
    private static int[][] colorTable;
    private static byte[] cellFlags;    // Cell flags
    private static byte[] cellData;     // Cell data
    private static short[][] cellLists;
    private static byte fxTimer;
    private static byte gridRows;
    private static short cellSize;
    private static short lives;
    private static short[] cellIndex;
    private static byte[] cellKind;
    private static byte[][] itemState;
    private static short[][] entityData;
    private static short[][] basePos;
    private static short[][] boundsTable;
    private static byte[] playerDir;
    private static short[] entityShape;
    private static byte[][] frameSizes;
    private static short[][][] animSets;
    private static byte[][] anchorOffsets;
    private static byte bonusFlag;
    private static byte bonusCount;
    private static short entityCount;
    private static short highScore;
    private static short coins;
    private static byte[][][] moveTable;
    private static byte[][] moveBase;
    private static byte[] musicData;
    private static EntityList unitList;
    private static EntityList blockList;
    private static EntityList cellList;
    private static Object[] activeObjects;
    private static Object[] blockResults;
    private static Image[] tileImages;
    private static short gridWidth;
    private static short entityCount2;
    private static short itemCount;
    private static int activeUnits;
    private static byte[][] dirOffsets;
    private static short[] boundsRect;
    private static short[] boundsRect2;
    private static short playerEntity;
    private static short selectedIndex;
    private static short[] cellBounds;

    private static short[][] anchorPos;
    private static short[][] cursorPos;
    private static short[] pathCells;
    private static int cursorCol;
    private static int cursorRow;
    private static short[][] entityNeighbors;
    private static short[] cellIndex2;
    private static short[] cellPositions;
    private static byte[][] mapFlags;
    private static short[] bounds;
    private static short[][] groupLinks;
    private static int freeSlotStart = 0;
    private static byte[][] directionOffsets;
    private static byte[] unitHealth;
    private static short[] cellSlots;
    private static short[] cellIndices;
    private static byte[] cellFlags2;
    private static boolean canAttack;
    private static byte bonusValue;
    private static int countdown = -1;
    private static byte lives2 = -1;

    private static short[] queue;
    private static short[][][][] pathCurves;
    private static byte[][][][] pathOffsets;
    private static byte[][][][] pathWeights;
    private static byte[][][] pathBands;
    private static boolean done;
    private static byte countdown2 = 0;
    private static String recordStoreName;
    private static RecordStore saveStore;
    private static byte[] saveData;
    private static byte lastMove;
    private static long playTime;
    private static long elapsedMillis;
    private static boolean showHelp;
    private static boolean audioSupported;
    private static boolean restrictedMode;
    private static boolean[] alertFlags = new boolean[ 5 ];
    private static byte fillMark = 0;
    private static short[][] dropPos;

    static
    {
        short[] codes = { 114, 111, 71 };
    }

    public GameScreen()
    {

        super( false );
        try
        {
            // Enable full screen mode when this canvas is a GameCanvas
            Class gameCanvasClass = Class.forName( "javax.microedition.lcdui.game.GameCanvas" );
            // setFullScreenMode is called only when the GameCanvas class exists and this object is
            // one. A missing class throws and is ignored.
            if ( gameCanvasClass.isInstance( this ) )
            {
                setFullScreenMode( true );
            }
        }
        catch ( Exception e )
        {
        }

        // Initialize application manager
        instance = this;

        // Initialize screen dimensions
        screenWidth = 132;
        // createBackBuffers below allocates from these sizes, so they must be set first.
        screenHeight = 176;
        recordStoreName = "DM_Xottab";
        if ( openRecordStore( false ) )
        {
            closeRecordStore();
            // The value 4 is set only when the save store opens. Line 201 then adds 1, giving 5,
            // or 1 when no store exists.
            menuPage = ( 4 );
        }
        createBackBuffers();
        loadSprites();
        dirty = ( false );
        animDir = 0;
        musicEnabled = false;

        menuPage |= ( 1 );
        subState = ( 4 );
        changeState();
        initCheatCode();
        try
        {
            repaint();
            serviceRepaints();
        }
        catch ( Exception e )
        {
        }
        // Detect media support
        if ( detectMediaSupport() )
        {
            // Load sound clips
            loadSoundClips();
            // audioSupported is set only after the clips have been loaded.
            audioSupported = true;
        }
    }

    // Start the event-processing loop
    public static void startThread()
    {
        // A new game thread is created only while running is false. active is set on every call,
        // even when the thread already exists.
        if ( !running )
        {
            running = true;
            gameThread = new Thread( instance );
            gameThread.start();
        }
        active = true;
    }

    // Stop the event-processing loop
    public static void pauseThread()
    {
        // Only the flag is cleared, which lets the next startThread create a new thread.
        running = false;
    }

    // Mark the application as no longer active
    public static void resumeThread()
    {
        active = false;
    }

    // Initialize cheat code detection: '*', '5', '5', '5', '*', two digits, '#'
    private static void initCheatCode()
    {
        // 42 is '*' and 53 is '5'. The two -1 slots receive the typed digits.
        cheatSequence = new byte[] { 42, 53, 53, 53, 42, -1, -1, '#' };
    }

    // Perform action for the specified cheat code
    private static void handleCommand( int command )
    {
        // Commands 0 to 5 set facing to command - 1, so 0 gives -1. Command 6 shares the case but
        // changes nothing, and codes without a case are ignored.
        switch ( command )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if ( command < 6 )
                {
                    facing = (byte) ( command - 1 );
                    inputFlags = 0;
                    lastMove = 1;
                    subState |= 0x60;
                    animState = 18;
                    bounds[ selectedIndex ] = 0;
                    return;
                }
                break;
            case 22:
                unitHealth[ selectedIndex ] = (byte) -1;
                bounds[ selectedIndex ] = 64;
                mapFlags[ 1 ][ selectedIndex ] = 8;
                break;
            case 77:
                countdown = 0;
                return;
            case 81:
                restrictedMode = !restrictedMode;
                return;
            case 93:
                // Apply to every unit except the selected one
                for ( int a = 0; a < entityCount2; a++ )
                {
                    if ( a != selectedIndex )
                    {
                        bounds[ a ] = 64;
                        unitHealth[ a ] = (byte) -1;
                    }
                }
                break;
            case 98:
                resetCells( true );
                return;
            case 99:
                // Restores the selected unit to barMax[0], which is 20.
                unitHealth[ selectedIndex ] = barMax[ 0 ];
                return;
            default:
                break;
        }
    }

    // Clear the cheat code buffer
    private static void clearCheatBuffer()
    {
        // Only the digit slots need restoring; the fixed keys are never overwritten.
        cheatSequence[ 5 ] = -1;
        cheatSequence[ 6 ] = -1;
        cheatIndex = 0;
    }

    // Match a given key and return true if it's part of a cheat code
    private final boolean matchCheatKey( int key )
    {
        // Positions 5 and 6 accept any digit and store its value. Every other position must equal
        // the stored key code.
        boolean result = false;

        if ( cheatIndex == 5 || cheatIndex == 6 )
        {
            if ( key >= '0' && key <= '9' )
            {
                cheatSequence[ cheatIndex ] = (byte) ( key - '0' );
                cheatIndex++;
                result = true;
            }
        }
        else
        {
            if ( key == cheatSequence[ cheatIndex ] )
            {
                result = true;
                cheatIndex++;
                // The two digits make a command from 0 to 99: "0" and "7" give "07", parsed as 7,
                // and "9" and "3" give 93.
                if ( cheatIndex == cheatSequence.length )
                {
                    // Run the command given by the two digits
                    StringBuffer buffer = new StringBuffer();
                    buffer.append( cheatSequence[ 5 ] );
                    buffer.append( cheatSequence[ 6 ] );
                    handleCommand( Integer.parseInt( buffer.toString() ) );
                    clearCheatBuffer();
                }
            }
        }

        // Clear the cheat code buffer
        if ( !result )
        {
            // The key that breaks the sequence is not retried as a fresh start, so a stray '*'
            // mid-sequence needs another '*' to begin again.
            clearCheatBuffer();
        }

        return result;
    }

    /**
     * Table order is fixed by the data: 0 to 2 are font metrics, 3 to 24 the 22 level tables, and
     * 25 to 37 the 13 bonus tables.
     */
    private static void loadSprites()
    {
        int maxRows = 3 + 22 + 13;
        // No stream is open here, so readArray takes the shape from the "/fs" header and ignores
        // the zero arguments.
        byte[][][] a7eData = new byte[ maxRows ][][];
        // Read the packed tables
        readArray( "/fs", (byte) 0, (byte) 0, a7eData, (short) 0 );

        // The first three tables belong to the font images
        frameData = new byte[][][] { a7eData[ 0 ], a7eData[ 1 ], a7eData[ 2 ] };
        levelTiles = new byte[ 22 ][][];
        bonusTiles = new byte[ 13 ][][];

        // i trails ayat by 3, so ayat 25 gives i 22, which lands in bonus slot 0.
        for ( int i = 0, ayat = 3; ayat < a7eData.length; ayat++, i++ )
        {
            if ( ayat < 25 )
            {
                levelTiles[ i ] = a7eData[ ayat ];
            }
            else
            {
                bonusTiles[ i - 22 ] = a7eData[ ayat ];
            }
        }

        // Load the font images
        sprites = new Image[ 3 ];
        // One leading byte is skipped, then three length-prefixed images follow in font order.
        if ( openResource( "/fi", 1 ) )
        {
            for ( int aml = 0; aml < 3; aml++ )
            {
                sprites[ aml ] = readImage( true );
            }
        }
        // Runs even when opening failed, so dataStream is null afterwards and a later readArray
        // opens a fresh resource.
        closeResource();
    }

    // Create the back buffers
    private static final void createBackBuffers()
    {
        try
        {
            // Create back buffer image objects
            backBuffers = new Image[ 2 ];
            // Both buffers match the screen size. backIndex picks the one in use and is flipped
            // with 1 - backIndex.
            backBuffers[ 0 ] = Image.createImage( screenWidth, screenHeight );
            backBuffers[ 1 ] = Image.createImage( screenWidth, screenHeight );

            // Create back buffer graphics objects
            graphicsBuffers = new Graphics[ 2 ];
            graphicsBuffers[ 0 ] = backBuffers[ 0 ].getGraphics();
            graphicsBuffers[ 1 ] = backBuffers[ 1 ].getGraphics();

            // Reset the back buffer index
            backIndex = 0;
        }
        catch ( Exception e )
        {
            // On failure the arrays may be only partly filled.
            e.printStackTrace();
        }
    }

    // Read an image object and return it or skip
    private final static Image readImage( boolean isLoad )
    {
        // Chunks sit back to back in the stream, so images must be read or skipped in their stored
        // order. Length bytes 0x10, 0x02, 0, 0 mean 528 bytes of image data.
        int i;
        int imageSize;
        byte[] fileContents = null;
        // Read the little-endian length of the image data
        imageSize = 0;
        try
        {
            for ( i = 0; i < 4; i++ )
            {
                imageSize |= dataStream.read() << ( i << 3 );
            }

            // With isLoad false the data is skipped and null is returned. Null is also returned
            // when reading or decoding fails.
            if ( isLoad )
            {
                // Read the image file contents
                fileContents = new byte[ imageSize ];
                dataStream.read( fileContents, 0, imageSize );

                // Create the image
                return Image.createImage( fileContents, 0, imageSize );
            }
            else
            {
                // Skip the image data to point to the next chunk
                dataStream.skipBytes( imageSize );
            }
        }
        catch ( Exception e )
        {
        }
        return null;
    }

    // Compute the pixel width of a row of glyphs and store it in its first byte
    private final static void decodeRow( byte[] rowData, int decoderIndex )
    {
        // Byte 0 is the result slot, so glyph indexes start at byte 1 and the loop stops before
        // index 0. Table 0 holds glyph widths, and entry 0 of table 2 holds the spacing between
        // glyphs.
        try
        {
            int dataRowLength = 0;
            int dataLength = 0;
            for ( int i = rowData.length - 1; i > 0; i-- )
            {
                int j = rowData[ i ] & 0xff;
                dataLength += frameData[ decoderIndex ][ 0 ][ j ] + frameData[ decoderIndex ][ 2 ][ 0 ];
            }
            // One spacing is taken off so the trailing gap is not counted. Widths 5, 4 and 6 with
            // spacing 1 give 18 - 1 = 17. The sum is narrowed to a byte.
            rowData[ 0 ] = (byte) ( dataLength - frameData[ decoderIndex ][ 2 ][ 0 ] );
        }
        catch ( Exception e )
        {
        }
    }

    // Open an input stream for the specified resource
    private static boolean openResource( String resource, int skipBytes )
    {
        // Any Class object resolves an absolute path such as "/fs" from the root of the
        // application's resources.
        Class resourceClass = resource.getClass();

        // Open an input stream for the specified resource
        InputStream is = resourceClass.getResourceAsStream( resource );
        try
        {
            // For a missing resource the stream is null, so skipBytes throws and false is
            // returned. dataStream is still set, which is why callers run closeResource
            // regardless.
            dataStream = new DataInputStream( is );
            dataStream.skipBytes( skipBytes );
            return true;
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    // Close the resource input stream
    private static void closeResource()
    {
        try
        {
            if ( dataStream != null )
            {
                dataStream.close();
            }
        }
        catch ( Exception e )
        {
        }
        finally
        {
            // Nulling in finally, even when close throws, is what readArray checks before reading
            // a new header.
            dataStream = null;
        }
    }

    // Read in an array from the resource file, recursively if necessary
    private static void readArray( String resource, byte dimension, byte bytesPerElement, Object array, short length )
    {
        // Check if need to process the header first time this is called
        try
        {
            // The header (rank, bytes per element, element count) is read only when no stream is
            // open. The outermost call reads it, and the recursive calls reuse the open stream and
            // take their shape from the arguments.
            if ( dataStream == null )
            {
                // Set the initial read depth to 0
                readDepth = 0;

                // Open the resource input stream
                if ( !openResource( resource, 0 ) )
                {
                    return;
                }

                // Read dimension and bytes per element
                dimension = dataStream.readByte();
                // A dimension of d describes an array of rank d + 1: 0 is a flat byte[] or
                // short[], and 2 is a byte[][][] as loadSprites expects.
                bytesPerElement = dataStream.readByte();

                // Read in the array length
                length = dataStream.readShort();
            }

            // Process elements in this array
            for ( int i = 0; i < length; i++ )
            {
                switch ( dimension )
                {
                    case 0:
                    {// A byte or short array
                        int data = 0;
                        // Element values are little-endian, while the header and nested lengths
                        // come from readShort, which is big-endian. Element bytes 0x34, 0x12 give
                        // 0x1234.
                        for ( int j = 0; j < bytesPerElement; j++ )
                        {
                            // Accumulate bytes into a value
                            data |= dataStream.read() << ( j << 3 );
                        }
                        // Any width other than 1 is stored as a short, so only the low 16 bits of
                        // wider values are kept.
                        if ( bytesPerElement == 1 )
                        {
                            ( (byte[]) array )[ i ] = (byte) data;
                        }
                        else
                        {
                            ( (short[]) array )[ i ] = (short) data;
                        }
                    }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    {// A 2/3/4-dimensional array
                        // Each nested array carries its own length, so sibling rows may differ in
                        // size.
                        short length1 = dataStream.readShort();
                        if ( dimension == 1 )
                        {
                            if ( bytesPerElement == 1 )
                            {
                                ( (byte[][]) array )[ i ] = new byte[ length1 ];
                            }
                            else
                            {
                                ( (short[][]) array )[ i ] = new short[ length1 ];
                            }
                        }
                        else
                        {
                            if ( dimension == 2 )
                            {
                                if ( bytesPerElement == 1 )
                                {
                                    ( (byte[][][]) array )[ i ] = new byte[ length1 ][];
                                }
                                else
                                {
                                    ( (short[][][]) array )[ i ] = new short[ length1 ][];
                                }
                            }
                            else if ( bytesPerElement == 1 )
                            {
                                ( (byte[][][][]) array )[ i ] = new byte[ length1 ][][];
                            }
                            else
                            {
                                ( (short[][][][]) array )[ i ] = new short[ length1 ][][];
                            }
                        }

                        // The depth rises before the recursive call so the nested finally block
                        // leaves the stream open. Only the outermost call, at depth 0, closes it.
                        readDepth++;
                        readArray( null, (byte) ( dimension - 1 ), bytesPerElement, ( (Object[]) array )[ i ],
                                (short) length1 );
                        readDepth--;
                    }
                        break;
                    default:
                        break;
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing also nulls dataStream, so the next top-level readArray opens a resource and
            // reads a fresh header.
            if ( readDepth == 0 )
            {
                closeResource();
            }
        }
    }

    // This method is called when this canvas is no longer visible
    public final void hideNotify()
    {
        super.hideNotify();
        // This clears active only. running stays true, so showNotify does not create a second
        // thread.
        resumeThread();
    }

    // This method is called when this screen is made visible
    public final void showNotify()
    {
        startThread();
    }

    // Draw a row of glyphs; the first byte of the row is skipped
    private static final void drawTileRow( Graphics buffer, byte[] tiles, int rowX, int rowY, int level )
    {
        // Uses the same layout as decodeRow, so a row whose width was stored there draws here with
        // that byte skipped.
        int k = 0;
        // The comparison only loads k; a value masked with 0xff is never negative.
        for ( int i = 1; i < tiles.length && ( k = tiles[ i ] & 0xff ) >= 0; i++ )
        {
            // Stop at an index past the glyph count
            if ( k > ( frameData[ level ][ 1 ][ 0 ] & 0xff ) )
            {
                return;
            }
            // Index 0 draws nothing but still advances by its width entry, so it acts as a blank.
            if ( k > 0 )
            {
                // Draw this glyph from the font image
                buffer.setClip( rowX, rowY, frameData[ level ][ 0 ][ k ], frameData[ level ][ 1 ][ k ] );
                // The whole font image is drawn shifted by the glyph's offsets, and the clip set
                // above leaves only that glyph's cell visible. The clip stays set after the row,
                // so later drawing on this buffer must reset it.
                buffer.drawImage( sprites[ level ], rowX - frameData[ level ][ 2 ][ k ], rowY - frameData[ level ][ 3 ][ k ],
                        Graphics.TOP | Graphics.LEFT );
            }

            // Advance by the glyph width plus spacing
            rowX += frameData[ level ][ 0 ][ k ] + frameData[ level ][ 2 ][ 0 ];
        }
    }

    // Update the application state
    private static void updateState()
    {
        // The case values 97, 161 and 289 equal 1 plus the masks 0x60, 0xa0 and 0x120 that other
        // branches set on subState. Each of those cases clears its own mask first.
        menuCursor = 0;
        switch ( displayFlags )
        {
            case 1:
                subState |= 8;
                nextMode = 2;
                break;
            case 2:
                subState |= 8;
                nextMode = 2;
                return;
            case 9:
                subState &= ~8;
                switch ( nextMode & 7 )
                {
                    case 1:
                        System.out.println( new StringBuffer().append( "_chatOpenState = " ).append( capacityLimits )
                                .append( " _textTaskCurrent = " ).append( chatText ).toString() );
                        if ( capacityLimits[ currentLevel ] == 4 && facing < 5 )
                        {
                            subState |= 0x120;
                            pathLength = (byte) chatText.length;
                        }
                        break;
                    case 2:
                        if ( countdown2 == 0 )
                        {
                            saveGame();
                            menuPage |= 4;
                            subState |= 0x60;
                            animState = 16;
                            pathLength = 3;
                        }
                        break;
                    case 3:
                        if ( countdown2 == 0 )
                        {
                            subState |= 0xa0;
                            animState = 15;
                            break;
                        }
                        menuPage &= ~2;
                        animDir = -1;
                        displayFlags = 1;
                        try
                        {
                            animPhase = 0;
                            drawWorld( graphicsBuffers[ backIndex ], false );
                            drawHeader( graphicsBuffers[ backIndex ], -1, 10, (byte) -1 );
                        }
                        catch ( Exception e )
                        {
                        }
                        subState = 3;
                        animPhase = 2;
                        break;
                    default:
                        break;
                }
                nextMode = 0;
                return;
            case 10:
                subState &= ~8;
                switch ( nextMode & 7 )
                {
                    case 0:
                        // Flips to the other back buffer before drawing the next screen into it.
                        backIndex = (byte) ( 1 - backIndex );
                        animPhase = 1;
                        drawScreen( graphicsBuffers[ backIndex ] );
                        subState |= 0x10;
                        animPhase = 0;
                        break;
                    case 1:
                        animState = 6;
                        subState |= 0x60;
                        nextMode = 0;
                        break;
                    case 2:
                        animState = 7;
                        subState |= 0x60;
                        nextMode = 0;
                        break;
                    case 3:
                        XM.getInstance().exitApp();
                        return;
                    default:
                        break;
                }
                // The entry count comes from the level table indexed by animState, so animState
                // must stay within 0 to 21.
                pathLength = (byte) levelTiles[ animState ].length;
                return;
            case 18:
                if ( ( nextMode & 7 ) < 3 )
                {
                    // Modes 0, 1 and 2 set bits 4, 5 and 6 of menuPage; mode 2 gives 0x40.
                    menuPage |= 1 << ( nextMode & 7 ) << 4;
                }
                backIndex = (byte) ( 1 - backIndex );
                subState = 162;
                menuCursor = 0;
                switch ( nextMode & 7 )
                {
                    case 0:
                        facing = 0;
                        animState = 1;
                        break;
                    case 1:
                        animState = 11;
                        break;
                    case 2:
                        animState = 12;
                        break;
                    default:
                        subState = 10;
                        menuPage &= 7;
                        break;
                }
                nextMode = 0;
                pathLength = (byte) levelTiles[ animState ].length;
                return;
            case 97:
            case 98:
            case 610:
                subState &= ~0x60;
                switch ( animState )
                {
                    case 4:
                    case 5:
                    case 14:
                        animPhase = 2;
                        animDir = -1;
                        subState = 515;
                        displayFlags = 515;
                        break;
                    case 6:
                        // Picks 10 when music is on and 9 when it is off.
                        animState = musicEnabled ? (byte) 10 : (byte) 9;
                        pathLength = (byte) levelTiles[ animState ].length;
                        subState |= 0xa0;
                        menuCursor = 0;
                        nextMode = 1;
                        break;
                    case 17:
                        menuPage &= ~2;
                        // Setting nextMode to 3 makes the fall-through into case 16 always take
                        // its branch.
                        nextMode = 3;
                        // fall through
                    case 16:
                        if ( ( nextMode & 7 ) == 3 )
                        {
                            animDir = -1;
                            displayFlags = 1;
                            try
                            {
                                animPhase = 0;
                                drawWorld( graphicsBuffers[ backIndex ], false );
                                drawHeader( graphicsBuffers[ backIndex ], -1, 10, (byte) -1 );
                            }
                            catch ( Exception e )
                            {
                            }
                            subState = 3;
                        }
                        break;
                    case 18:
                        // Each pass steps facing; once it reaches 6 this case does nothing
                        // further.
                        facing++;
                        if ( facing < 6 )
                        {
                            subState = 1;
                            displayFlags = 1;
                            drawWorld( graphicsBuffers[ backIndex ], false );
                            drawHeader( graphicsBuffers[ backIndex ], 11, 10, (byte) 29 );
                            displayFlags = 2;
                            animState = 13;
                            menuPage &= 7;
                            menuPage |= 0x80;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 161:
            case 162:
                menuCursor = 0;
                subState &= ~0xa0;
                switch ( nextMode & 7 )
                {
                    case 0:
                        switch ( animState )
                        {
                            case 1:
                            case 11:
                            case 12:
                                subState = 1;
                                animState = 13;
                                break;
                            case 3:
                                subState |= 0x60;
                                animState = 5;
                                break;
                            case 9:
                            case 10:
                                // 19 - 9 = 10 and 19 - 10 = 9, so the entry flips together with
                                // musicEnabled.
                                animState = (byte) ( 19 - animState );
                                musicEnabled = !musicEnabled;
                                subState |= 0xa0;
                                nextMode = 1;
                                break;
                            case 15:
                                saveGame();
                                menuPage |= 4;
                                subState |= 0x60;
                                pathLength = 3;
                                animState = 16;
                                nextMode = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch ( animState )
                        {
                            case 1:
                                animState = 2;
                                subState |= 0x60;
                                menuPage &= 7;
                                break;
                            case 3:
                                subState |= 0x60;
                                animState = 4;
                                break;
                            case 11:
                            case 12:
                                menuPage &= 7;
                                break;
                            case 15:
                                animDir = -1;
                                displayFlags = 1;
                                drawWorld( graphicsBuffers[ backIndex ], false );
                                drawHeader( graphicsBuffers[ backIndex ], -1, 10, (byte) -1 );
                                subState = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                menuCursor = 0;
                pathLength = (byte) levelTiles[ animState ].length;
                return;
            case 289:
                // While bonus has not passed the level's bonus entry count, it is set to that
                // count and advancePath runs instead.
                if ( bonus > (byte) bonusTiles[ currentLevel ].length )
                {
                    subState &= ~0x120;
                    if ( capacityLimits[ currentLevel ] != 4 )
                    {
                        switch ( currentLevel )
                        {
                            case 0:
                            case 3:
                            case 5:
                                resetCells( true );
                                break;
                            case 1:
                                canAttack = true;
                                resetCells( false );
                                break;
                            case 2:
                                // 90000 ms is 90 seconds.
                                elapsedMillis = 90000L;
                                resetCells( true );
                                break;
                            case 4:
                            case 6:
                            case 8:
                                subState |= 0x60;
                                animState = 18;
                                break;
                            case 7:
                                resetCells( true );
                                // 180000 ms is 180 seconds.
                                elapsedMillis = 180000L;
                                break;
                            case 9:
                                resetCells( true );
                                cellFlags2[ 0 ] = 24;
                                cellFlags2[ 6 ] = 24;
                                cellFlags2[ 7 ] = 24;
                                break;
                            case 12:
                                countdown2 = 0;
                                subState |= 0x60;
                                animState = 18;
                                break;
                            default:
                                break;
                        }
                        // Marks the level, so this branch runs only once per level and case 9 sees
                        // the mark.
                        capacityLimits[ currentLevel ] = 4;
                        return;
                    }
                    break;
                }
                bonus = (byte) bonusTiles[ currentLevel ].length;
                advancePath();
                return;
            default:
                break;
        }
    }

    // Internal function to handle key events
    private static void onKeyState( int key, boolean press )
    {
        // Action keys set bits 0 to 8 of inputFlags. Digits '0' to '9' also set bits 9 to 18
        // through keyFlag, so '5' (53) sets bit 14 as well. Negative codes, '*' and '#' fall below
        // 9 and set no digit bit.
        int keyCode = -1;
        int keyFlag = 9 + key - '0';
        switch ( key )
        {
            case -62:
            case '6':// right
                keyCode = 2;
                break;
            case -61:
            case '4':// left
                keyCode = 3;
                break;
            case -60:
            case '8':// down
                keyCode = 1;
                break;
            case -59:
            case '2':// up
                keyCode = 0;
                break;
            case -26:
            case '5':
                // '5' and -26 act as bit 4 only when displayFlags is 1. Otherwise they fall
                // through to bit 5, like -1.
                if ( displayFlags == 1 )
                {
                    keyCode = 4;
                    break;
                }
                // fall through
            case -1:
                keyCode = 5;
                break;
            case -4:
                keyCode = 6;
                break;
            case 35:
                keyCode = 8;
                break;
            case 42:
                // Only a press toggles done, so releasing '*' does not flip it back.
                if ( press )
                {
                    done = !done;
                }
                keyCode = 7;
                break;
            default:
                break;
        }

        // Set/clear the key flag if key in valid range
        if ( keyCode != -1 )
        {
            if ( press )
            {
                inputFlags |= 1 << keyCode;
            }
            else
            {
                inputFlags &= ~( 1 << keyCode );
            }
        }

        // Set/clear the digit flag if digit in valid range
        if ( keyFlag >= 9 )
        {
            if ( press )
            {
                inputFlags |= 1 << keyFlag;
            }
            else
            {
                inputFlags &= ~( 1 << keyFlag );
            }
        }
    }

    /**
     * Keys are only queued here. lastKey follows presses only; releases leave it unchanged.
     */
    public final void KEYPRESSED( int keyCode )
    {
        eventStack.push( new Integer( keyCode ) );
        lastKey = keyCode;
    }

    public final void KEYRELEASED( int keyCode )
    {
        deferredStack.push( new Integer( keyCode ) );
    }

    /**
     * Repeats are queued exactly like fresh presses.
     */
    public final void KEYREPEATED( int keyCode )
    {
        KEYPRESSED( keyCode );
    }

    // Draw the background
    private static void drawBackground( Graphics buffer )
    {
        // The stage counts back from the last image. With 4 images and displayFlags 0x12, stage 1
        // gives index 2.
        if ( letterImages != null )
        {
            int stage = ( displayFlags >> 4 );
            int index = letterImages.length - stage - 1;
            buffer.drawImage( letterImages[ index ], 0, 0, Graphics.TOP | Graphics.LEFT );
        }
    }

    // Fill a run of rectangles from animTable, shifting those from rowSkip on by skipValue
    private static int drawGrid( Graphics g, int start, int end, int itemSet, int dst, int rowSkip, int skipValue )
    {
        // animTable rows hold rectangles as four shorts (x, y, width, height), and dst is the
        // offset of the first. The returned offset follows the last rectangle, so calls can chain;
        // start 0, end 3 and dst 0 return 12.
        int i;
        // Item sets without a colour row use row 5.
        int colorSet = itemSet >= colorTable.length ? 5 : itemSet;
        for ( i = start; i < end; i++ )
        {
            g.setColor( colorTable[ colorSet ][ i ] );
            // Colours are indexed by i and geometry by dst. Rectangles from rowSkip on are moved
            // down by skipValue.
            g.fillRect( animTable[ itemSet ][ dst + 0 ], animTable[ itemSet ][ dst + 1 ] + ( i >= rowSkip ? skipValue : 0 ),
                    animTable[ itemSet ][ dst + 2 ], animTable[ itemSet ][ dst + 3 ] );
            dst += 4;
        }
        return dst;
    }
}
