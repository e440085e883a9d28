/*
 * Runs a whole phone game on one full-screen canvas. A worker thread loops over buffered key
 * events, advances the menus or gameplay chosen by displayFlags, repaints, and sleeps to hold a
 * frame rate, while paint() draws the screen picked by the low three bits of displayFlags. Nearly
 * all state is static and is shared by that loop, the paint callback, and a second thread that
 * runs changeState when gameplay is entered. A mode change is requested by writing nextMode; the
 * loop then either copies it into displayFlags or calls changeState, which loads fonts, texts,
 * images and level data from packed resource streams through openResource and readArray. A level
 * is a staggered grid of cells whose flags, occupants and bucket lists feed collectHit, which
 * builds clipped HitBox sprites that sortDrawables orders before drawWorld paints them. saveState
 * and loadState write and read progress in a RecordStore, and the two must keep the same field
 * order.
 */
import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field and nearly every method is static, so the one instance mainly serves as the canvas
 * and as the Runnable. run() tells its two threads apart by comparing Thread.currentThread() with
 * gameThread and renderThread.
 */
public final class GameScreen extends GAMECANVAS implements Runnable
{
    /**
     * Indexed [font][table][glyph]. drawTileRow reads table 0 as glyph widths and table 1 as
     * heights, and tables 2 and 3 as source offsets into the font image. Entry 0 of table 2 is the
     * spacing added after each glyph, and entry 0 of table 1 is the highest glyph index accepted.
     */
    public static byte[][][] fontData;
    /**
     * One font image per fontData entry, indexed the same way.
     */
    public static Image[] fontImages;

    /**
     * Maximum health per unit kind. Entry 0 belongs to the player unit: it refills the player on
     * respawn and scales the player's bar in drawHud. loadLevel gives each unit barMax[kind].
     */
    private static final byte barMax[] =
    { 20, (byte) 6, (byte) 9, 25, };
    /**
     * Damage per hit by attacker kind. The player's hits in attackNearbyEntity use entry 0, and an
     * enemy of kind k takes attackDamage[k] from the player in updateEnemyUnits.
     */
    private static final byte attackDamage[] =
    { (byte) 6, (byte) 1, (byte) 2, (byte) 3 };

    private static byte[] cheatSequence;    // Sequence of keys that forms the cheat code
    private static byte cheatIndex;         // Index in the cheat sequence

    /**
     * Set by KEYPRESSED and consumed once per gameplay frame by matchCheatKey, which then resets
     * it to 0. When several keys arrive within one frame, only the last one is tested against the
     * cheat sequence.
     */
    private static int lastKey;             // Last key pressed

    /**
     * Holds the current Player or null, and is cast to Player at each use. stopSound releases and
     * clears it before startSound creates a new one.
     */
    private static Object soundPlayer;
    /**
     * One in-memory stream per clip, loaded once from "/ss". startSound resets the stream after
     * each use so that the same bytes can be played again.
     */
    private static ByteArrayInputStream[] soundClips;
    public static boolean running;           // The game loop is running now
    /**
     * Set by startThread and cleared by resumeThread from hideNotify. While it is false, the loop
     * skips input, logic and repaint but keeps sleeping and timing.
     */
    public static boolean active;
    /**
     * run() compares the current thread with these two to pick its role: gameThread runs the
     * endless loop, and renderThread runs one changeState call and ends.
     */
    private static Thread gameThread, renderThread;
    public static GameScreen instance;       // This object
    /**
     * Shared input stream for every resource read. readArray treats null as "no top-level read in
     * progress", so closeResource, which always nulls it, must run before another top-level
     * readArray call.
     */
    public static DataInputStream dataStream; // Resource input stream
    /**
     * Only the readArray call that sees depth 0 in its finally block closes the stream, so nested
     * calls leave it open for their parent.
     */
    private static byte readDepth;          // Nesting depth of recursive readArray() calls

    /**
     * Holds the frame's start timestamp, and is briefly overwritten in run() with the elapsed
     * milliseconds before being reset.
     */
    public static long startTime;
    private static Image[] backBuffers;     // Back buffer image objects for double buffering
    private static Graphics[] graphicsBuffers;   // Back buffer graphics objects for double buffering
    /**
     * Selects which of the two images receives drawing this frame; the other keeps the previous
     * frame for scrolling and transitions.
     */
    private static byte backIndex;         // Index of the back buffer in use (0 or 1)
    /**
     * Loading-progress counter. repaintAndWait raises it once per call, up to one past the last
     * value of animTable[8], and drawPanels draws one progress icon per count on the loading
     * panel.
     */
    private static byte altIndex;

    public static short screenWidth;            // Screen width
    public static short screenHeight;           // Screen height

    /**
     * Current mode. The low three bits pick the paint branch (1 gameplay, 2 menu screen, 3
     * transition, 4 splash), and higher bits such as 0x08, 0x10, 0x20, 0x40, 0x80, 0x100 and 0x200
     * add overlay panels.
     */
    public static int displayFlags;
    /**
     * Requested mode. The run loop leaves it alone while it equals displayFlags, and acts on it
     * once they differ: it copies it over, or calls changeState when the low three bits differ.
     */
    public static int nextMode;

    /**
     * Chapter number. It selects the level resource "/l" + chapter in changeState, and chooses the
     * win rules in checkProgress and the task row set in initLevelTable.
     */
    private static byte chapter;
    private static Stack eventStack = new Stack();  // Pressed keys
    private static Stack deferredStack = new Stack();  // Released keys
    private static int inputFlags = 0;          // Key flags
    /**
     * The low three bits are the highlighted menu or panel entry. Value 8 is a pending confirm:
     * the run loop sets it, calls updateState once after the repaint, and then clears it.
     */
    public static int subState;
    /**
     * Switches between text tables 9 and 10 in the options dialog. When true,
     * getDirectionFromInput also turns every keypad direction one step further.
     */
    public static boolean musicEnabled;
    /**
     * Glyph rows grouped in tables. Byte 0 of each row is overwritten by decodeRow with the row's
     * pixel width, and the glyph indices start at byte 1.
     */
    public static byte[][][] screenTexts;
    /**
     * Task text row sets, one per task step and indexed by currentLevel. advancePath reveals one
     * of them into chatText.
     */
    public static byte[][][] taskTexts;
    /**
     * Partial copy of the current task text, grown glyph by glyph by advancePath and drawn by
     * drawPanels in the 0x120 panel.
     */
    public static byte[][] chatText;
    /**
     * Row count of the list shown in the current panel; the run loop uses it to limit how far
     * menuCursor can scroll.
     */
    public static byte pathLength;
    /**
     * Index of the current task step into taskTexts and taskStates. checkProgress, useItem and
     * updateEnemyUnits raise it as goals are met.
     */
    public static byte currentLevel;
    /**
     * Index into screenTexts for the panel text. updateState and checkProgress also read it to
     * decide what closing a panel does next.
     */
    private static byte animState;
    /**
     * Bit set. Bits 0 to 2 enable the three sub-menu entries, 4 marks that a save exists, and 16,
     * 32 and 64 record which sub-menu entry started a game. Bit 2 is also set when loading ends,
     * and 0x80 is set on a chapter advance.
     */
    private static byte menuPage;
    /**
     * Splash images from "/ls". drawBackground picks one by the stage held in displayFlags, and
     * handleStateChange drops them after the last splash.
     */
    public static Image[] letterImages;
    /**
     * Interface images from "/ms", indexed by role: 0 header icon, 1 menu frame, 2 menu marker, 3
     * dialog, 4 button, 5 tiled bar, 6 loading panel, and 7 task icon.
     */
    public static Image[] hudImages;
    /**
     * True while renderThread is loading a level. The run loop makes no mode switch then, and
     * paint draws only a menu-screen frame.
     */
    public static boolean dirty;
    /**
     * Layout table that holds rectangles and positions for every panel, indexed by panel. It is
     * the last table of animSets, and updateAnimation changes some entries in place.
     */
    public static short[][] animTable;
    /**
     * Direction of the running panel animation: positive slides in, negative slides out or
     * shrinks, and 0 means idle. Most input handling waits for 0.
     */
    private static int animDir;
    /**
     * Buffer-copy mode for drawWorld and drawScreen. At 0 they draw fresh. At 1 they first draw
     * into the other buffer, and at 2 they copy the other buffer unchanged.
     */
    private static byte animPhase;
    /**
     * First visible row of a scrolling list, and the highlighted row in dialogs.
     */
    private static byte menuCursor;
    /**
     * Set once the shrink animation in updateAnimation case 1 has finished, which makes the run
     * loop move on to sliding the header.
     */
    private static boolean redraw;
    /**
     * Per task step: -1 new, 1 and 2 unread (drawHud swaps them each frame so the icon blinks), 3
     * opened, and 4 finished.
     */
    private static byte[] taskStates;
    /**
     * revealCol and revealRow form the glyph-by-glyph cursor that advancePath uses to copy
     * taskTexts into chatText.
     */
    private static byte revealCol;
    private static byte revealRow;
    public static Calendar calendar;
    /**
     * Colour sets indexed like the panels in animTable; drawGrid takes entry i of a set for
     * rectangle i.
     */
    private static int[][] colorTable;
    /**
     * Bit 1 marks a drawable floor cell, 2 an object, 4 a cell holding a unit, 8 a wall
     * (walkThroughWalls ignores it), and 16 a switch area. loadLevel fills bits 0 to 4 from the
     * level file.
     */
    private static byte[] cellFlags;    // Cell flags
    /**
     * Per-cell extra byte. For floor cells it is the frame index into animSets[0] that
     * drawEntities uses.
     */
    private static byte[] cellData;     // Cell data
    /**
     * Bucket lists of packed ids (kind in bits 10 to 14, index in the low 10 bits), one list per
     * 7-column by 14-row block of cells. rebuildHitLists reads the buckets near the view.
     */
    private static short[][] cellLists;
    /**
     * groupCols and gridRows give the bucket grid size that initGrid derives from the map size.
     */
    private static byte groupCols;
    private static byte gridRows;
    /**
     * Map size in cells as read from the level header; every cell number is row * mapCols +
     * column.
     */
    private static short mapCols;
    private static short mapRows;
    /**
     * Occupant of each cell: -1 for none, a unit index, a switch index, or 0x800 | group for a
     * link group. collectCells adds 0x100 to the covered cells other than the origin.
     */
    private static short[] cellIndex;
    /**
     * Kind byte shared by objects and units, indexed by object slot. For units it is the kind that
     * picks sprites, damage and health.
     */
    private static byte[] cellKind;
    /**
     * Two item layers per spawn point. Entries are frame numbers into animSets[1], or -1 when a
     * layer is empty.
     */
    private static byte[][] itemState;
    /**
     * Item draw positions: rows 0 and 1 hold x and y for layer 0, and rows 2 and 3 hold them for
     * layer 1.
     */
    private static short[][] entityData;
    /**
     * Pixel position of each object or unit slot. Unit positions are the foot point, at cell
     * origin plus (13, 7).
     */
    private static short[][] basePos;
    /**
     * Per slot, the column range in rows 0 and 1 and the row range in rows 2 and 3. Items follow
     * after gridWidth + unitCount slots. isBlocked compares these ranges to order sprites.
     */
    private static short[][] boundsTable;
    /**
     * Per-frame guard for objects that sit in several buckets. clearVisited sets every entry to -1
     * and collectHit sets an entry to 0 once drawn.
     */
    private static byte[] visited;
    /**
     * Cell numbers of the floor cells collected for redraw this frame, in the order their
     * positions were added to cellList.
     */
    private static short[] entityShape;
    /**
     * Frame widths in row 0 and heights in row 1, indexed by global frame number. collectHit adds
     * per-sheet bases such as 2, 42, 68, 171 or 190.
     */
    private static byte[][] frameSizes;
    /**
     * Fifteen tables from "/et". Table n holds source x in row 0 and source y in row 1 for the
     * frames of tile image n, and the last table serves as animTable.
     */
    private static short[][][] animSets;
    /**
     * Rows 0 to 6 are x offsets per frame for unit sheets; rows 7 and 8 are x and y offsets for
     * objects, indexed by kind.
     */
    private static byte[][] anchorOffsets;
    /**
     * View size in cells plus a margin of 15. updateScrollRegions subtracts 12 to get the region
     * it redraws.
     */
    private static byte viewCols;
    private static byte viewRows;
    /**
     * Number of floor cells collected this frame, used as the bound for entityShape and cellList.
     */
    private static short entityCount;
    /**
     * activeCount and blockCount count the HitBoxes in activeObjects and blockResults built by
     * rebuildHitLists.
     */
    private static short activeCount;
    private static short blockCount;
    /**
     * Frame lookup for enemy units, indexed [kind - 1][direction][pose]. Tables 0 and 2 step
     * through eight-frame blocks by direction, and table 1 ignores direction.
     */
    private static byte[][][] moveTable;
    /**
     * Player frame lookup indexed [direction][pose]. Most entries are direction plus a multiple of
     * 8, one block of eight per pose; poses 12 and 13 give 24 and 25 for every direction.
     */
    private static byte[][] moveBase;
    /**
     * Maps each pixel of a 28 by 14 tile to 0 or to a neighbour code 1 to 4, which toCellIndex
     * uses to resolve the staggered rows.
     */
    private static byte[] tileLookup;
    /**
     * unitList collects the sortable HitBoxes and blockList the unsorted ones. cellList holds the
     * positions of floor cells to redraw.
     */
    private static EntityList unitList;
    private static EntityList blockList;
    private static EntityList cellList;
    /**
     * Arrays rebuilt every frame from the lists; their lengths match activeCount and blockCount.
     */
    private static Object[] activeObjects;
    private static Object[] blockResults;
    /**
     * Sprite sheets from "/ts", loaded once. Index 0 holds floor tiles, 1 items, 2 to 8 units and
     * 9 to 13 objects. The last three are used for HUD icons and drops, the reach overlay, and the
     * attack indicator.
     */
    private static Image[] tileImages;
    /**
     * Number of object slots from the level header. Object and unit slots together make the
     * totalCells index space.
     */
    private static short gridWidth;
    private static short unitCount;
    private static short itemCount;
    /**
     * Enemy units still alive, starting at unitCount - 1. It is lowered on each death, and
     * checkProgress waits for 0.
     */
    private static int activeUnits;
    /**
     * Neighbour offsets for cells on even rows (row 0) and odd rows (row 1). loadLevel sets them
     * from mapCols because rows are staggered.
     */
    private static byte[][] dirOffsets;
    /**
     * View rectangle widened by 52 pixels to the left and 14 upward, used by collectCandidates to
     * decide which floor cells to redraw.
     */
    private static short[] boundsRect;
    /**
     * Rectangle in view coordinates that the player's 14 by 32 box must stay inside. fitsInside
     * reads entries 2 and 3 as width and height.
     */
    private static short[] walkArea;
    /**
     * Cell that holds the player, updated on each step. checkProgress, attackNearbyEntity and
     * updateEntityAi compare it with other cells.
     */
    private static short playerCell;
    /**
     * Unit index of the player: the unit read with state 0 from the level file.
     */
    private static short selectedIndex;
    /**
     * Scroll limits in pixels: left and top minimum, right and bottom maximum.
     */
    private static short[] cellBounds;

    /**
     * Player foot point in pixels as [axis][0]; moveUnitTo moves it and the camera follows it.
     */
    private static short[][] anchorPos;
    /**
     * [axis][0] is the view origin, [axis][1] the origin when terrain was last drawn (-1 forces a
     * full redraw), and [axis][2] the shift still to apply to the old terrain image.
     */
    private static short[][] cursorPos;
    /**
     * Eight bucket numbers around the view, two buckets wide and four tall, or -1 when past the
     * bucket grid.
     */
    private static short[] pathCells;
    /**
     * cursorCol and cursorRow are the cell column and row of the view origin, the starting corner
     * for collectCandidates.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Per unit, the cells that unit can currently reach or see, rebuilt by computeReachable. It is
     * null for dead units.
     */
    private static short[][] reachCells;
    /**
     * Maps a unit index to its object slot in basePos, cellKind and boundsTable.
     */
    private static short[] unitObject;
    /**
     * Current cell of each unit.
     */
    private static short[] cellPositions;
    /**
     * Per-unit bytes, [row][unit]. Rows: 0 facing, 1 animation frame, 2 target facing, 3 saved
     * state, 4 timer, 5 bucket index, 7 attack cooldown.
     */
    private static byte[][] mapFlags;
    /**
     * 0 idle, 1 turning, 2 moving, 8 attacking or waiting, 16 landing a hit, 64 hit, 128 dying or
     * dead. Values of 64 and up block input and AI.
     */
    private static short[] unitStates;
    /**
     * Link groups. A cell with 0x800 | g in cellIndex uses groupLinks[g], whose entries are an
     * object slot or a unit index tagged with 0x1000.
     */
    private static short[][] groupLinks;
    /**
     * First group slot that linkCell may reuse; the groups that loadLevel creates sit below it.
     */
    private static int freeSlotStart = 0;
    /**
     * Pixel steps per move, indexed [axis][moveMethod]. Even directions move straight and odd ones
     * diagonally, as chosen by offsetPosition.
     */
    private static byte[][] directionOffsets;
    private static byte[] unitHealth;
    /**
     * Per switch: object slot (cellSlots), origin cell (cellIndices) and state byte
     * (switchStates).
     */
    private static short[] cellSlots;
    private static short[] cellIndices;
    private static byte[] switchStates;
    /**
     * Whether the fire key attacks. It also shows the charges icon in drawHeader.
     */
    private static boolean canAttack;
    private static byte charges;
    /**
     * Objective counter for chapter 3, or -1 when unused; checkProgress waits for 0.
     */
    private static int countdown = -1;
    private static byte keyCount = -1;

    /**
     * Cells whose items have been used, packed from the start and ended by the first 0, so saves
     * can remove them again.
     */
    private static short[] queue;
    /**
     * Reach templates indexed [unit kind][row parity][direction]: cell offsets, band numbers,
     * distance weights and band counts. initPathCurves builds them.
     */
    private static short[][][][] pathCurves;
    private static byte[][][][] pathOffsets;
    private static byte[][][][] pathWeights;
    private static byte[][][] pathBands;
    /**
     * Toggled by '*'; when set, drawWorld paints the player's reach cells.
     */
    private static boolean showSight;
    /**
     * 0 when idle. checkProgress sets 50 for a timed event and counts it down; it also serves as
     * the drop timer and the rain panel counter.
     */
    private static byte eventTimer = 0;
    private static String recordStoreName;
    private static RecordStore saveStore;
    /**
     * Raw saved record, kept from loadGame until restoreFromSaveData consumes it.
     */
    private static byte[] saveData;
    /**
     * 0 while the chapter is in play, 1 for a win and -1 for a loss. Once non-zero, checkProgress
     * returns at once.
     */
    private static byte outcome;
    private static long playTime;
    /**
     * Remaining time limit in milliseconds, or -1 for none.
     */
    private static long timeLeft;
    private static boolean soundOn;
    private static boolean audioSupported;
    private static boolean walkThroughWalls;
    /**
     * Entry 0 marks that some enemy came near this frame; entries 1 to 3 mark which kind it was.
     * drawHud clears them after drawing the bars.
     */
    private static boolean[] alertFlags = new boolean[ 5 ];
    /**
     * Index of the enemy whose health bar drawHud shows. collectHit also compares it with 1 when
     * choosing object frames.
     */
    private static byte fillMark = 0;
    /**
     * Drop particles: row 0 holds x and row 1 holds y, for 20 drops. A drop with y 0 or less is
     * free to respawn.
     */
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
        screenHeight = 176;
        recordStoreName = "DM_Xottab";
        // openRecordStore(false) succeeds only when a save store already exists, so a saved game
        // is detected before any menu is drawn.
        if ( openRecordStore( false ) )
        {
            closeRecordStore();
            // The value 4 is set only when the save store opens. The OR below then adds 1, giving 5,
            // or 1 when no store exists.
            menuPage = ( 4 );
        }
        // Back buffers and the decoded text tables must exist before changeState and repaint run
        // below, since both draw through them.
        createBackBuffers();
        loadSprites();
        dirty = ( false );
        animDir = 0;
        musicEnabled = false;

        menuPage |= ( 1 );
        // 4 requests the splash mode; changeState reads only the low three bits here to load
        // "/ls".
        nextMode = ( 4 );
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
            audioSupported = true;
        }
    }

    // Start the event-processing loop
    public static void startThread()
    {
        // The running check keeps repeated showNotify calls from starting a second loop thread,
        // while active is set on every call.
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
        // The loop reads running at the top of each pass, so the thread finishes its current frame
        // and then ends.
        running = false;
    }

    // Mark the application as no longer active
    public static void resumeThread()
    {
        // Only clears active, so the loop thread keeps sleeping and timing without handling input
        // or repainting until startThread sets it again.
        active = false;
    }

    // Initialize cheat code detection: '*', '5', '5', '5', '*', two digits, '#'
    private static void initCheatCode()
    {
        // Slots 5 and 6 start as -1 placeholders. matchCheatKey writes the entered digits there,
        // and clearCheatBuffer puts the placeholders back.
        cheatSequence = new byte[] { 42, 53, 53, 53, 42, -1, -1, '#' };
    }

    // Perform action for the specified cheat code
    private static void handleCommand( int command )
    {
        // Commands 0 to 5 set chapter to command - 1, so 0 gives -1. Command 6 shares the case but
        // changes nothing, and codes without a case are ignored.
        switch ( command )
        {
            // Example: "*555*03#" gives command 3, so chapter becomes 2. Confirming the panel then
            // runs updateState case 97 with animState 18, which raises chapter to 3 and loads it.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if ( command < 6 )
                {
                    chapter = (byte) ( command - 1 );
                    inputFlags = 0;
                    outcome = 1;
                    // With displayFlags 1, adding 0x60 yields 97, the message panel state that
                    // updateState handles.
                    nextMode |= 0x60;
                    animState = 18;
                    unitStates[ selectedIndex ] = 0;
                    return;
                }
                break;
            case 22:
                // Health -1 with state 64 lets updateUnitState finish the hit animation and then
                // enter the dying state 128.
                unitHealth[ selectedIndex ] = (byte) -1;
                unitStates[ selectedIndex ] = 64;
                mapFlags[ 1 ][ selectedIndex ] = 8;
                break;
            case 77:
                // checkProgress in chapter 3 treats countdown 0 (with time left) as the objective
                // done.
                countdown = 0;
                return;
            case 81:
                walkThroughWalls = !walkThroughWalls;
                return;
            // Every other unit enters the hit state with health -1, so updateEnemyUnits plays each
            // death and lowers activeUnits.
            case 93:
                // Apply to every unit except the selected one
                for ( int a = 0; a < unitCount; a++ )
                {
                    if ( a != selectedIndex )
                    {
                        unitStates[ a ] = 64;
                        unitHealth[ a ] = (byte) -1;
                    }
                }
                break;
            case 98:
                // true zeroes every switch state, so claimCell can start each switch again.
                resetCells( true );
                return;
            case 99:
                unitHealth[ selectedIndex ] = barMax[ 0 ];
                return;
            default:
                break;
        }
    }

    // Clear the cheat code buffer
    private static void clearCheatBuffer()
    {
        // Restores the digit slots to -1 and restarts matching at the first key.
        cheatSequence[ 5 ] = -1;
        cheatSequence[ 6 ] = -1;
        cheatIndex = 0;
    }

    // Match a given key and return true if it's part of a cheat code
    private final boolean matchCheatKey( int key )
    {
        // Keys are tested one by one against cheatSequence at cheatIndex. A mismatch resets to
        // index 0 without testing the key as a new first key, so "**555*" fails.
        boolean result = false;

        if ( cheatIndex == 5 || cheatIndex == 6 )
        {
            // At slots 5 and 6 any digit is accepted and stored as its value 0 to 9; any other key
            // resets the sequence.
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
                if ( cheatIndex == cheatSequence.length )
                {
                    // Run the command given by the two digits
                    StringBuffer buffer = new StringBuffer();
                    // Appending the two byte values builds the decimal text, so digits 0 and 3
                    // give "03", which parses to 3, and 9 and 9 give 99.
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
            clearCheatBuffer();
        }

        return result;
    }

    /**
     * Table order is fixed by the data: 0 to 2 are font metrics, 3 to 24 the 22 screen text tables, and
     * 25 to 37 the 13 task text tables.
     */
    private static void loadSprites()
    {
        // 38 tables in total: 3 font tables, 22 screen text tables and 13 task text tables.
        int maxRows = 3 + 22 + 13;
        byte[][][] tables = new byte[ maxRows ][][];
        // Read the packed tables
        readArray( "/fs", (byte) 0, (byte) 0, tables, (short) 0 );

        // The first three tables belong to the font images
        fontData = new byte[][][] { tables[ 0 ], tables[ 1 ], tables[ 2 ] };
        screenTexts = new byte[ 22 ][][];
        taskTexts = new byte[ 13 ][][];

        // i trails table by 3, so table 25 gives i 22, which lands in task text slot 0.
        for ( int i = 0, table = 3; table < tables.length; table++, i++ )
        {
            if ( table < 25 )
            {
                screenTexts[ i ] = tables[ table ];
            }
            else
            {
                taskTexts[ i - 22 ] = tables[ table ];
            }
        }

        // Load the font images
        fontImages = new Image[ 3 ];
        // The 1 skips the first byte of "/fi" before the three images, each stored with a length
        // prefix.
        if ( openResource( "/fi", 1 ) )
        {
            for ( int font = 0; font < 3; font++ )
            {
                fontImages[ font ] = readImage( true );
            }
        }
        // Closed even when opening failed, leaving dataStream null for the next top-level
        // readArray.
        closeResource();
    }

    // Create the back buffers
    private static final void createBackBuffers()
    {
        // Both images are screen-sized. One receives this frame while the other keeps the last one
        // for scrolling and the transition effects.
        try
        {
            // Create back buffer image objects
            backBuffers = new Image[ 2 ];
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
            e.printStackTrace();
        }
    }

    // Read an image object and return it or skip
    private final static Image readImage( boolean isLoad )
    {
        // On any exception, including a missing stream, the method returns null, so callers
        // receive no image.
        int i;
        int imageSize;
        byte[] fileContents = null;
        // Read the little-endian length of the image data
        imageSize = 0;
        try
        {
            for ( i = 0; i < 4; i++ )
            {
                // Little-endian: byte i is shifted by 8 * i. Bytes 0x10, 0x02, 0, 0 give 0x0210,
                // which is 528.
                imageSize |= dataStream.read() << ( i << 3 );
            }

            if ( isLoad )
            {
                // Read the image file contents
                fileContents = new byte[ imageSize ];
                dataStream.readFully( fileContents, 0, imageSize );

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
        // Exceptions are swallowed, so a row with a glyph past the metric tables keeps its old
        // byte 0.
        try
        {
            int dataLength = 0;
            // Byte 0 is skipped because it receives the result. Each glyph adds its width plus the
            // spacing, and the last spacing is taken off again. Example: widths 5 and 6 with
            // spacing 1 give (5+1)+(6+1)-1 = 12.
            for ( int i = rowData.length - 1; i > 0; i-- )
            {
                int j = rowData[ i ] & 0xff;
                dataLength += fontData[ decoderIndex ][ 0 ][ j ] + fontData[ decoderIndex ][ 2 ][ 0 ];
            }
            // Stored in a signed byte. drawTextList masks it with 0xff, and the other callers use
            // it as a plain byte.
            rowData[ 0 ] = (byte) ( dataLength - fontData[ decoderIndex ][ 2 ][ 0 ] );
        }
        catch ( Exception e )
        {
        }
    }

    // Open an input stream for the specified resource
    private static boolean openResource( String resource, int skipBytes )
    {
        // resource.getClass() is String's class; a path starting with '/' is resolved from the
        // root of the application's resources.
        Class resourceClass = resource.getClass();

        // Open an input stream for the specified resource
        InputStream is = resourceClass.getResourceAsStream( resource );
        try
        {
            dataStream = new DataInputStream( is );
            // Skipping happens before returning, so callers start reading right after the ignored
            // header bytes.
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
            // finally always nulls dataStream, even when close throws, which readArray relies on
            // to detect a fresh read.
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
            dataStream = null;
        }
    }

    // Read in an array from the resource file, recursively if necessary
    private static void readArray( String resource, byte dimension, byte bytesPerElement, Object array, short length )
    {
        // Check if need to process the header first time this is called
        try
        {
            // A null stream means this is the top-level call, so the header in the file replaces
            // the dimension, size and length arguments.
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
                bytesPerElement = dataStream.readByte();

                // Read in the array length
                length = dataStream.readShort();
            }

            // Process elements in this array
            for ( int i = 0; i < length; i++ )
            {
                // Dimension counts the levels still nested below this array. Level 0 reads values,
                // and levels 1 to 3 create child arrays and recurse. Example: loadSprites'
                // byte[][][] has dimension 2, so each element reads a count, becomes
                // byte[count][], and recurses with dimension 1 to read each byte row.
                switch ( dimension )
                {
                    case 0:
                    {// A byte or short array
                        int data = 0;
                        for ( int j = 0; j < bytesPerElement; j++ )
                        {
                            // Accumulate bytes into a value
                            data |= dataStream.read() << ( j << 3 );
                        }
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
                        // Each child array carries its own length before its elements, so rows can
                        // differ in size.
                        short childLength = dataStream.readShort();
                        if ( dimension == 1 )
                        {
                            if ( bytesPerElement == 1 )
                            {
                                ( (byte[][]) array )[ i ] = new byte[ childLength ];
                            }
                            else
                            {
                                ( (short[][]) array )[ i ] = new short[ childLength ];
                            }
                        }
                        else
                        {
                            if ( dimension == 2 )
                            {
                                if ( bytesPerElement == 1 )
                                {
                                    ( (byte[][][]) array )[ i ] = new byte[ childLength ][];
                                }
                                else
                                {
                                    ( (short[][][]) array )[ i ] = new short[ childLength ][];
                                }
                            }
                            else if ( bytesPerElement == 1 )
                            {
                                ( (byte[][][][]) array )[ i ] = new byte[ childLength ][][];
                            }
                            else
                            {
                                ( (short[][][][]) array )[ i ] = new short[ childLength ][][];
                            }
                        }

                        // Raised before the recursive call so that the child's finally sees a
                        // depth above 0 and leaves the stream open.
                        readDepth++;
                        readArray( null, (byte) ( dimension - 1 ), bytesPerElement, ( (Object[]) array )[ i ],
                                (short) childLength );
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
            // Only the outermost call closes the stream, which also happens when an exception ends
            // the read early.
            if ( readDepth == 0 )
            {
                closeResource();
            }
        }
    }

    // This method is called when this canvas is no longer visible
    public final void hideNotify()
    {
        // Pausing through resumeThread stops input and repaint while the canvas is hidden.
        super.hideNotify();
        resumeThread();
    }

    // This method is called when this screen is made visible
    public final void showNotify()
    {
        // startThread creates the loop the first time; later calls only set active again.
        startThread();
    }

    // Draw a row of glyphs; the first byte of the row is skipped
    private static final void drawTileRow( Graphics buffer, byte[] tiles, int rowX, int rowY, int level )
    {
        // The masked index is never negative, so the loop ends at the row end or when a glyph
        // index exceeds the font's count. A -1 byte (255) past the text stops drawing in that way.
        // Glyph 0 draws nothing but still advances by its width, acting as a space.
        int k = 0;
        for ( int i = 1; i < tiles.length && ( k = tiles[ i ] & 0xff ) >= 0; i++ )
        {
            // Stop at an index past the glyph count
            if ( k > ( fontData[ level ][ 1 ][ 0 ] & 0xff ) )
            {
                return;
            }
            if ( k > 0 )
            {
                // Draw this glyph from the font image
                buffer.setClip( rowX, rowY, fontData[ level ][ 0 ][ k ], fontData[ level ][ 1 ][ k ] );
                // The clip limits drawing to one glyph cell, and the image is shifted so that the
                // glyph's source offset lands at rowX, rowY.
                buffer.drawImage( fontImages[ level ], rowX - fontData[ level ][ 2 ][ k ], rowY - fontData[ level ][ 3 ][ k ],
                        Graphics.TOP | Graphics.LEFT );
            }

            // Advance by the glyph width plus spacing
            rowX += fontData[ level ][ 0 ][ k ] + fontData[ level ][ 2 ][ 0 ];
        }
    }

    // Update the application state
    private static void updateState()
    {
        // The case values 97, 161 and 289 equal 1 plus the masks 0x60, 0xa0 and 0x120 that other
        // branches set on nextMode. Each of those cases clears its own mask first.
        menuCursor = 0;
        // Called once per confirm, after subState has received bit 8. Each case reads the entry in
        // subState & 7 and the current panel text in animState, then sets nextMode; the run loop
        // carries out the mode change.
        switch ( displayFlags )
        {
            // Gameplay (1) and the menu screen (2) open the 0x08 menu overlay on a confirm, with
            // the cursor on entry 2.
            case 1:
                nextMode |= 8;
                subState = 2;
                break;
            case 2:
                nextMode |= 8;
                subState = 2;
                return;
            // 9 is gameplay with the 0x08 overlay; clearing 0x08 closes it, and subState & 7
            // chooses the action.
            case 9:
                nextMode &= ~8;
                switch ( subState & 7 )
                {
                    case 1:
                        System.out.println( new StringBuffer().append( "_chatOpenState = " ).append( taskStates )
                                .append( " _textTaskCurrent = " ).append( chatText ).toString() );
                        // Entry 1 opens the task text only when the current task is finished
                        // (state 4) and chapter is below 5. pathLength then bounds scrolling in
                        // run's 289 case.
                        if ( taskStates[ currentLevel ] == 4 && chapter < 5 )
                        {
                            nextMode |= 0x120;
                            pathLength = (byte) chatText.length;
                        }
                        break;
                    case 2:
                        // Entry 2 saves only while no timed event runs, then shows text table 16
                        // in the 0x60 panel. Bit 4 in menuPage records that a save exists.
                        if ( eventTimer == 0 )
                        {
                            saveGame();
                            menuPage |= 4;
                            nextMode |= 0x60;
                            animState = 16;
                            pathLength = 3;
                        }
                        break;
                    case 3:
                        // Entry 3 asks with text table 15 in the 0xa0 yes/no panel when no timed
                        // event runs. Otherwise it draws the world and a header into the back
                        // buffer and sets nextMode 3, the transition out of gameplay.
                        if ( eventTimer == 0 )
                        {
                            nextMode |= 0xa0;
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
                        nextMode = 3;
                        animPhase = 2;
                        break;
                    default:
                        break;
                }
                // Zeroing subState also clears the confirm bit 8 before the run loop clears it.
                subState = 0;
                return;
            case 10:
                // 10 is the menu screen with the 0x08 overlay.
                nextMode &= ~8;
                switch ( subState & 7 )
                {
                    case 0:
                        // Entry 0 swaps buffers and draws the screen into the new back buffer with
                        // animPhase 1, so drawScreen copies the previous frame. It then adds the
                        // 0x10 sub-menu.
                        backIndex = (byte) ( 1 - backIndex );
                        animPhase = 1;
                        drawScreen( graphicsBuffers[ backIndex ] );
                        nextMode |= 0x10;
                        animPhase = 0;
                        break;
                    case 1:
                        // Entries 1 and 2 show text tables 6 and 7 in the 0x60 message panel.
                        animState = 6;
                        nextMode |= 0x60;
                        subState = 0;
                        break;
                    case 2:
                        animState = 7;
                        nextMode |= 0x60;
                        subState = 0;
                        break;
                    case 3:
                        XM.getInstance().exit();
                        return;
                    default:
                        break;
                }
                pathLength = (byte) screenTexts[ animState ].length;
                return;
            case 18:
                // 18 is the menu screen with the 0x10 sub-menu. Entries 0 to 2 set menuPage bit
                // 16, 32 or 64 (1 << n << 4), which changeState case 1 reads to choose how the
                // level starts.
                if ( ( subState & 7 ) < 3 )
                {
                    menuPage |= 1 << ( subState & 7 ) << 4;
                }
                backIndex = (byte) ( 1 - backIndex );
                // 162 is the menu screen with the 0xa0 yes/no panel, asking about the chosen
                // entry.
                nextMode = 162;
                menuCursor = 0;
                switch ( subState & 7 )
                {
                    case 0:
                        chapter = 0;
                        animState = 1;
                        break;
                    case 1:
                        animState = 11;
                        break;
                    case 2:
                        animState = 12;
                        break;
                    default:
                        // subState 11, set by the left key in run's case 18, lands here. It
                        // returns to the plain menu overlay and drops the bits that entries 0 to 2
                        // set.
                        nextMode = 10;
                        menuPage &= 7;
                        break;
                }
                subState = 0;
                pathLength = (byte) screenTexts[ animState ].length;
                return;
            case 97:
            case 98:
            case 610:
                // Closes the 0x60 message panel. 97 comes from gameplay, 98 from the menu screen,
                // and 610 from the menu screen with the 0x200 loading overlay. animState says what
                // follows.
                nextMode &= ~0x60;
                switch ( animState )
                {
                    // Text tables 4, 5 and 14 start the shrink effect (515), which ends in
                    // gameplay; nextMode and displayFlags are set together so changeState is not
                    // called.
                    case 4:
                    case 5:
                    case 14:
                        animPhase = 2;
                        animDir = -1;
                        nextMode = 515;
                        displayFlags = 515;
                        break;
                    case 6:
                        // Table 6 leads to the options dialog, text 10 or 9 depending on
                        // musicEnabled.
                        animState = musicEnabled ? (byte) 10 : (byte) 9;
                        pathLength = (byte) screenTexts[ animState ].length;
                        nextMode |= 0xa0;
                        menuCursor = 0;
                        subState = 1;
                        break;
                    case 17:
                        menuPage &= ~2;
                        // Setting subState to 3 makes the fall-through into case 16 always take
                        // its branch.
                        subState = 3;
                        // fall through
                    case 16:
                        if ( ( subState & 7 ) == 3 )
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
                            nextMode = 3;
                        }
                        break;
                    case 18:
                        // Each pass steps chapter; once it reaches 6 this case does nothing
                        // further.
                        chapter++;
                        if ( chapter < 6 )
                        {
                            nextMode = 1;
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
            // Closes the 0xa0 yes/no panel. subState 0 is the left button and 1 the right, as
            // toggled by run's 161 and 162 cases.
            case 161:
            case 162:
                menuCursor = 0;
                nextMode &= ~0xa0;
                switch ( subState & 7 )
                {
                    case 0:
                        switch ( animState )
                        {
                            case 1:
                            case 11:
                            case 12:
                                // A confirmed new or continued game from sub-menu texts 1, 11 or
                                // 12 requests gameplay; changeState case 1 loads it.
                                nextMode = 1;
                                animState = 13;
                                break;
                            case 3:
                                nextMode |= 0x60;
                                animState = 5;
                                break;
                            case 9:
                            case 10:
                                // 19 - animState swaps 9 and 10, so the dialog shows the other
                                // text after musicEnabled flips. Example: 9 becomes 10.
                                animState = (byte) ( 19 - animState );
                                musicEnabled = !musicEnabled;
                                nextMode |= 0xa0;
                                subState = 1;
                                break;
                            case 15:
                                // Text 15 answered with the left button saves, then shows text 16.
                                // subState 3 makes the later close in the 97 case leave gameplay.
                                saveGame();
                                menuPage |= 4;
                                nextMode |= 0x60;
                                pathLength = 3;
                                animState = 16;
                                subState = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch ( animState )
                        {
                            case 1:
                                // The right button on text 1 shows text 2 as a message instead of
                                // starting a game.
                                animState = 2;
                                nextMode |= 0x60;
                                menuPage &= 7;
                                break;
                            case 3:
                                nextMode |= 0x60;
                                animState = 4;
                                break;
                            case 11:
                            case 12:
                                menuPage &= 7;
                                break;
                            case 15:
                                // The right button on text 15 leaves gameplay without saving,
                                // through the same transition as case 9 entry 3.
                                animDir = -1;
                                displayFlags = 1;
                                drawWorld( graphicsBuffers[ backIndex ], false );
                                drawHeader( graphicsBuffers[ backIndex ], -1, 10, (byte) -1 );
                                nextMode = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                menuCursor = 0;
                pathLength = (byte) screenTexts[ animState ].length;
                return;
            case 289:
                // While revealRow has not passed the level's task text row count, it is set to that
                // count and advancePath runs instead.
                if ( revealRow > (byte) taskTexts[ currentLevel ].length )
                {
                    nextMode &= ~0x120;
                    if ( taskStates[ currentLevel ] != 4 )
                    {
                        // Runs only the first time a task text closes (its state is not yet 4).
                        // Each step then resets switches, enables attack or starts a time limit:
                        // 90 s for step 2 and 180 s for step 7. Steps 4, 6, 8 and 12 show the win
                        // panel.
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
                                timeLeft = 90000L;
                                resetCells( true );
                                break;
                            case 4:
                            case 6:
                            case 8:
                                nextMode |= 0x60;
                                animState = 18;
                                break;
                            case 7:
                                resetCells( true );
                                timeLeft = 180000L;
                                break;
                            case 9:
                                resetCells( true );
                                switchStates[ 0 ] = 24;
                                switchStates[ 6 ] = 24;
                                switchStates[ 7 ] = 24;
                                break;
                            case 12:
                                eventTimer = 0;
                                nextMode |= 0x60;
                                animState = 18;
                                break;
                            default:
                                break;
                        }
                        taskStates[ currentLevel ] = 4;
                        return;
                    }
                    break;
                }
                revealRow = (byte) taskTexts[ currentLevel ].length;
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
        // 9, letters above 18, and set no digit bit.
        int keyCode = -1;
        // keyFlag is the digit's bit position. Example: '7' (55) gives 9 + 55 - 48 = 16.
        int keyFlag = 9 + key - '0';
        switch ( key )
        {
            // Each negative code maps to the same action as the digit key written beside it.
            // keyCode is the bit index set in inputFlags: 0 up, 1 down, 2 right, 3 left, 4 fire, 5
            // select, 6 task text, 7 '*', 8 '#'.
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
                // In gameplay '5' is fire (bit value 16). In other modes it falls through to
                // select (bit value 32), shared with code -1.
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
                // Only a press toggles showSight, so releasing '*' does not flip it back.
                if ( press )
                {
                    showSight = !showSight;
                }
                keyCode = 7;
                break;
            default:
                break;
        }

        // Set/clear the key flag if key in valid range
        if ( keyCode != -1 )
        {
            // Releases clear exactly the bit that the press set, so a held key keeps its flag
            // until released.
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
        if ( keyFlag >= 9 && keyFlag <= 18 )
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

    public final void KEYPRESSED( int keyCode )
    {
        // Presses and releases are buffered on separate stacks. The run loop pops all presses
        // before any release, so a tap shorter than a frame still sets its flag for one frame.
        eventStack.push( new Integer( keyCode ) );
        lastKey = keyCode;
    }

    public final void KEYRELEASED( int keyCode )
    {
        deferredStack.push( new Integer( keyCode ) );
    }

    public final void KEYREPEATED( int keyCode )
    {
        // A repeat counts as a fresh press, so held keys keep re-arming lastKey and the press
        // stack.
        KEYPRESSED( keyCode );
    }

    // Draw the background
    private static void drawBackground( Graphics buffer )
    {
        // displayFlags >> 4 counts down per splash, so index rises. Example: two images give
        // nextMode 20, so stage 1 shows index 0, and after run's case 20 stage 0 shows index 1.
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
        // Reads four shorts (x, y, width, height) per rectangle from animTable[itemSet], starting
        // at dst. Rectangles from rowSkip on are moved down by skipValue, which places scrollbar
        // thumbs. The return value is the next unread offset. Example: drawGrid(g,0,6,2,0,6,0)
        // uses entries 0 to 23 and returns 24.
        int i;
        // Panels without their own colour set fall back to set 5.
        int colorSet = itemSet >= colorTable.length ? 5 : itemSet;
        for ( i = start; i < end; i++ )
        {
            g.setColor( colorTable[ colorSet ][ i ] );
            g.fillRect( animTable[ itemSet ][ dst + 0 ], animTable[ itemSet ][ dst + 1 ] + ( i >= rowSkip ? skipValue : 0 ),
                    animTable[ itemSet ][ dst + 2 ], animTable[ itemSet ][ dst + 3 ] );
            dst += 4;
        }
        return dst;
    }

	private static void drawMenuItems(Graphics g,int startMenuItem) {
		g.setClip(0,0,screenWidth,screenHeight);
		// Six background rectangles from layout 2, none shifted, since rowSkip equals the end.
		drawGrid(g,0,6,2,0,6,0);

		int i=0;
		int n;
		for(n=0;n<2;n++) {
			// Two clip windows from animTable[1] each show part of hudImages[1]; the image is
			// offset up by the window height to show its lower half.
			g.setClip(animTable[1][0+i],animTable[1][1+i],animTable[1][2+i],animTable[1][3+i]);
			g.drawImage(hudImages[1],animTable[1][0+i],animTable[1][1+i]-animTable[1][3+i],Graphics.TOP|Graphics.LEFT);
			g.drawImage(hudImages[1],animTable[1][0+i]+hudImages[1].getWidth(),animTable[1][1+i]+(i==0?0:-animTable[1][3+i]),Graphics.TOP|Graphics.LEFT);
			i+=4;
		}
		
		// The marker image is drawn shifted left by its window width, so the window shows its
		// other half.
		g.setClip(animTable[1][13],animTable[1][14],animTable[1][15],animTable[1][16]);
		g.drawImage(hudImages[2],animTable[1][13]-animTable[1][15],animTable[1][14],Graphics.TOP|Graphics.LEFT);
		
		g.setClip(0,0,screenWidth,screenHeight);
		if((subState&7)<3) {
			g.setColor(0x3E5E2A);
			// Highlight bar stepped down by animTable[1][12] per entry, for selections 0 to 2.
			g.fillRect(animTable[1][8],animTable[1][9]+animTable[1][12]*(subState&7),animTable[1][10],animTable[1][11]);
		} else if((subState&8)!=0){
			g.setClip(animTable[1][13],animTable[1][14],animTable[1][15],animTable[1][16]);
			g.drawImage(hudImages[2],animTable[1][13],animTable[1][14],Graphics.TOP|Graphics.LEFT);
		}
		// the highlighted variant of each entry is stored four rows further on
		for(i=0,n=startMenuItem;i<4;i++,n++) {
			if(i==(subState&7)) {
				// Centred: left edge plus half of (area width - text width). The subtraction binds
				// before the shift, so width 100 and text 40 give +30.
				drawTileRow(g,screenTexts[0][n+4],animTable[1][0]+(animTable[1][2]-screenTexts[0][n][0]>>1),animTable[5][i],0);
			} else {
				drawTileRow(g,screenTexts[0][n],animTable[1][0]+(animTable[1][2]-screenTexts[0][n][0]>>1),animTable[5][i],0);
			}
		}
	}
	private static void drawStatusBar(Graphics g) {
		g.setClip(0,0,screenWidth,screenHeight);
		// The four rectangles end at the returned offset, where the bar image's window follows in
		// animTable[3].
		int offset=drawGrid(g,0,4,3,0,4,0);
		g.setClip(animTable[3][offset+0],animTable[3][offset+1],animTable[3][offset+2],animTable[3][offset+3]);
		g.drawImage(hudImages[5],animTable[3][offset+0],animTable[3][offset+1],Graphics.TOP|Graphics.LEFT);
		g.drawImage(hudImages[5],animTable[3][offset+0]+hudImages[5].getWidth(),animTable[3][offset+1]-animTable[3][offset+3],Graphics.TOP|Graphics.LEFT);
	}
	/**
	 * row -1 skips the header, bgColorBar -1 skips the tiled bar, and labelRow -1 skips the label.
	 */
	private static void drawHeader(Graphics g,int row,int bgColorBar,byte labelRow) {
		// Six colour bands, 13 pixels tall in total, split into a left and a right part at column
		// animTable[row][4].
		byte[] bar_height={1,1,1,7,2,1};
		int currentTop=0;
		// A fresh Calendar each call, so the clock shows the time of this frame.
		calendar=Calendar.getInstance();
		int hour=calendar.get(Calendar.HOUR_OF_DAY);
		int minute=calendar.get(Calendar.MINUTE);
		// The HUD icon sheet is third from the end of tileImages; 0 is used before level tiles are
		// loaded.
		int iBase=tileImages!=null?tileImages.length-3:0;
		
		g.setClip(0,0,screenWidth,screenHeight);
		
		if(row!=-1) {
			int icons=0;
			if(taskStates!=null) {
				// The task icon needs room only for unread tasks (state 1 or 2), and never on
				// header row 0.
				icons=row!=0&&(taskStates[currentLevel]==1||taskStates[currentLevel]==2)?1:0;
			}
			if(icons>0) {
				// Moves the split left by one task icon plus a 2 px gap, so the icon fits left of
				// column [7].
				animTable[row][4]=(short)(animTable[row][7]-2-(hudImages[7].getWidth()+2)*icons);
				animTable[row][5]=(short)(animTable[row][4]+2);
				animTable[row][6]=(short)(screenWidth-animTable[row][5]);
			} else {
				animTable[row][4]=(short)(animTable[row][7]-2);
				animTable[row][5]=animTable[row][7];
				animTable[row][6]=(short)(screenWidth-animTable[row][7]);
			}
			for(int c=0;c<6;c++) {
				g.setColor(colorTable[0][c]);
				g.fillRect(animTable[row][0],animTable[row][1]+currentTop,animTable[row][4],bar_height[c]);
				g.setColor(colorTable[1][c]);
				g.fillRect(animTable[row][5],animTable[row][1]+currentTop,animTable[row][6],bar_height[c]);
				currentTop+=bar_height[c];
			}
			// The last colour of each set draws the one-pixel divider at the split.
			g.setColor(colorTable[0][colorTable[0].length-1]);
			g.fillRect(animTable[row][4],animTable[row][1],1,currentTop);
			g.setColor(colorTable[1][colorTable[1].length-1]);
			g.fillRect(animTable[row][4]+1,animTable[row][1],1,currentTop);
			g.drawImage(hudImages[0],animTable[row][0],animTable[row][1],Graphics.TOP|Graphics.LEFT);

			// glyph 120 is the digit zero, -112 the separator; element 0 receives the text width
			byte[] clock={0,(byte)(120+hour/10),(byte)(120+hour%10),-112,(byte)(120+minute/10),(byte)(120+minute%10)};
			// decodeRow writes the pixel width into clock[0], which centres the clock in the space
			// right of column [7].
			decodeRow(clock,1);
			drawTileRow(g,clock,animTable[row][7]+(screenWidth-animTable[row][7]-clock[0]>>1),animTable[row][1]+2,1);

			// Drawn only in gameplay modes with low bits 1 and while a limit remains; timeLeft -1
			// hides it.
			if(timeLeft>0L&&(displayFlags&3)==1) {
				int seconds=(int)(timeLeft/1000L);
				int pos=0;
				byte[] timer={0,120,-112,120,120};
				// part 0 (hours) is skipped. pos starts at 0, so the tens of minutes lands in
				// element 0, which decodeRow then overwrites with the width. The row shows minute
				// units, the separator and two second digits. Example: 95 s gives 1:35.
				for(int part=0,unit=3600;part<3;part++,unit/=60) {
					if(part!=0) {
						timer[pos]=(byte)(120+seconds/unit/10);
						timer[pos+1]=(byte)(120+seconds/unit%10);
						pos+=3;
						seconds%=unit;
					}
				}
				decodeRow(timer,1);
				g.setColor(0x355F1A);
				// Centred on the screen, in a filled box 2 pixels wider than the text.
				int timerX=screenWidth-timer[0]>>1;
				g.setClip(timerX-1,14,timer[0]+2,11);
				g.fillRect(timerX-1,14,timer[0]+2,11);
				drawTileRow(g,timer,timerX,15,1);
			}

			int iconX=animTable[row][0]+hudImages[0].getWidth()+4;
			int iconY=animTable[row][1]+3;
			if((displayFlags&1)==1) {
				// Up to three counters: charges while attack is enabled, countdown on task step 7
				// once it is open, and keyCount in chapters 4 and 5. Each draws an icon frame, a
				// symbol and one or two digits.
				for(int ci=0;ci<3;ci++) {
					if(ci==0&&canAttack
						||ci==1&&taskStates!=null&&countdown>=0&&currentLevel==7&&taskStates[currentLevel]>=3
						||ci==2&&(chapter==4||chapter==5)) {
						g.setClip(iconX,iconY,animTable[15][2],animTable[15][3]);
						g.drawImage(tileImages[iBase],iconX-animTable[15][0],iconY-animTable[15][1],Graphics.TOP|Graphics.LEFT);
						iconX++;
						iconY++;
						g.setClip(iconX,iconY,animTable[15][6+4*ci],animTable[15][7+4*ci]);
						g.drawImage(tileImages[iBase],iconX-animTable[15][4+4*ci],iconY-animTable[15][5+4*ci],Graphics.TOP|Graphics.LEFT);
						
						int digitX=iconX+(animTable[15][6+4*ci]+2);
						int s=ci==0?charges:(ci==1?countdown:keyCount);
						// Two digits are drawn for values of 10 and up. Glyph 120 plus a digit
						// value selects that digit, as in the clock.
						if(s>=10) {
							short tensGlyph=(short)(s/10+120);
							g.setClip(digitX,iconY,fontData[1][0][tensGlyph],fontData[1][1][tensGlyph]);
							g.drawImage(fontImages[1],digitX-fontData[1][2][tensGlyph],iconY-fontData[1][3][tensGlyph],Graphics.TOP|Graphics.LEFT);
							digitX+=fontData[1][0][tensGlyph]+1;
						}
						short unitsGlyph=(short)(s%10+120);
						g.setClip(digitX,iconY,fontData[1][0][unitsGlyph],fontData[1][1][unitsGlyph]);
						g.drawImage(fontImages[1],digitX-fontData[1][2][unitsGlyph],iconY-fontData[1][3][unitsGlyph],Graphics.TOP|Graphics.LEFT);
						
						// Moves iconX to the next slot: the frame width past the symbol, less the
						// extra width a second digit took.
						iconX=digitX+(animTable[15][2]-animTable[15][6+4*ci]-(s>=10?fontData[1][0][unitsGlyph]+1:0));
						iconY--;
					}
				}
			}
			if(taskStates!=null) {
				int x=animTable[row][7]-hudImages[7].getWidth()-1;
				// (13-11)>>1 centres the 11 px task box; the ++y below adds one more pixel.
				int y=animTable[row][1]+(currentTop-11>>1);
				
				// The blue outline is drawn only in state 1, so the icon flashes together with
				// drawHud's 1/2 toggle.
				if((taskStates[currentLevel]==1||taskStates[currentLevel]==2)&&row!=0) {
					g.setClip(x,++y,hudImages[7].getWidth(),9);
					g.drawImage(hudImages[7],x,y,Graphics.TOP|Graphics.LEFT);
					if(taskStates[currentLevel]==1) {
						g.setClip(x-1,y-1,hudImages[7].getWidth()+2,11);
						g.setColor(0x0000FF);
						g.drawRect(x-1,y-1,hudImages[7].getWidth()+1,10);
					}
				}
			}
			// When the 0x08 or 0x10 menu overlay is open, the top half of the header icon is
			// redrawn from the image's lower half.
			if((displayFlags>>3&3)!=0) {
				g.setClip(animTable[row][0],animTable[row][1],hudImages[0].getWidth(),hudImages[0].getHeight()>>1);
				g.drawImage(hudImages[0],animTable[row][0],animTable[row][1]-(hudImages[0].getHeight()>>1),Graphics.TOP|Graphics.LEFT);
			}
			if(labelRow!=-1) {
				// Text 28 is drawn 2 pixels further right than other labels.
				drawTileRow(g,screenTexts[0][labelRow],animTable[row][0]+(labelRow==28?2:0),animTable[row][1]+2,0);
			}
		}
		if(bgColorBar!=-1) {
			// Tiles overlap by 25 pixels, and the last tile is right-aligned to the screen edge.
			// Example: start 0, screen 132 and a 75-pixel image give 132/50+1 = 3 tiles at 0, 50
			// and 57.
			int gridTotal=(screenWidth-animTable[bgColorBar][0])/(hudImages[5].getWidth()-25)+1;
			for(int b=0;b<gridTotal;b++) {
				g.setClip(animTable[bgColorBar][0],animTable[bgColorBar][1],screenWidth-animTable[bgColorBar][0],animTable[3][19]);
				// Tiles after the first are lifted by twice animTable[3][19], so the fixed-height
				// clip shows a different slice of the image.
				g.drawImage(hudImages[5],animTable[bgColorBar][0]+(b==gridTotal-1?screenWidth-animTable[bgColorBar][0]-hudImages[5].getWidth():(hudImages[5].getWidth()-25)*b),animTable[bgColorBar][1]-(b==0?0:animTable[3][19]<<1),Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	private static void drawScreen(Graphics g) {
		// animPhase 1 means the back buffer was just redrawn, so the previous frame in the other
		// buffer is shown instead.
		if(animPhase==1) {
			g.drawImage(backBuffers[1-backIndex],0,0,Graphics.TOP|Graphics.LEFT);
		} else {
			g.setClip(0,0,screenWidth,screenHeight);
			// animTable[9] is the shrink target from updateAnimation; a negative y is drawn at 0.
			g.drawImage(backBuffers[backIndex],animTable[9][0],Math.max(animTable[9][1],0),Graphics.TOP|Graphics.LEFT);
		}
		if((displayFlags&0x08)==0x08) {
			drawMenuItems(g,0);
		}
		if((displayFlags&0x10)==0x10) {
			g.setClip(0,0,screenWidth,screenHeight);
			// Five background rectangles, then the highlight at the returned offset, moved by one
			// row height per selection.
			int top=drawGrid(g,0,5,4,0,5,0);
			g.setColor(colorTable[4][5]);
			g.fillRect(animTable[4][top+0],animTable[4][top+1]+((subState&7)<3?animTable[4][top+4]*(subState&7):0),animTable[4][top+2],animTable[4][top+3]);
			// each entry has a normal, a highlighted (+3) and a disabled (+6) variant
			for(int q=0,n=16;q<3;q++,n++) {
				// The highlighted entry, and entry 0 when selection is 3, uses +3; disabled
				// entries use +6; other entries use the normal row.
				int mode=(q==(subState&7)||((subState&7)==3&&q==0))?3:((menuPage&(1<<q))==0?6:0);
				drawTileRow(g,screenTexts[0][n+mode],animTable[4][top+0]+(animTable[4][top+2]-screenTexts[0][n][0]>>1),animTable[4][top+1]+1+q*animTable[4][top+4],1);
			}
		}
		drawPanels(g);
		// The header is drawn last, so it stays above every panel.
		drawHeader(g,0,9,(byte)28);
	}


	private static void drawPanels(Graphics g) {
		// 0x20 marks that a panel is open; the branches below pick its type by the higher bits,
		// tested in order.
		if((displayFlags & 0x20) == 0x20) {
				drawStatusBar(g);
				// 0xa0 is the yes/no dialog: two buttons with texts 25 and 26, the selected one
				// drawn from the lower half of the image.
				if((displayFlags & 0xa0) == 0xa0) {
					g.setClip(0,0,screenWidth,screenHeight);
					int i=0;
					int n;
					for(n=0;n<2;n++) {
						g.setClip(animTable[6][0+i],animTable[6][1+i],animTable[6][2+i],animTable[6][3+i]); 
						g.drawImage(hudImages[4],animTable[6][0+i],animTable[6][1+i]-(n==(subState&7)?animTable[6][3+i]:0),Graphics.TOP|Graphics.LEFT);
						drawTileRow(g,screenTexts[0][25+n],animTable[6][0+i]+(animTable[6][2+i]-screenTexts[0][25+n][0]>>1),animTable[6][1+i]+2,1);
						i+=4;
					}
					// Options texts 9 and 10 have no dialog frame and use the second text column
					// layout (offset 5).
					if(animState!=(byte)9&&animState!=(byte)10) {
						g.setClip(animTable[6][0+i],animTable[6][1+i],animTable[6][2+i],animTable[6][3+i]); 
						g.drawImage(hudImages[3],animTable[6][0+i],animTable[6][1+i],Graphics.TOP|Graphics.LEFT);
					}

					drawTextList(g,animState,menuCursor,5,(animState!=(byte)9&&animState!=(byte)10)?0:5); 
				} else if((displayFlags&0x220) == 544){
					g.setClip(animTable[8][0],animTable[8][1],animTable[8][2],animTable[8][3]); 
					g.drawImage(hudImages[6],animTable[8][0],animTable[8][1],Graphics.TOP|Graphics.LEFT); 
					g.drawImage(hudImages[6],animTable[8][0]+(animTable[8][2]>>1),animTable[8][1]-animTable[8][3],Graphics.TOP|Graphics.LEFT);
					for(int n=0;n<altIndex;n++) {
						g.setClip(animTable[8][4]+n*animTable[8][8],animTable[8][5],animTable[8][6],animTable[8][7]); 
						g.drawImage(hudImages[2],animTable[8][4]+n*animTable[8][8]-22,animTable[8][5],Graphics.TOP|Graphics.LEFT);
					}
					drawTextList(g,animState,menuCursor,5,(displayFlags&0xa0) == 0xa0?0:5);
				   
				} else if((displayFlags&0x60) == 0x60){
					g.setClip(animTable[6][12],animTable[6][13],animTable[6][14],animTable[6][15]); 
					g.drawImage(hudImages[4],animTable[6][12],animTable[6][13]-animTable[6][15],Graphics.TOP|Graphics.LEFT);
					drawTileRow(g,screenTexts[0][27],animTable[6][12]+(animTable[6][14]-screenTexts[0][27][0]>>1),animTable[6][13]+2,1);
					if(screenTexts[animState].length>5) {
						g.setClip(0,0,screenWidth,screenHeight); 
						int thumbOffset; 
						// The thumb reaches the track end on the last page. Otherwise it moves by
						// (track length / hidden rows) per row, divided before multiplying.
						// Example: track 40, 9 rows, cursor 2 gives 40/4*2 = 20.
						if(menuCursor+5>=screenTexts[animState].length) {
							thumbOffset=animTable[7][21]-animTable[7][45];
						} else {
							thumbOffset=(animTable[7][21]-animTable[7][45])/(screenTexts[animState].length-5)*menuCursor;
						}
						drawGrid(g,0,10,7,10,5,thumbOffset);
					}
					drawTextList(g,animState,menuCursor,5,5);
				} else  if((displayFlags&0x120) == 288) {
					g.setClip(0,0,screenWidth,screenHeight); 
					int top=drawGrid(g,0,5,12,0,5,0);
					if(chatText.length>=6) {
						int thumbOffset;
						if(menuCursor+5+1>=chatText.length) {
							thumbOffset=animTable[12][31]-animTable[12][43];
						} else {
							thumbOffset=(animTable[12][31]-animTable[12][43])/(chatText.length-5-1)*menuCursor;
						}
						g.setClip(0,0,screenWidth,screenHeight);
						drawGrid(g,5,11,12,top,10,thumbOffset);
					} 
					int h=animTable[12][45],j=0;
					for(int i=menuCursor;i<chatText.length&&j<6;i++,j++) {
						try {
							// Rows not yet revealed are null; they are skipped, but the line still
							// advances.
							if(chatText[i]!=null) {
								drawTileRow(g,chatText[i],animTable[12][44],h,2); 
							}
							h+=animTable[12][48];
						} catch(Exception e) { }
					}
				}
			}
	}

	private static void drawTextList(Graphics g,int tableStyle,int firstLine,int maxShowLines,int memberAlignStyle)
	{
		// memberAlignStyle selects one of two five-entry layouts in animTable[7]: left, top,
		// width, unused, line step. Each row is centred in its width.
		int pty=animTable[7][1];
		int i,j;
		for(i=firstLine,j=0;i<screenTexts[tableStyle].length&&j<maxShowLines;i++,j++) {
			// The width byte is masked with 0xff, so rows wider than 127 pixels still centre.
			drawTileRow(g,screenTexts[tableStyle][i],animTable[7][0+memberAlignStyle]+(animTable[7][2+memberAlignStyle]-(screenTexts[tableStyle][i][0]&0xff)>>1),pty,1); 
			pty+=animTable[7][4+memberAlignStyle];
		}
	}

	private static void drawHud(Graphics g) {
		// Shown only while the player attacks (8 or 16). mapFlags[7] counts the cooldown down, so
		// after a special hit it passes 9 (green indicator) and 8 (white area), then red with the
		// icon on even values.
		if(unitStates[selectedIndex]==8||unitStates[selectedIndex]==16) {
			if(mapFlags[7][selectedIndex]==8) {
				g.setClip(0,11,screenWidth,screenHeight-11-animTable[0][3]);
				g.setColor(0xFFFFFF);
				g.fillRect(0,11,screenWidth,screenHeight-11-animTable[0][3]);
			} else if(mapFlags[7][selectedIndex]==9) {
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0x00FF00);
				g.fillArc(4,18,10,10,0,360);
				g.drawImage(tileImages[tileImages.length-1],22,20,Graphics.TOP|Graphics.LEFT);
			} else {
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0xFF0000);
				g.fillArc(4,18,10,10,0,360);
				if((mapFlags[7][selectedIndex]&1)==0) {
					g.drawImage(tileImages[tileImages.length-1],22,20,Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		// alertFlags[0] is set by updateEnemyUnits when an enemy is near. The player's bar (t 0)
		// and then that enemy kind's bar are drawn, at most two, since offset grows by 8 per bar.
		if(alertFlags[0]) {
			int tileset=tileImages.length-3;
			int offset=0;
			for(int t=0;t<4;t++) {
				if(alertFlags[t]) {
					g.setClip(animTable[13][0+offset],animTable[13][1+offset],animTable[13][2+offset],animTable[13][3+offset]);
					g.drawImage(tileImages[tileset],animTable[13][0+offset]-animTable[14][0+t],animTable[13][1+offset]-animTable[14][4+t],Graphics.TOP|Graphics.LEFT);
					// width of the emptied part of the health bar
					int i=(barMax[t]-(t==0?unitHealth[selectedIndex]:unitHealth[fillMark]))*animTable[13][6]/barMax[t];
					offset+=4;
					g.setColor(0x000000);
					g.setClip(animTable[13][0+offset]+(animTable[13][2+offset]-i),animTable[13][1+offset],i,animTable[13][3+offset]);
					g.fillRect(animTable[13][0+offset]+(animTable[13][2+offset]-i),animTable[13][1+offset],i,animTable[13][3+offset]);
					offset+=4;
					// Clearing the flag makes the bar vanish unless the next frame sets it again.
					alertFlags[t]=false;
					if(offset>8) { break; }
				}
			}
		}

		// toggles between 1 and 2 so the task icon blinks
		if(taskStates[currentLevel]==1||taskStates[currentLevel]==2) {
			taskStates[currentLevel]=(byte)(3-taskStates[currentLevel]);
		}

	}
	private static void drawWorld(Graphics g,boolean forNextLevel) {
		// At animPhase 1 the world is first drawn fresh into the other buffer. Phases 1 and 2 then
		// copy that buffer unchanged, which freezes the scene during transitions.
		if(animPhase>0) {
			if(animPhase==1) {
				animPhase=0;
				drawWorld(graphicsBuffers[1-backIndex],forNextLevel);
				animPhase=(byte)2;
			}
			g.drawImage(backBuffers[1-backIndex],0,0,Graphics.TOP|Graphics.LEFT);
			return;
		}
		g.setClip(0,0,screenWidth,screenHeight);
		// The back buffer holds the terrain that drawEntities kept up to date, so only sprites are
		// drawn on top.
		g.drawImage(backBuffers[backIndex],0,0,Graphics.TOP|Graphics.LEFT);
		// Sprite positions are world pixels; translating by minus the view origin maps them to the
		// screen until the translate back below.
		g.translate(-cursorPos[0][0],-cursorPos[1][0]);

		if(showSight) {
			paintReachable(g);
		}

		// Block sprites are drawn first and unsorted; the sorted active sprites follow, so they
		// end on top.
		for(int object=0;object<blockCount;object++) {
			HitBox hitBox=(HitBox)blockResults[object];
			g.setClip(hitBox.x,hitBox.y,hitBox.width,hitBox.height);
			g.drawImage(tileImages[hitBox.imageId],hitBox.x-hitBox.srcX,hitBox.y-hitBox.srcY,Graphics.TOP|Graphics.LEFT);
		}
		for(int enemy=0;enemy<activeCount;enemy++) {
			HitBox hitBox=(HitBox)activeObjects[enemy];
			// The player's own unit sprite goes through drawSprite, which draws it the same way.
			if(hitBox.kind==4&&hitBox.ownerId==unitObject[selectedIndex]) {
				drawSprite(g,hitBox);
			} else {
				g.setClip(hitBox.x,hitBox.y,hitBox.width,hitBox.height);
				g.drawImage(tileImages[hitBox.imageId],hitBox.x-hitBox.srcX,hitBox.y-hitBox.srcY,Graphics.TOP|Graphics.LEFT);
			}
		}
		g.translate(cursorPos[0][0],cursorPos[1][0]);

		drawHud(g);
		if(chapter==5&&eventTimer!=0) {
			drawEffects(g);
		}
		g.setClip(0,0,screenWidth,screenHeight);
		if((displayFlags&0x08)==0x08) {
			drawMenuItems(g,8);
		}
		drawPanels(g);

		// The header is drawn only when called from paint; buffer redraws leave it out.
		if(forNextLevel) {
			drawHeader(g,11,10,(byte)29);
		}
	}

    /* ====================================================================
     * Rendering
     * ==================================================================== */

    /**
     * Draws the drop particles that are currently on screen.
     */
    private static final void drawEffects(Graphics graphics)
    {
        // The anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). Drops with negative y are
        // skipped, and each uses a fixed 7 by 6 window of the HUD sheet.
        for(int drop = 0; drop < dropPos[0].length; drop++)
            if(dropPos[1][drop] >= 0) {
                graphics.setClip(dropPos[0][drop], dropPos[1][drop], 7, 6);
                graphics.drawImage(tileImages[tileImages.length - 3], dropPos[0][drop] - 25, dropPos[1][drop] - 51, 20);
            }
    }

    /**
     * Draws all entity sprites for the current level state, translating
     * the graphics context by the camera offset.
     */
    private static final void drawEntities(Graphics graphics)
    {
        // Draws only the floor cells that updateScrollRegions collected, into a buffer that
        // already holds the rest of the terrain.
        int shapeIdx;
        short shiftX = cursorPos[0][2];
        short shiftY = cursorPos[1][2];
        Object[] entityArray = cellList.snapshot();

        // After a scroll the previous frame's terrain is first copied shifted by the scroll
        // amount, so only the uncovered strips need drawing. The shift is zeroed so it is applied
        // once.
        if(shiftX != 0 || shiftY != 0) {
            cursorPos[0][2] = 0;
            cursorPos[1][2] = 0;
            graphics.drawImage(backBuffers[1 - backIndex], shiftX, shiftY, 20);
        }
        // The camera translation must be undone after the loop before the full-screen clip is
        // restored, because setClip is applied in translated coordinates.
        graphics.translate(-cursorPos[0][0], -cursorPos[1][0]);
        for(int entity = 0; entity < entityCount; entity++) {
            shapeIdx = cellData[entityShape[entity]] & 0xff;
            short[] position = (short[])entityArray[entity];
            graphics.setClip(position[0], position[1], 26, 14);
            // Each floor tile is a 26 by 14 window of tileImages[0]; the frame comes from the
            // cell's data byte through animSets[0].
            graphics.drawImage(tileImages[0], position[0] - animSets[0][0][shapeIdx], position[1] - animSets[0][1][shapeIdx], 20);
        }
        graphics.translate(cursorPos[0][0], cursorPos[1][0]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Renders a single sprite clipped to its bounds.
     */
    private static final void drawSprite(Graphics graphics, HitBox glyphSprite)
    {
        // The clip keeps only this frame of the sheet, which is offset by its source position.
        graphics.setClip(glyphSprite.x, glyphSprite.y, glyphSprite.width, glyphSprite.height);
        graphics.drawImage(tileImages[glyphSprite.imageId], glyphSprite.x - glyphSprite.srcX, glyphSprite.y - glyphSprite.srcY, 20);
    }

    /**
     * J2ME framework paint() callback. Renders the current display state
     * from the double buffers.
     */
    public final void paint(Graphics graphics)
    {
        // While renderThread loads (dirty), only mode 2 is drawn, which keeps the loading panel
        // visible.
        if(!dirty) {
            switch(displayFlags & 7) {
            case 2:
                drawScreen(graphics);
                return;

            case 3:
                // 0x200 without 0x20 is the shrink state 515. The world is drawn using the other
                // buffer, then the shrinking image in backBuffers is drawn over it at
                // animTable[9], and backIndex is swapped back so nothing else changes.
                if((displayFlags & 544) == 512) {
                    backIndex = (byte)(1 - backIndex);
                    animPhase = 0;
                    drawWorld(graphics, true);
                    backIndex = (byte)(1 - backIndex);
                    graphics.setClip(0, 0, screenWidth, screenHeight - animTable[0][3]);
                    graphics.drawImage(backBuffers[backIndex], animTable[9][0], Math.max(animTable[9][1], 0), 20);
                    drawHeader(graphics, 0, -1, (byte)28);
                } else {
                    drawScreen(graphics);
                    drawHeader(graphics, 11, 10, (byte)29);
                }
                return;

            case 1:
                drawWorld(graphics, true);
                return;

            case 4:
                drawBackground(graphics);
                return;
            }
        } else if((displayFlags & 7) == 2)
            drawScreen(graphics);
    }

    /* ====================================================================
     * Animation step
     * ==================================================================== */

    /**
     * Advances one step of the panel animation with the given index.
     */
    private static void updateAnimation(int index)
    {
        // animDir > 0 slides header panels 0 and 11 upward. Otherwise case 1 shrinks the buffer
        // image, and cases 0 and 11 slide the panels down. Each call does one step, and animDir
        // becomes 0 when a step reaches its limit.
        int meterIndex;
        if(animDir > 0)
            switch(index) {
            case 0:
            case 11:
                // Moves up 3 per frame and stops at the table's second-last entry; the paired row
                // 9 or 10 grows by 2 up to its entry 7.
                animTable[index][1] -= 3;
                if(animTable[index][1] <= animTable[index][animTable[index].length - 2]) {
                    animTable[index][1] = animTable[index][animTable[index].length - 2];
                    animDir = 0;
                } else
                    animDir = 1;
                meterIndex = index != 0 ? 10 : 9;
                animTable[meterIndex][1] += 2;
                if(animTable[meterIndex][1] >= animTable[meterIndex][7]) {
                    animTable[meterIndex][1] = animTable[meterIndex][7];
                    // 19 - meterIndex is the other of rows 9 and 10; its origin is reset once this
                    // one finishes.
                    animTable[19 - meterIndex][0] = 0;
                    animTable[19 - meterIndex][1] = 0;
                } else
                    animDir = 1;
                break;
            }
        else
            switch(index) {
            case 1:
                // A negative y (set by changeState case 3) is a first frame that only resets y to
                // 0.
                if(animTable[9][1] >= 0) {
                    int meterWidth = animTable[9][4] - animTable[9][0];
                    int meterHeight = animTable[9][5] - animTable[9][1];
                    int halfWidth = meterWidth >> 1;
                    int halfHeight = meterHeight >> 1;
                    graphicsBuffers[backIndex].setClip(0, 0, screenWidth, screenHeight);
                    // Stops once half the width would fall below animTable[9][2] or the height
                    // would reach 0, then sets redraw so run moves to the next phase.
                    if(halfWidth < animTable[9][2] || halfHeight <= 0) {
                        animTable[9][1] = animTable[9][5];
                        animTable[9][0] = animTable[9][4];
                        redraw = true;
                        return;
                    }
                    // Halves the image by taking every other pixel of every other row, then draws
                    // it back at the top left. Example: 132 by 176 becomes 66 by 88, anchored to
                    // the bottom-right corner held in entries 4 and 5.
                    int[] pixelsIn = new int[meterWidth * meterHeight];
                    int[] pixelsOut = new int[halfWidth * halfHeight];
                    backBuffers[backIndex].getRGB(pixelsIn, 0, meterWidth, 0, 0, meterWidth, meterHeight);
                    int outIdx = 0;
                    int inIdx = 0;
                    for(int row = 0; row < halfHeight; outIdx += halfWidth) {
                        int col = 0;
                        for(inIdx = row * meterWidth * 2; col < halfWidth; col++)
                            pixelsOut[outIdx + col] = pixelsIn[inIdx + col * 2];
                        row++;
                    }

                    graphicsBuffers[backIndex].drawRGB(pixelsOut, 0, halfWidth, 0, 0, halfWidth, halfHeight, false);
                    animTable[9][0] = (short)(animTable[9][4] - halfWidth);
                    animTable[9][1] = (short)(animTable[9][5] - halfHeight);
                    animDir = -1;
                } else
                    animTable[9][1] = 0;
                break;
            case 0:
            case 11:
                // Slides down 4 per frame and stops at the table's last entry.
                animTable[index][1] += 4;
                if(animTable[index][1] >= animTable[index][animTable[index].length - 1]) {
                    animTable[index][1] = animTable[index][animTable[index].length - 1];
                    animDir = 0;
                } else
                    animDir = -1;
                break;
            }
    }

    /**
     * Renders the offscreen buffer content for the current display state.
     */
    private static void handleStateChange()
    {
        // Prepares the back buffer before changeState. Leaving the pause overlay (9) redraws plain
        // gameplay, and leaving the splash (4) keeps the last splash image and drops the images.
        switch(displayFlags) {
        case 9:
            displayFlags = 1;
            try {
                drawWorld(graphicsBuffers[backIndex], false);
                drawHeader(graphicsBuffers[backIndex], -1, 10, (byte)-1);
            }
            catch(Exception e) {}
            break;

        case 4:
            drawBackground(graphicsBuffers[backIndex]);
            letterImages = null;
            break;
        }
        System.gc();
    }

    /**
     * Performs a game-mode state transition. Loads resources for the new
     * mode and sets the display mode.
     */
    private void changeState()
    {
        try {
            // Chosen by the low three bits of nextMode; the higher bits only reach displayFlags at
            // the end.
            switch(nextMode & 7) {
            case 1:
                // 546 is the menu screen with the 0x200 loading panel (0x222). altIndex counts the
                // progress that drawPanels shows.
                displayFlags = 546;
                altIndex = 0;
                animState = (menuPage & 16) != 0 ? (byte)8 : (byte)13;
                pathLength = (byte)screenTexts[animState].length;
                redraw = false;
                repaintAndWait(-1);
                closeResource();
                // Bit 32 keeps the level that is already loaded; clearing the previous view origin
                // forces a full terrain redraw.
                if((menuPage & 32) != 0) {
                    cursorPos[0][1] = -1;
                    cursorPos[1][1] = -1;
                } else {
                    // Reading the save first sets chapter from its first byte, so the matching
                    // level is loaded below.
                    if((menuPage & 64) != 0)
                        loadGame();
                    initLevel();
                    initLevelTable();
                    repaintAndWait(-1);
                    closeResource();
                    // Tile images are loaded once and kept for later levels, with a repaint after
                    // each for progress.
                    if(tileImages == null && openResource("/ts", 0)) {
                        System.gc();
                        tileImages = new Image[dataStream.readByte()];
                        for(int level = 0; level < tileImages.length; level++) {
                            tileImages[level] = readImage(true);
                            repaintAndWait(-1);
                        }
                    }
                    closeResource();
                    System.gc();
                    resetState();
                    loadLevel(chapter);
                    // false locks each switch unless it is in mode 2. Chapter 5 then unlocks all
                    // switches and locks 0, 2 and 5 again.
                    resetCells(false);
                    if(chapter == 5) {
                        resetCells(true);
                        switchStates[0] = 24;
                        switchStates[2] = 24;
                        switchStates[5] = 24;
                    }
                    // After the level exists, the rest of the save is applied over it. A new game
                    // (bit 16) deletes an old store and clears the save bit 4 (-5 is ~4).
                    if((menuPage & 64) != 0) {
                        loadGame();
                        restoreFromSaveData();
                    } else if((menuPage & 16) != 0 && openRecordStore(false)) {
                        closeRecordStore();
                        deleteRecordStore();
                        menuPage &= -5;
                    }
                }
                menuPage |= 2;
                // Waits until the progress count reaches the last value of animTable[8], pausing
                // 80 ms per extra step.
                while(altIndex < animTable[8][animTable[8].length - 1])
                    repaintAndWait(80);

                animPhase = 0;
                // The same per-frame pipeline as gameplay builds the first terrain and sprite
                // lists into the other buffer.
                clearVisited();
                rebuildHitLists();
                updateScrollRegions();
                sortDrawables();
                graphicsBuffers[1 - backIndex].setClip(0, 0, screenWidth, screenHeight);
                drawEntities(graphicsBuffers[1 - backIndex]);
                subState = 0;
                repaintAndWait(-1);
                animState = (menuPage & 16) != 0 ? (byte)3 : (byte)14;
                // 162 asks yes/no (text 3) after a new game, and 98 shows the chapter message
                // (text 14). Both keep the menu-screen low bits 2.
                nextMode = ((menuPage & 16) != 0 ? 160 : 96) | 2;
                pathLength = (byte)screenTexts[animState].length;
                menuPage &= 7;
                if(animState == 14) {
                    // Byte 10 of row 1 in text 14 becomes glyph 2 + chapter, and row 2 is replaced
                    // by row chapter of table 21.
                    screenTexts[animState][1][10] = (byte)(2 + chapter);
                    screenTexts[animState][2] = screenTexts[21][chapter];
                }
                break;

            case 2:
                // animSets is read once. Its last table becomes animTable below, which drawing
                // code needs from here on.
                if(animSets == null) {
                    animSets = new short[15][][];
                    readArray("/et", (byte)0, (byte)0, animSets, (short)0);
                }
                for(int level = 0; level < screenTexts.length; level++) {
                    if(level == 0) {
                        for(int pos = 0; pos < screenTexts[0].length; pos++)
                            decodeRow(screenTexts[0][pos], pos < 28 && pos >= 16 ? 1 : 0);
                    } else {
                        for(int pos = 0; pos < screenTexts[level].length; pos++)
                            decodeRow(screenTexts[level][pos], 1);
                    }
                }
                colorTable = new int[][] {
                    new int[] {5667647, 5604153, 4549166, 4087338, 4282418, 3887407, 4283951},
                    new int[] {6987081, 6989890, 5998400, 5469502, 5270846, 4940093, 3360295},
                    new int[] {9730655, 14182400, 13816530, 15592679, 13816530, 9342606},
                    new int[] {3033373, 5604153, 4549166, 15526360},
                    new int[] {5604153, 2243093, 15592679, 4283951, 4087338, 4087338},
                    new int[] {14606046, 11974321, 16250864, 14606046, 11974321, 11908533, 8684419, 16777215, 11908533, 8684419, 6117464},
                    new int[] {-12689878, -2149358, -14074340},
                    new int[] {14275794, 15592425, 13881036, 16514041, 15065825, 4282418, 5604153, 4549166, 3033373, 4282418}
                };
                animTable = animSets[animSets.length - 1];
                if(hudImages == null && openResource("/ms", 0)) {
                    hudImages = new Image[dataStream.readByte()];
                    for(int level = 0; level < hudImages.length; level++)
                        hudImages[level] = readImage(true);
                }
                closeResource();
                // Keeps a running animation direction, otherwise starts the slide-in (1).
                animDir = animDir != 0 ? animDir : 1;
                animState = 1;
                pathLength = (byte)screenTexts[animState].length;
                menuCursor = 0;
                subState = 2;
                redraw = false;
                break;

            case 3:
                animDir = -1;
                try {
                    // Draws the header into the back buffer, then sets the shrink origin to -1 so
                    // the first updateAnimation(1) call only resets it.
                    drawHeader(graphicsBuffers[backIndex], 0, 9, (byte)-1);
                }
                catch(Exception e) {}
                animTable[9][1] = -1;
                animPhase = 2;
                break;

            case 4:
                byte maxChapterIdx = 1;
                if(openResource("/ls", 0)) {
                    maxChapterIdx = dataStream.readByte();
                    letterImages = new Image[maxChapterIdx];
                    for(int level = 0; level < maxChapterIdx; level++)
                        letterImages[level] = readImage(true);
                }
                closeResource();
                // Shifts bind looser than minus, so this is 4 | ((count - 1) << 4). Example: 2
                // images give 20, which run's case 20 counts down.
                nextMode = 4 | maxChapterIdx - 1 << 4;
                redraw = false;
                break;
            }
            // Every case ends here, so the new mode takes effect only after its resources are
            // loaded.
            displayFlags = nextMode;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the task text rows and picks the current row set for the level type.
     */
    private static void initLevelTable()
    {
        // Task rows use font 2, the same font drawPanels draws chatText with.
        for(int row = 0; row < taskTexts.length; row++)
            for(int col = 0; col < taskTexts[row].length; col++)
                decodeRow(taskTexts[row][col], 2);

        // Facing values 0 to 4 choose row sets 0, 3, 5, 7 and 9. Facing 5 keeps the previous set
        // and marks none in taskStates.
        switch(chapter) {
        case 0:
            currentLevel = 0;
            break;

        case 1:
            currentLevel = 3;
            break;

        case 2:
            currentLevel = 5;
            break;

        case 3:
            currentLevel = 7;
            break;

        case 4:
            currentLevel = 9;
            break;
        }
        taskStates = new byte[taskTexts.length];
        // -1 marks the first step as new; checkProgress then turns it into 1 and plays a sound.
        if(chapter != 5)
            taskStates[currentLevel] = -1;
    }

    /**
     * Resets the path cursor and allocates the first row.
     */
    private static void initPathCursor()
    {
        // Starts the reveal at row 0. Byte 1 gets glyph 98 as a marker after the shown text, and
        // byte 2 gets -1, which stops drawTileRow as long as 255 exceeds the glyph count.
        revealCol = 0;
        revealRow = 0;
        menuCursor = 0;
        chatText = new byte[taskTexts[currentLevel].length][];
        chatText[revealRow] = new byte[taskTexts[currentLevel][revealRow].length];
        chatText[revealRow][revealCol + 1] = 98;
        chatText[revealRow][revealCol + 2] = -1;
    }

    /* ====================================================================
     * Miscellaneous helpers
     * ==================================================================== */

    /**
     * Repaints synchronously and advances the step counter. Optionally
     * sleeps for the given number of milliseconds.
     */
    private void repaintAndWait(int delay)
    {
        // serviceRepaints blocks until paint has run, so each call shows one progress step.
        repaint();
        serviceRepaints();
        // Capped one past the last value of animTable[8], which ends the wait loop in changeState.
        altIndex = (byte)Math.min(altIndex + 1, animTable[8][animTable[8].length - 1] + 1);
        if(delay != -1)
            try { Thread.sleep(delay); }
            catch(Exception e) { }
    }

    /**
     * Reveals the next cell of the current row set. Returns false once
     * everything has been revealed.
     */
    private static boolean advancePath()
    {
        // Each call reveals one glyph of the current row and moves the marker after it. At a row
        // end it starts the next row. Returns true while revealing, false once everything is
        // shown.
        if(revealRow < taskTexts[currentLevel].length) {
            revealCol++;
            if(revealCol < chatText[revealRow].length) {
                chatText[revealRow][revealCol] = taskTexts[currentLevel][revealRow][revealCol];
                // Glyphs with byte values of 81 and up are copied together with the next one in
                // the same step. Bytes are signed, so values from 128 up are not included.
                while(taskTexts[currentLevel][revealRow][revealCol] >= 81) {
                    revealCol++;
                    chatText[revealRow][revealCol] = taskTexts[currentLevel][revealRow][revealCol];
                }
                if(revealCol + 1 < chatText[revealRow].length) {
                    chatText[revealRow][revealCol + 1] = 98;
                    if(revealCol + 2 < chatText[revealRow].length)
                        chatText[revealRow][revealCol + 2] = -1;
                    else if(revealRow + 1 < chatText.length) {
                        chatText[revealRow + 1] = new byte[taskTexts[currentLevel][revealRow + 1].length];
                        chatText[revealRow + 1][1] = -1;
                    }
                } else if(revealRow + 1 < chatText.length) {
                    chatText[revealRow + 1] = new byte[taskTexts[currentLevel][revealRow + 1].length];
                    chatText[revealRow + 1][1] = -1;
                }
            } else {
                revealRow++;
                // Scrolling starts after row 5 and stops at chatText.length - 6.
                if(revealRow > 5 && menuCursor < (chatText.length - 5) - 1)
                    menuCursor++;
                if(revealRow >= chatText.length) {
                    // Setting revealRow past the length makes later calls fall through both checks and
                    // return false.
                    revealRow = (byte)(chatText.length + 1);
                    // This copies the row references back into the current set, so taskTexts and
                    // chatText share the same rows afterwards.
                    System.arraycopy(chatText, 0, taskTexts[currentLevel], 0, taskTexts[currentLevel].length);
                    return true;
                }
                revealCol = 1;
                chatText[revealRow] = new byte[taskTexts[currentLevel][revealRow].length];
                chatText[revealRow][revealCol] = taskTexts[currentLevel][revealRow][revealCol];
                if(revealCol + 1 < chatText[revealRow].length) {
                    chatText[revealRow][revealCol + 1] = 98;
                    if(revealCol + 2 < chatText[revealRow].length)
                        chatText[revealRow][revealCol + 2] = -1;
                    else if(revealRow + 1 < chatText.length) {
                        chatText[revealRow + 1] = new byte[taskTexts[currentLevel][revealRow + 1].length];
                        chatText[revealRow + 1][1] = -1;
                    }
                } else if(revealRow + 1 < chatText.length) {
                    chatText[revealRow + 1] = new byte[taskTexts[currentLevel][revealRow + 1].length];
                    chatText[revealRow + 1][1] = -1;
                }
            }
            // Select (32) or fire (16) skips to the end: the next call goes to the copy-all branch
            // below.
            if((inputFlags & 32) != 0 || (inputFlags & 16) != 0) {
                revealRow = (byte)taskTexts[currentLevel].length;
                inputFlags = 0;
            }
            return true;
        }
        // Runs once after the reveal: chatText becomes a full copy, the view scrolls to the last
        // page, and revealRow moves past the length so later calls just return false.
        if(revealRow == taskTexts[currentLevel].length) {
            chatText = new byte[taskTexts[currentLevel].length][];
            for(int i2 = 0; i2 < chatText.length; i2++) {
                chatText[i2] = new byte[taskTexts[currentLevel][i2].length];
                System.arraycopy(taskTexts[currentLevel][i2], 0, chatText[i2], 0, taskTexts[currentLevel][i2].length);
            }
            pathLength = (byte)chatText.length;
            // Scrolls to show the last rows. For example, 9 rows give an menuCursor of 3; fewer than
            // 7 rows give 0.
            menuCursor = (byte)Math.max(pathLength - 5 - 1, 0);
            revealRow++;
        }
        return false;
    }

    /**
     * Moves the drop particles upwards and respawns at most one finished
     * drop at the bottom edge at a random horizontal position.
     * Only active for level type 5 while the drop timer is non-zero.
     */
    private static void spawnDrops()
    {
        // Drops move only in world modes with an odd display value, only for chapter 5, and only
        // while eventTimer is nonzero.
        if((displayFlags & 1) == 1 && chapter == 5 && eventTimer != 0) {
            // A new Random per call, seeded by the runtime.
            Random random = new Random();
            boolean extraDrop = true;
            for(int level = 0; level < dropPos[0].length; level++)
                if(dropPos[1][level] > 0)
                    dropPos[1][level] -= 5;
                else if(extraDrop && (eventTimer < 0 || (eventTimer & 3) == 0)) {
                    int amount = Math.abs(random.nextInt());
                    // Chooses a random x inside one of four quarters: amount mod the quarter width
                    // plus 0 to 3 quarters. Example: width 132, amount 100 gives 1 + 3*33 = 100.
                    dropPos[0][level] = (short)((amount % (screenWidth >> 2)) + (amount >> 5 & 3) * (screenWidth >> 2));
                    dropPos[1][level] = screenHeight;
                    extraDrop = false;
                }
        }
    }

    /**
     * On gameThread this loops until running is false. On renderThread it runs one gameplay load
     * and clears dirty.
     */
    public final void run() {
        if (Thread.currentThread() == gameThread) {
            startTime = System.currentTimeMillis();
            while (running) {
                int delay = 10;
                try {
                    // Frame logic runs only when nothing is pending, which means displayFlags
                    // already equals nextMode.
                    if (active && displayFlags == nextMode) {
                        for (; !eventStack.empty(); onKeyState((Integer) eventStack.pop(), true));
                        // Select with no animation and no loading sets the confirm bit.
                        // updateState then handles it after this frame's repaint.
                        if ((inputFlags & 32) != 0 && animDir == 0 && !dirty) {
                            subState |= 8;
                            inputFlags = 0;
                        } else {
                            // dt is +1 for up or no vertical key, and -1 when down (bit 1) is
                            // held. Example: up gives 1 - 0 = 1, and down gives 1 - 2 = -1.
                            byte dt = (byte) (1 - ((inputFlags & 3) >> 1 << 1));
                            switch (displayFlags) {
                                case 1:  // gameplay
                                    if (animDir != 0) {
                                        // During the header slide the game is frozen; everything
                                        // else waits for animDir 0.
                                        updateAnimation(11);
                                        break;
                                    }
                                    if (lastKey != 0) {
                                        matchCheatKey(lastKey);
                                        lastKey = 0;
                                    }
                                    // The task-text key opens unread tasks only. State 3 marks the
                                    // task as read, and 288 adds the text panel.
                                    if ((inputFlags & 64) != 0) {
                                        if (taskStates[currentLevel] == 1 || taskStates[currentLevel] == 2) {
                                            initPathCursor();
                                            nextMode |= 288;
                                            pathLength = (byte) chatText.length;
                                            taskStates[currentLevel] = 3;
                                        }
                                    } else {
                                        // Bit 512 is digit '0' (bit 9), which toggles sound
                                        // instead of moving.
                                        if ((inputFlags & 512) != 0) {
                                            soundOn = !soundOn;
                                            inputFlags = 0;
                                        } else {
                                            updateUnitState();
                                        }
                                    }
                                    // Fixed per-frame order: clear guards, rebuild sprite lists,
                                    // collect terrain strips, sort, draw terrain, then check
                                    // goals.
                                    clearVisited();
                                    rebuildHitLists();
                                    updateScrollRegions();
                                    sortDrawables();
                                    drawEntities(graphicsBuffers[backIndex]);
                                    checkProgress();
                                    break;
                                case 2:
                                    delay = 150;
                                    if (animDir != 0) {
                                        if (subState != 3) {
                                            updateAnimation(0);
                                            break;
                                        }
                                        updateAnimation(11);
                                    }
                                    break;
                                case 3:
                                    if (animDir != 0) {
                                        updateAnimation(11);
                                        break;
                                    }
                                    nextMode = 2;
                                    break;
                                case 4:
                                    // Holds the splash for 1.5 s, then asks for the menu screen.
                                    Thread.sleep(1500);
                                    nextMode = 2;
                                    break;
                                case 9:
                                case 10:
                                    delay = 150;
                                    if ((inputFlags & 3) != 0) {
                                        // Up decrements and down increments the selection,
                                        // wrapping within 0 to 3. Example: dt -1 gives 1 - 2 = -1,
                                        // so subState - (-1) moves down.
                                        subState = (subState - (byte) (1 - ((dt & 3) >> 1 << 1)) + 4) % 4;
                                    }
                                    inputFlags = 0;
                                    break;
                                case 18:
                                    // Left (bit 3) selects the hidden entry 3 and confirms at
                                    // once, which leaves the sub-menu.
                                    if ((inputFlags & 8) != 0) {
                                        subState = 11;
                                    } else {
                                        if ((inputFlags & 3) != 0) {
                                            // -1 for up and +1 for down. Entries whose menuPage
                                            // bit is clear are skipped, so the cursor cycles over
                                            // the enabled ones among three.
                                            byte sign = (byte) (((inputFlags & 3) >> 1 << 1) - 1);
                                            subState = (subState + sign + 3) % 3;
                                            while ((menuPage & 1 << subState) == 0) {
                                                subState = (subState + sign + 3) % 3;
                                            }
                                        }
                                    }
                                    inputFlags = 0;
                                    break;
                                case 20: {
                                    Thread.sleep(2000);
                                    // Each pass lowers the splash stage held in bits 4 and up, so
                                    // the next image shows after 2 s; reaching 0 leaves mode 4.
                                    int loc = displayFlags >> 4;
                                    if (--loc >= 0) {
                                        nextMode = 4 | loc << 4;
                                        displayFlags = nextMode;
                                    }
                                    break;
                                }
                                case 97:
                                case 98:
                                    delay = 150;
                                    if ((inputFlags & 3) != 0) {
                                        if (pathLength > 5) {
                                            // Scrolls by one row within 0 to pathLength - 5, the
                                            // first row of the last five-row page.
                                            menuCursor = (byte) Math.min(Math.max(menuCursor - dt, 0), pathLength - 5);
                                        }
                                    }
                                    inputFlags = 0;
                                    // Text 20 is the rain panel. Drops keep falling there, and
                                    // eventTimer wraps to 127 so it never stops at 1.
                                    if (animState == 20) {
                                        spawnDrops();
                                        eventTimer--;
                                        if (eventTimer == 1) {
                                            eventTimer = 127;
                                        }
                                    }
                                    break;
                                case 161:
                                case 162:
                                    delay = 150;
                                    // Left or right (bits 2 and 3) switches between buttons 0 and
                                    // 1.
                                    if ((inputFlags >> 2 & 3) != 0) {
                                        subState = 1 - (subState & 7);
                                    }
                                    inputFlags = 0;
                                    break;
                                case 289:
                                    // Scrolling works only after the reveal finishes; pages are
                                    // six rows tall here.
                                    if (!advancePath() && (inputFlags & 3) != 0) {
                                        if (pathLength > 6) {
                                            menuCursor = (byte) Math.min(Math.max(menuCursor - dt, 0), pathLength - 5 - 1);
                                        }
                                    }
                                    break;
                                case 515:
                                    if (animDir != 0) {
                                        // First the image shrinks (case 1) until redraw is set,
                                        // then the header slides (case 0). Afterwards gameplay
                                        // starts with the other buffer and a slide-in.
                                        if (!redraw) {
                                            updateAnimation(1);
                                            break;
                                        }
                                        updateAnimation(0);
                                        break;
                                    }
                                    nextMode = 1;
                                    displayFlags = 1;
                                    drawEntities(graphicsBuffers[backIndex]);
                                    backIndex = (byte) (1 - backIndex);
                                    animDir = 1;
                                    animPhase = 0;
                                    break;
                                case 544:
                                    if (dirty) {
                                        inputFlags = 0;
                                    }
                                    break;
                                default:
                                    delay = 1500;
                                    break;
                            }
                        }
                        // Releases are applied only once no press is pending, so a press and
                        // release in the same frame still register for one frame.
                        for (; !deferredStack.empty() && eventStack.empty(); onKeyState((Integer) deferredStack.pop(), false));
                        if (running && active) {
                            repaint();
                            serviceRepaints();
                        }
                        if ((subState & 8) == 8) {
                            // updateState runs after the repaint, so the frame that showed the
                            // press is drawn first. Both stacks are replaced to drop keys that
                            // arrived meanwhile.
                            updateState();
                            subState &= -9;
                            inputFlags = 0;
                            eventStack = new Stack();
                            deferredStack = new Stack();
                        }
                        if (displayFlags != nextMode && !dirty) {
                            // Switching the low bits needs changeState. Only higher bits
                            // (overlays) are copied directly.
                            if ((displayFlags & 7) != (nextMode & 7)) {
                                try {
                                    if ((nextMode & 7) != 1) {
                                        handleStateChange();
                                        changeState();
                                    } else {
                                        // switching into gameplay is loaded on a second thread
                                        dirty = true;
                                        // Loading gameplay runs on renderThread while dirty blocks
                                        // further switches; this loop keeps running, and paint
                                        // keeps showing the loading panel.
                                        renderThread = new Thread(instance);
                                        renderThread.start();
                                        Thread.sleep(100);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                delay = 300;
                            } else {
                                displayFlags = nextMode;
                            }
                        }
                    }
                    // startTime now holds the frame's elapsed ms. sleepMs keeps the delay minus
                    // that, clamped to 1..delay. Example: delay 150, 40 ms elapsed gives 110; 200
                    // ms gives 1.
                    startTime = (int) (System.currentTimeMillis() - startTime);
                    short sleepMs = (short) Math.max(1, Math.min(delay - startTime, delay));
                    if (displayFlags == 1) {
                        // Game time and the countdown only advance in plain gameplay.
                        // timeLeft is only counted down while positive and stops at 0.
                        // checkProgress treats 0 as a loss, so -1 means there is no time limit.
                        playTime += startTime + sleepMs;
                        // Sleeping and work time both count toward the limit.
                        if (timeLeft > 0) {
                            timeLeft = Math.max(timeLeft - (startTime + sleepMs), 0);
                        }
                    }
                    Thread.sleep(sleepMs);
                    startTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (Thread.currentThread() == renderThread) {
            try {
                handleStateChange();
                changeState();
                Thread.sleep(100);
                dirty = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides win, loss and stage advances once per gameplay frame. A non-zero outcome means the
     * outcome is already fixed, so nothing more is checked.
     */
    private static final void checkProgress() {
        // Runs once per gameplay frame after all moves, so goals reflect this frame's state.
        boolean flag = false;
        if (outcome != 0) {
            return;
        }
        // -1 marks a task step that has just begun. It becomes 1 (unread, blinking) and sets flag
        // so the sound plays below.
        if (taskStates[currentLevel] == -1) {
            taskStates[currentLevel] = 1;
            flag = true;
        }
        // Loss when the player is dying or time has run out; timeLeft -1 then stops the countdown
        // and hides the timer.
        if (unitStates[selectedIndex] == 128 || timeLeft == 0) {
            outcome = -1;
            timeLeft = -1;
        } else {
            switch (chapter) {
                case 0:
                    // In step 1 switch 1 is kept in mode 3 (24) unless it is in mode 2.
                    if (currentLevel == 1 && (switchStates[1] >> 3 & 3) != 2) {
                        switchStates[1] = 24;
                    }
                    // Chapter 0 is won on cell 1058 with every enemy gone and time left. Otherwise
                    // clearing the enemies in step 1 moves on to step 2.
                    if (playerCell == 1058 && activeUnits == 0 && timeLeft > 0) {
                        outcome = 1;
                    } else if (activeUnits == 0 && currentLevel == 1) {
                        currentLevel++;
                        taskStates[currentLevel] = -1;
                    }
                    break;
                case 1:
                    if (activeUnits == 0 && currentLevel == 3) {
                        currentLevel++;
                        taskStates[currentLevel] = -1;
                        break;
                    }
                    break;
                case 3:
                    if (countdown == 0 && timeLeft > 0 && currentLevel == 7) {
                        currentLevel++;
                        taskStates[currentLevel] = -1;
                        break;
                    }
                    break;
                case 4:
                    // The selected unit's cellBounds must lie in [25,27] for index 0 and in [28,30]
                    // for index 2.
                    if (boundsTable[2][unitObject[selectedIndex]] < 28 || boundsTable[0][unitObject[selectedIndex]] < 25 || boundsTable[2][unitObject[selectedIndex]] > 30 || boundsTable[0][unitObject[selectedIndex]] > 27) {
                        // Outside the target box nothing happens this frame.
                        break;
                    } else {
                        if (currentLevel == 9) {
                            currentLevel++;
                            taskStates[currentLevel] = -1;
                            switchStates[6] = 24;
                            break;
                        } else if (currentLevel != 11 || taskStates[currentLevel] < 3) {
                            break;
                        } else {
                            // eventTimer is 0 when idle. Setting it to 50 starts a countdown
                            // decremented once per frame, and the stage advances when it reaches
                            // 1.
                            if (eventTimer == 0) {
                                eventTimer = 50;
                                break;
                            } else if (eventTimer == 1) {
                                currentLevel++;
                                taskStates[currentLevel] = -1;
                                eventTimer = -1;
                                break;
                            } else {
                                eventTimer--;
                                break;
                            }
                        }
                    }
                case 5:
                    // Chapter 5 waits inside its own box: 50 frames of drops, then the rain panel
                    // (text 20) with the timer set to 127.
                    if (boundsTable[2][unitObject[selectedIndex]] < 44 || boundsTable[0][unitObject[selectedIndex]] < 30 || boundsTable[2][unitObject[selectedIndex]] > 46 || boundsTable[0][unitObject[selectedIndex]] > 32) {
                        break;
                    } else {
                        if (eventTimer == 0) {
                            eventTimer = 50;
                            dropPos = new short[2][20];
                            break;
                        } else {
                            if (eventTimer == 1) {
                                nextMode |= 96;
                                animState = 20;
                                eventTimer = 127;
                                break;
                            } else {
                                eventTimer--;
                                spawnDrops();
                                break;
                            }
                        }
                    }
            }
        }
        // Any fixed outcome opens the 0x60 message panel: text 17 for a loss, or 18 for a win,
        // which advances chapter on close.
        if (outcome < 0) {
            animState = 17;
            nextMode |= 96;
        } else {
            if (outcome > 0) {
                nextMode |= 96;
                animState = 18;
            }
        }
        if (flag) {
            playSound(4);
            // Entering step 0 also shows text 19 right away.
            if (currentLevel == 0) {
                animState = 19;
                nextMode |= 96;
            }
        }
    }

    /**
     * -1 in timeLeft disables the time limit.
     */
    private static void resetState() {
        // Called before each level load, so no timer, input or ability carries over from an
        // earlier chapter.
        outcome = 0;
        inputFlags = 0;
        playTime = 0L;
        timeLeft = -1L;
        freeSlotStart = 0;
        showSight = false;
        cheatIndex = 0;
        canAttack = false;
        charges = 0;
    }

    /**
     * Reads level index from "/l" + index. Bytes are consumed in a fixed order, so any header or
     * cell change must match the file exactly.
     */
    private static void loadLevel(int index) {
        short[] cell = new short[2];
        int groupIndex = 0;
        Random random = new Random();
        short[] buffer = new short[4];
        // Chapter 0 begins without attacks; useItem kind 10 enables them.
        if (chapter != 0) {
            canAttack = true;
            charges = 4;
        }
        // Chapter 3's countdown starts at 0 and counts the kind 2 and 3 objects read below.
        countdown = (chapter == 3 ? 0 : -1);
        keyCount = 0;
        eventTimer = 0;
        try {
            openResource(new StringBuffer().append("/l").append(index).toString(), 0);
            mapCols = dataStream.readShort();
            mapRows = dataStream.readShort();
            // This header short is read and not kept, as is the byte after itemCount.
            dataStream.readShort();
            short spawnTotal = dataStream.readShort();
            gridWidth = dataStream.readShort();
            unitCount = dataStream.readShort();
            itemCount = dataStream.readShort();
            dataStream.readByte();
            // Object and unit slots share one index space; item bounds follow at totalCells +
            // spawn index.
            int totalCells = gridWidth + unitCount;
            activeUnits = unitCount - 1;
            visited = new byte[totalCells];
            cellBounds[0] = 14;
            cellBounds[1] = 7;
            // The playfield runs from x 14 to mapCols * 28 - 14 and from y 7 to mapRows * 7, using
            // 28 by 7 pixel cells. With mapCols 10, cellBounds[2] is 266.
            cellBounds[2] = (short) (mapCols * 28 - cellBounds[0]);
            // rows * 7 because each cell row is 7 pixels tall.
            cellBounds[3] = (short) (mapRows * 7);
            cellFlags = new byte[mapCols * mapRows];
            cellData = new byte[cellFlags.length];
            cellIndex = new short[cellFlags.length];
            itemState = new byte[2][spawnTotal];
            entityData = new short[4][spawnTotal];
            boundsTable = new short[4][totalCells + spawnTotal];
            basePos = new short[2][totalCells];
            cellKind = new byte[totalCells];
            unitHealth = new byte[unitCount];
            queue = new short[gridWidth];
            cellPositions = new short[unitCount];
            unitObject = new short[unitCount];
            unitStates = new short[unitCount];
            reachCells = new short[unitCount][];
            pathCurves = new short[4][2][8][];
            pathOffsets = new byte[4][2][8][];
            pathWeights = new byte[4][2][8][];
            pathBands = new byte[4][1][8];
            initPathCurves();
            cellIndices = new short[itemCount];
            cellSlots = new short[itemCount];
            switchStates = new byte[itemCount];
            mapFlags = new byte[11][unitCount];
            // All rows start at -1; the unit loop and the player code below fill the rows in use.
            for (int unit = 0; unit < unitCount; unit++) {
                for (int row = 0; row < mapFlags.length; row++) {
                    mapFlags[row][unit] = -1;
                }
            }
            // neighbour offsets for even and odd rows of the staggered grid
            dirOffsets[0][0] = (byte) (mapCols - 1);
            // Moves along the staggered rows, chosen by row parity, so the same direction reaches
            // different neighbours on even and odd rows.
            dirOffsets[0][1] = (byte) -(mapCols + 1);
            dirOffsets[0][2] = (byte) (-mapCols);
            dirOffsets[0][3] = (byte) mapCols;
            dirOffsets[1][0] = dirOffsets[0][3];
            dirOffsets[1][1] = dirOffsets[0][2];
            dirOffsets[1][2] = (byte) -(mapCols - 1);
            dirOffsets[1][3] = (byte) (mapCols + 1);
            groupLinks = new short[100][];
            initGrid();
            for (int k = 0; k < cellFlags.length; k++) {
                cellIndex[k] = -1;
            }
            short spawnIndex = 0;
            short objectIndex = 0;
            short unitIndex = 0;
            short switchIndex = 0;
            for (short cellNo = 0; cellNo < cellFlags.length; cellNo++) {
                byte flags;
                // Bits 0 to 4 are cell flags, and bits 5 and 6 say which item layers follow. Extra
                // bytes come in this order: data (bit 0), item layers (bit 3), object kind (bit
                // 1), unit state (bit 2).
                byte flagMask = (byte) ((flags = dataStream.readByte()) >> 5 & 3);
                cellFlags[cellNo] |= (byte) (flags & 31);
                if ((flags & 1) == 1) {
                    cellData[cellNo] = dataStream.readByte();
                }
                if ((flags & 8) == 8) {
                    toPosition(cellNo, cell);
                    addToCell(cellNo, (short) (8192 | spawnIndex));
                    // Items occupy a point range (one column and one row) in boundsTable.
                    boundsTable[0][totalCells + spawnIndex] = (short) columnCenter(cellNo);
                    boundsTable[1][totalCells + spawnIndex] = (short) columnCenter(cellNo);
                    boundsTable[2][totalCells + spawnIndex] = (short) rowCenter(cellNo);
                    boundsTable[3][totalCells + spawnIndex] = (short) rowCenter(cellNo);
                    if ((flagMask & 1) == 1) {
                        itemState[0][spawnIndex] = dataStream.readByte();
                        // Frames 0 to 12 sit 14 pixels right of the cell origin and 13 to 25 at
                        // the origin, both 12 pixels up.
                        if (itemState[0][spawnIndex] != -1 && itemState[0][spawnIndex] < 13) {
                            entityData[0][spawnIndex] = (short) (cell[0] + 14);
                            entityData[1][spawnIndex] = (short) (cell[1] - 12);
                        } else {
                            if (itemState[0][spawnIndex] >= 13 && itemState[0][spawnIndex] < 26) {
                                entityData[0][spawnIndex] = cell[0];
                                entityData[1][spawnIndex] = (short) (cell[1] - 12);
                            }
                        }
                    } else {
                        itemState[0][spawnIndex] = -1;
                    }
                    if ((flagMask & 2) == 2) {
                        itemState[1][spawnIndex] = dataStream.readByte();
                        if (itemState[1][spawnIndex] != -1 && itemState[1][spawnIndex] < 13) {
                            entityData[2][spawnIndex] = (short) (cell[0] + 14);
                            entityData[3][spawnIndex] = (short) (cell[1] - 12);
                        } else {
                            if (itemState[1][spawnIndex] >= 13 && itemState[1][spawnIndex] < 26) {
                                entityData[2][spawnIndex] = cell[0];
                                entityData[3][spawnIndex] = (short) (cell[1] - 12);
                            }
                        }
                    } else {
                        itemState[1][spawnIndex] = -1;
                    }
                    spawnIndex++;
                }
                if ((flags & 2) == 2) {
                    cellKind[objectIndex] = dataStream.readByte();
                    int len = 1;
                    // Bit 16 with bit 1 makes a one-cell switch area. The origin loses bit 2 and
                    // gains 16, and its four corners are added to their buckets as kind 16.
                    if ((flags & 16) == 16) {
                        cellSlots[switchIndex] = objectIndex;
                        cellIndices[switchIndex] = cellNo;
                        switchStates[switchIndex] = 0;
                        cellFlags[cellNo] &= -3;
                        collectCells(cellNo, switchIndex, (byte) 1, (byte) 1, buffer, (byte) 16);
                        cellFlags[cellNo] |= (byte) 16;
                        for (int k = 0; k < 4; k++) {
                            // Corners can lie in up to four buckets; addToCell skips duplicates,
                            // so the same bucket is added once.
                            addToCell(buffer[k], (short) (16384 | switchIndex));
                        }
                        switchIndex++;
                    } else {
                        short link;
                        // Kinds 2 and 3 raise countdown in chapter 3, then fall into default and
                        // link by slot. Kind 18 spans 5 rows and then, like kinds 4 to 8, gets a
                        // new link group.
                        switch (cellKind[objectIndex]) {
                            case 2:
                            case 3:
                                if (chapter == 3) {
                                    countdown++;
                                }
                            default:
                                link = objectIndex;
                                break;
                            case 18:
                                len = 5;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                groupLinks[groupIndex] = new short[1];
                                groupLinks[groupIndex][0] = objectIndex;
                                link = (short) (2048 | groupIndex);
                                groupIndex++;
                                // Keeps linkCell's later search from reusing groups made here.
                                freeSlotStart++;
                                break;
                        }
                        collectCells(cellNo, link, (byte) len, (byte) 1, buffer, (byte) 2);
                        for (int k = 0; k < 4; k++) {
                            addToCell(buffer[k], (short) (2048 | objectIndex));
                        }
                        cellIndex[cellNo] = link;
                    }
                    // Bounds come from the corners: columns from corners 2 and 0, rows from
                    // corners 0 and 2.
                    boundsTable[0][objectIndex] = (short) columnCenter(buffer[2]);
                    boundsTable[1][objectIndex] = (short) columnCenter(buffer[0]);
                    boundsTable[2][objectIndex] = (short) rowCenter(buffer[0]);
                    boundsTable[3][objectIndex] = (short) rowCenter(buffer[2]);
                    toPosition(cellNo, cell);
                    basePos[0][objectIndex] = cell[0];
                    basePos[1][objectIndex] = cell[1];
                    objectIndex++;
                }
                if ((flags & 4) == 4) {
                    byte state = dataStream.readByte();
                    toPosition(cellNo, cell);
                    // Units share objectIndex with objects for basePos, cellKind and boundsTable.
                    // unitObject maps a unit to that index.
                    basePos[0][objectIndex] = (short) (cell[0] + 13);
                    basePos[1][objectIndex] = (short) (cell[1] + 7);
                    // Units with state 0 become the player; the view below centres on the last
                    // such unit read.
                    if (state == 0) {
                        anchorPos[0][0] = basePos[0][objectIndex];
                        anchorPos[1][0] = basePos[1][objectIndex];
                        selectedIndex = unitIndex;
                    }
                    cellIndex[cellNo] = unitIndex;
                    cellKind[objectIndex] = state;
                    cellPositions[unitIndex] = cellNo;
                    unitObject[unitIndex] = objectIndex;
                    unitHealth[unitIndex] = barMax[state];
                    unitStates[unitIndex] = 0;
                    // Random starting facing 0 to 7; Math.abs of a value masked with & 7 leaves it
                    // unchanged.
                    mapFlags[0][unitIndex] = (byte) Math.abs(random.nextInt() & 7);
                    mapFlags[2][unitIndex] = mapFlags[0][unitIndex];
                    mapFlags[1][unitIndex] = 0;
                    mapFlags[7][unitIndex] = -1;
                    updateCellBounds(unitIndex);
                    // Keeps the unit's bucket so relocateUnit can remove it later.
                    mapFlags[5][unitIndex] = addToCell(cellNo, (short) (4096 | unitIndex));
                    objectIndex++;
                    unitIndex++;
                }
            }
            // Centres the view on the player and clamps it to cellBounds, as moveUnitTo does on
            // each step.
            cursorPos[0][0] = (short) (anchorPos[0][0] - (screenWidth >> 1));
            cursorPos[1][0] = (short) (anchorPos[1][0] - (screenHeight >> 1));
            if (cursorPos[0][0] < cellBounds[0]) {
                cursorPos[0][0] = cellBounds[0];
            } else {
                if (cursorPos[0][0] + screenWidth > cellBounds[2]) {
                    cursorPos[0][0] = (short) (cellBounds[2] - screenWidth);
                }
            }
            if (cursorPos[1][0] < cellBounds[1]) {
                cursorPos[1][0] = cellBounds[1];
            } else {
                if (cursorPos[1][0] + screenHeight > cellBounds[3]) {
                    cursorPos[1][0] = (short) (cellBounds[3] - screenHeight);
                }
            }
            // -1 for the previous origin forces a full terrain redraw on the next frame.
            cursorPos[0][1] = -1;
            cursorPos[1][1] = -1;
            cursorPos[0][2] = 0;
            cursorPos[1][2] = 0;
            boundsRect[0] = (short) (cursorPos[0][0] - 52);
            boundsRect[1] = (short) (cursorPos[1][0] - 14);
            mapFlags[0][selectedIndex] = (byte) (random.nextInt() & 7);
            mapFlags[2][selectedIndex] = mapFlags[0][selectedIndex];
            mapFlags[1][selectedIndex] = 0;
            mapFlags[4][selectedIndex] = 20;
            mapFlags[7][selectedIndex] = 0;
            // The player's cell comes from pixels, which can differ from the cell it was read on.
            playerCell = snapToGrid(anchorPos[0][0], anchorPos[1][0], -1, -1);
            setCursorFromCell();
            buildPathCells();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResource();
            System.gc();
        }
    }

    /**
     * true zeroes all switches, so claimCell can start each one. false puts 24 (mode 3, frame 0)
     * on switches not in mode 2; updateStates ignores mode 3, and claimCell needs 0. Every switch
     * also loses its delay bits (bits 5 to 7, cleared by -225).
     */
    private static void resetCells(boolean flag) {
        for (int i = 0; i < switchStates.length; i++) {
            if (flag) {
                switchStates[i] = 0;
            } else {
                if ((switchStates[i] >> 3 & 3) != 2) {
                    switchStates[i] = 24;
                }
                switchStates[i] &= -225;
            }
        }
    }

    /**
     * Buckets cover 7 columns by 14 rows, rounded up. With mapCols 20 and mapRows 30 that is 3 × 3
     * = 9 lists.
     */
    private static final void initGrid() {
        // Rounds up so partial blocks on the right and bottom edges still get a bucket.
        groupCols = (byte) (mapCols / 7);
        gridRows = (byte) (mapRows / 14);
        if (groupCols * 7 < mapCols) {
            groupCols = (byte) (groupCols + 1);
        }
        if (gridRows * 14 < mapRows) {
            gridRows = (byte) (gridRows + 1);
        }
        cellLists = new short[groupCols * gridRows][0];
    }

    /**
     * With mapCols 10, index 23 gives (84, 14) and index 13 gives (98, 7).
     */
    private static final void toPosition(int cellIndex, short[] pos) {
        // Cells are 28 pixels wide, and rows 7 pixels apart, so two rows make one 14-pixel tile
        // height.
        int row = cellIndex / mapCols;
        pos[0] = (short) ((cellIndex - row * mapCols) * 28);
        pos[1] = (short) (row * 7);
        // odd rows are shifted by half a cell
        if ((row & 1) == 1) {
            pos[0] = (short) (pos[0] + 14);
        }
    }

    /**
     * Appends packedId to its cell's bucket unless it is already there, and returns the bucket
     * index either way. Each append copies the list into a new array one longer.
     */
    private static final byte addToCell(short cellIndex, short packedId) {
        byte bucketIndex = cellToGroup(cellIndex);
        boolean isNew = true;
        for (int k = 0; k < cellLists[bucketIndex].length; k++) {
            if (cellLists[bucketIndex][k] == packedId) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            byte size;
            short[] newList = new short[(size = (byte) cellLists[bucketIndex].length) + 1];
            if (size > 0) {
                System.arraycopy(cellLists[bucketIndex], 0, newList, 0, size);
            }
            newList[size] = packedId;
            cellLists[bucketIndex] = newList;
        }
        return bucketIndex;
    }
	
	/////////////////////////////////////////////////////////////////////////////
	// 從區塊清單中移除指定值
	private static final void removePath(final short block, final int value) {
		// Finds the first equal entry and copies the list without it into an array one shorter.
		// Lists without the value stay unchanged.
		int fromIndex = -1;
		final int capacity = cellLists[block].length - 1;

		for(int i = 0; i < cellLists[block].length; ++i) {
			if(cellLists[block][i] == value) {
				fromIndex = i;
				break;
			}
		}

		if(fromIndex != -1) {
			final short[] array = new short[capacity];

			System.arraycopy(cellLists[block], 0, array, 0, fromIndex);

			if(fromIndex != capacity) {
				System.arraycopy(cellLists[block], fromIndex + 1, array, fromIndex, capacity - fromIndex);
			}

			cellLists[block] = array;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// 由游標位置算出所在格子的欄與行
	private static final void setCursorFromCell() {
		// Uses the plain pixel lookup, since direction -1 skips the offset and clamping.
		final short cell = snapToGrid(cursorPos[0][0], cursorPos[1][0], -1, -1);

		// Column and row come from the cell index in units of mapCols.
		cursorCol = cell % mapCols;
		cursorRow = cell / mapCols;
	}

	//////////////////////////////////////////////////////////////////////////
	// 計算游標附近要處理的區塊, 超出範圍的設為 -1
	private static final void buildPathCells() {
		// Starts two rows above and one column left of the view origin's cell, so the buckets
		// cover sprites that reach into view from above and the left.
		final short x = cursorPos[0][0];
		final short y = cursorPos[1][0];

		pathCells[0] = snapToGrid(x, y, -1, -1);

		// mapCols << 1 cells make two map rows, one 14-pixel tile row; the step is skipped near
		// the top.
		final int shifted = pathCells[0] - (mapCols << 1);

		if(shifted >= 0) {
			pathCells[0] = (short) shifted;
		}

		if(pathCells[0] % mapCols > 0) {
			--pathCells[0];
		}
		pathCells[0] = (short) cellToGroup(pathCells[0]);

		int prev = 0;
		for(int i = 1; i < pathCells.length; ++i, ++prev) {
			byte step;
			if((prev & 1) == 0) {
				step = 1;
			} else {
				step = groupCols;
			}

			// Odd entries are the even entry plus one; even entries step groupCols from the
			// previous even entry. Example: group 5, groupCols 4 gives 5, 6, 9, 10, 13, 14, 17,
			// 18, a two-wide column of groups.
			pathCells[i] = (short) (pathCells[prev - (prev & 1)] + step);

			if(pathCells[i] >= cellLists.length) {
				pathCells[i] = -1;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// 以格子位置更新邊界表
	private static final void updateCellBounds(final short slot) {
		// Units occupy a single point in boundsTable, so the start and end entries are equal.
		final short entry = unitObject[slot];

		boundsTable[0][entry] = (short) columnCenter(cellPositions[slot]);
		boundsTable[1][entry] = boundsTable[0][entry];
		boundsTable[2][entry] = (short) rowCenter(cellPositions[slot]);
		boundsTable[3][entry] = boundsTable[2][entry];
	}

	/////////////////////////////////////////////////////////////////////////
	// 將座標 (可依方向偏移並限制在範圍內) 轉為格子索引
	private static final short snapToGrid(final int x, final int y, int direction, final int offsetIndex) {
		// A one-element two-row array lets offsetPosition move this copy of x and y.
		final short[][] array = {
				{(short) x},
				{(short) y}
		};

		if(direction != -1) {
			// Even directions look further ahead, adding (10, 5) to the step, so straight moves
			// test a cell further in front.
			int dx = directionOffsets[0][offsetIndex];
			int dy = directionOffsets[1][offsetIndex];

			if((direction & 0x1) == 0x0) {
				dx += 10;
				dy += 5;
			}

			offsetPosition(array, dx, dy, direction, 0);

			// x is held within cellBounds[0]..cellBounds[2]; y is limited only from above by cellBounds[3].
			if(array[0][0] < cellBounds[0]) {
				array[0][0] = cellBounds[0];
			} else if(array[0][0] > cellBounds[2]) {
				array[0][0] = cellBounds[2];
			}

			if(array[1][0] > cellBounds[3]) {
				array[1][0] = cellBounds[3];
			}

		}

		return toCellIndex(array[0][0], array[1][0]);
	}

	//////////////////////////////////////////////////////////////////////////
	// 以 28x14 的查找表把座標換算成格子索引
	private static final short toCellIndex(final int x, final int y) {
		// The coarse index uses 28 by 14 tiles, two map rows per tile row (mapCols << 1), and the
		// lookup then moves to the staggered neighbour.
		final int col = x / 28;
		final int row = y / 14;
		short cell = (short) (row * (mapCols << 1) + col);
		// Looks up the position inside the 28x14 tile, index (x mod 28) + (y mod 14) * 28, range
		// 0..391 for non-negative x and y. Values 1 to 4 move the cell to a neighbour; any other
		// value keeps it. Example: mapCols 10, x 30, y 20 gives col 1, row 1, cell 21 and table
		// index 170.
		switch (tileLookup[(x - col * 28) + (y - row * 14) * 28]) {
			case 1:
				cell -= (short) mapCols + 1;
				break;
			case 2:
				cell -= (short) mapCols;
				break;
			case 3:
				cell += (short) (-1 + (short) mapCols);
				break;
			case 4:
				cell += mapCols;
				break;
		}

		return cell;
	}

	//////////////////////////////////////////////////////////////////
	// 格子索引所屬的區塊編號
	private static final byte cellToGroup(final short cell) {
		// Groups are 7 columns wide and 14 rows tall. Example: mapCols 20, cell 305 gives row 15,
		// col 5, group row 1, group col 0.
		final int row = cell / mapCols;
		final int col = cell - row * mapCols;
		final int groupRow = row / 14;
		final int groupCol = col / 7;

		return (byte) (groupRow * groupCols + groupCol);
	}

	////////////////////////////////////////////////////////////////////////
	private static final int columnCenter(final int cell) {
		// Converts a cell number into its position on a diagonal axis, used for bounds and sprite
		// ordering.
		final int col = cell % mapCols;

		// Example: mapCols 10, cell 23 gives 1 + (9 - 3) = 7.
		return cell / (mapCols << 1) + (mapCols - 1 - col);
	}

	//////////////////////////////////////////////////////////////////////
	private static final int rowCenter(final int cell) {
		// Example: mapCols 10, cell 23 gives 33 / 20 + 3 = 4.
		return (cell + mapCols) / (mapCols << 1) + cell % mapCols;
	}

	//////////////////////////////////////////////////////////////////
	// 標記一塊區域的格子, 並記下四個角的格子索引
	private static void collectCells(short start, final short value, final byte rows, final byte cols, final short[] corners, final byte flag) {
		// Walks rows rows by cols columns on the staggered grid. It sets flag on each cell and
		// stores value | 0x100 in cellIndex, clearing 0x100 again on the start cell. The corners
		// record start (0), last row start (1), last row end (2) and first row end (3). Example: 1
		// by 1 makes all four corners start.
		int rowParity;
		int parity = rowParity = start / mapCols & 0x1;
		final short first = start;
		final short marked = (short) (value | 0x100);
		corners[0] = start;
		for (int j = 0; j < rows; ++j) {
			short cell = start;
			int colParity = parity;
			parity = 1 - parity;
			if (j + 1 == rows) {
				corners[1] = start;
			}
			for (int k = 0; k < cols; ++k) {
				cellFlags[cell] |= flag;
				cellIndex[cell] = marked;
				if (k + 1 == cols) {
					if (j == 0) {
						corners[3] = cell;
					}
					if (j + 1 == rows) {
						corners[2] = cell;
					}
				}
				// Offsets depend on each cell's row parity, so parity flips at every step.
				cell += dirOffsets[colParity][3];
				colParity = 1 - colParity;
			}
			start += dirOffsets[rowParity][2];
			rowParity = 1 - rowParity;
		}
		cellIndex[first] &= ~0x100;
	}

	private static final void initLevel() {
		// Fresh lists and arrays per level load, sized from the fixed screen size.
		unitList = new EntityList(60, 20);
		blockList = new EntityList(15, 10);
		cellBounds = new short[4];

		cursorPos = new short[2][3];
		boundsRect = new short[4];
		pathCells = new short[8];

		walkArea = new short[4];

		walkArea[0] = 15;
		walkArea[1] = 37;
		// fitsInside reads entries 2 and 3 as width and height, so the box may start from x 15 to
		// 117 - 14 and y 37 onward.
		walkArea[2] = (short) (screenWidth - 15);
		walkArea[3] = (short) (screenHeight - 15);

		boundsRect[2] = (short) (screenWidth + 84);
		boundsRect[3] = (short) (screenHeight + 63);

		// 132/28 + 15 = 19 columns and 176/7 + 15 = 40 rows. entityShape gets (19-12)*(40-12) =
		// 196 slots.
		viewCols = (byte) (screenWidth / 28 + 15);
		viewRows = (byte) (screenHeight / 7 + 15);
		entityShape = new short[(viewCols - 12) * (viewRows - 12)];

		cellList = new EntityList(entityShape.length, 20);
		anchorPos = new short[2][1];

		dirOffsets = new byte[2][4];

		// dataStream must be null before readArray opens "/cr".
		closeResource();

		// Slot 0 holds tileLookup, slots 1 and 2 the frame widths and heights, slots 3 to 11 the
		// nine anchor rows.
		final byte[][] data = new byte[12][];
		// Slot 0 holds tileLookup, slots 1 and 2 frame widths and heights, slots 3 to 11 the nine
		// anchor rows.
		readArray("/cr", (byte) 0, (byte) 0, data, (short) 0);

		tileLookup = data[0];

		frameSizes = new byte[2][];
		frameSizes[0] = data[1];
		frameSizes[1] = data[2];
		anchorOffsets = new byte[9][];

		int k = 0;
		int j = 3;

		while(k < anchorOffsets.length && j < data.length) {
			anchorOffsets[k] = data[j];
			++j;
			++k;
		}

		// Pixel steps per moveMethod: index 0 (4,4), 1 (2,2), 2 (4,2), 3 (2,1), with x in row 0
		// and y in row 1.
		directionOffsets = new byte[][]{{4, 2, 4, 2}, {4, 2, 2, 1}};

		moveBase = new byte[8][14];
		
		// Row i becomes i, i+8, i, i+16, i+24, i+32, i, i+8, i, i+16, i, i+16, 24, 25. Example: i
		// 2 gives 2, 10, 2, 18, ...
		for(int i = 0; i < moveBase.length; ++i) {
			int counter = 0;
			for(int col = 0; col < moveBase[i].length; ++col) {
				if(col < 6) {
					int offset;
					if(col < 3) {
						offset = (col & 0x1) << 3;
					} else {
						offset = col - 1 << 3;
					}

					moveBase[i][col] = (byte) (i + offset);
				} else if(col < 8 || col == 9) {
					moveBase[i][col] = (byte) (i + (counter << 3));
					++counter;
				} else if(col == 8 || col == 10) {
					moveBase[i][col] = moveBase[i][0];
				} else if(col == 11) {
					moveBase[i][col] = moveBase[i][9];
				} else if(col == 12 || col == 13) {
					moveBase[i][col] = (byte) ((counter << 3) + col - 12);
				}
			}
		}

		moveTable = new byte[3][8][7];

		byte value;
		// Columns 0 to 3 give i, i+8, i, i+16, and columns 4 to 6 give i, i+8, i+16. Table 2 is
		// the same as table 0.
		for(int row = 0; row < moveTable[0].length; ++row) {
			int counter = 0;
			for(int col = 0; col < moveTable[0][row].length; ++col) {
				if(col < 4) {
					int offset;

					if (col < 3) {
						offset = (col & 0x1) << 3;
					}
					else {
						offset = col - 1 << 3;
					}

					value = (byte) (row + offset);
					moveTable[0][row][col] = value;

					moveTable[2][row][col] = value;
				}
				else
				{
					value = (byte) (row + (counter << 3));
					moveTable[0][row][col] = value;
					moveTable[2][row][col] = value;

					++counter;
				}
			}
		}

		// Table 1 ignores direction, so pose n is frame n for every facing.
		for (int row = 0; row < moveTable[1].length; ++row) {
			for (int col = 0; col < moveTable[1][row].length; ++col) {
				moveTable[1][row][col] = (byte) col;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// 收集範圍內已標記且位於可見框內的格子
	private static final void collectCandidates(final int col, final int row, final int width, final int height) {
		// Scans height rows of width cells each from (col, row), in plain row steps of mapCols.
		// Negative cells are skipped, and a row stops at the map end.
		final short start = (short) (row * mapCols + col);
		int line = 0;
		final short[] position = new short[2];
		for(short rowStart = start; line < height; ++line, rowStart += mapCols) {
			short cell = rowStart;
			for(int i = 0; i < width; ++i) {
				if(cell < 0) {
					++cell;
				} else {
					if(cell >= cellFlags.length) {
						break;
					}
					toPosition(cell, position);

					// Keeps floor cells (flag 1) whose full 28 by 14 tile lies inside boundsRect,
					// and stores each position for drawEntities.
					if(fitsInside(boundsRect, position[0], position[1], 28, 14) && (cellFlags[cell] & 0x1) == 0x1) {
						entityShape[entityCount] = cell;
						cellList.addElement(new short[] {position[0], position[1]});
						++entityCount;
					}

					++cell;
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////
	// 矩形 (x, y, w, h) 是否完全位於 rect 之內
	private static final boolean fitsInside(final short[] rect, final int x, final int y, final int width, final int height) {
		// rect holds x, y, width and height. The box passes only if its top left is at or past the
		// rect's top left and its right and bottom do not pass the far edges.
		final short left = rect[0];
		final short top = rect[1];
		final short rectWidth = rect[2];
		final short rectHeight = rect[3];

		if(x >= left && y >= top) {
			final int right = width + x;

			if(right > left + rectWidth) {
				return false;
			}

			final int bottom = height + y;

			if(bottom > top + rectHeight) {
				return false;
			}

			return true;
		}

		return false;
	}
	
	// 將框裁剪至畫面範圍, 仍可見時回傳 true
	private static boolean clipToScreen(HitBox box) {
		// Trims box to the view and moves its source offset by the same amount, so the visible
		// part still matches the sprite. A box past an edge on both sides gets the full view size.
		// Returns false when nothing is left.
		short viewX = cursorPos[0][0];
		short viewY = cursorPos[1][0];
		int left = box.x - viewX;
		int top = box.y - viewY;
		int right = box.x + box.width - (viewX + GameScreen.screenWidth);
		int bottom = box.y + box.height - (viewY + GameScreen.screenHeight);
		// Equal signs mean one edge sticks out: both positive for the right edge, both negative
		// for the left edge.
		if ((left > 0 && right > 0) || (left < 0 && right < 0)) {
			if (left < 0) {
				box.x = viewX;
				box.width += left;
				box.srcX -= left;
			} else {
				box.width -= right;
			}
		} else if (left < 0 && right > 0) {
			box.x = viewX;
			box.srcX -= left;
			box.width = GameScreen.screenWidth;
		}
		if ((top > 0 && bottom > 0) || (top < 0 && bottom < 0)) {
			if (top < 0) {
				box.y = viewY;
				box.height += top;
				box.srcY -= top;
			} else {
				box.height -= bottom;
			}
		} else if (top < 0 && bottom > 0) {
			box.y = viewY;
			box.srcY -= top;
			box.height = GameScreen.screenHeight;
		}
		if (box.width > 0 && box.height > 0) {
			return true;
		}
		return false;	
	}
	
	// 比較兩筆邊界表資料的前後關係
	private static final boolean isBlocked(final int first, final int second, final int kindA, final int kindB) {
		// Compares slot first with slot second through their column ranges (rows 0 and 1) and row
		// ranges (rows 2 and 3) in boundsTable. True makes sortDrawables move second ahead of
		// first in drawing order.
		boolean result = false;
		byte signA;
		byte signB;
		final short diffA = (short) (boundsTable[0][second] - boundsTable[1][first]);
		final short diffB = (short) (boundsTable[1][second] - boundsTable[0][first]);
		if (diffA != 0 && diffB != 0) {
			// The sign bit gives 1 for a negative difference. Example: second start 3 and first
			// end 5 give -2, so 1.
			signA = (byte)(diffA >> 31 & 0x1);
			signB = (byte)(diffB >> 31 & 0x1);
		} else {
			// A zero difference gives -1 and 1, which never match, so that axis counts as
			// overlapping.
			signA = -1;
			signB = 1;
		}
		final short diffC = (short) (boundsTable[2][second] - boundsTable[3][first]);
		final short diffD = (short) (boundsTable[3][second] - boundsTable[2][first]);
		byte signC;
		byte signD;
		if (diffC != 0 && diffD != 0) {
			signC = (byte)(diffC >> 31 & 0x1);
			signD = (byte)(diffD >> 31 & 0x1);
		} else {
			signC = -1;
			signD = 1;
		}
		if (signA == signB && signA > 0 && (signC != signD || (signC == signD && signC > 0))) {
			result = true;
		}
		if (signC == signD && signC > 0 && signA != signB) {
			result = true;
		}
		// Objects (kind 2) go ahead of non-objects when both axes report zero differences.
		if (kindB == 2 && kindA != 2 && signA == signC && signA == -1) {
			result = true;
		}
		return result;
	}

	private static final void clearVisited() {
		// Resets every entry, so each frame's hit lists start fresh.
		for(int length = visited.length, i = 0; i < length; ++i) {
			visited[i] = -1;
		}
	}

	// 重新建立可見物件清單
	private static final void rebuildHitLists() {
		// One scratch HitBox is filled for each candidate; a copy is stored only when it survives
		// clipping.
		final HitBox box = new HitBox();

		blockCount = 0;
		activeCount = 0;
		blockResults = null;
		activeObjects = null;
		blockList.removeAllElements();
		unitList.removeAllElements();
		// Covers only the eight buckets around the view from buildPathCells; -1 entries are
		// skipped.
		for(int i = 0; i < pathCells.length; ++i) {
			final short block;
			if((block = pathCells[i]) != -1) {
				int j = 0;
				while(j < cellLists[block].length) {
					collectHit(cellLists[block][j], box);
					++j;
				}
			}
		}
		blockResults = blockList.toArray();
		activeObjects = unitList.toArray();
	}

	// 依類型 (低 10 位為索引, 其上 5 位為類型) 將可見的物件加入清單
	private static final void collectHit(final int entry, final HitBox box) {
		// entry packs the kind in bits 10 to 14 and the index in the low 10 bits. Example: 4096 |
		// 3 gives kind 4, index 3. Exceptions are swallowed, so a bad entry is dropped.
		int image = 0;
		int frameBase = -1;
		int anchorRow = 0;
		final int index = entry & 0x3FF;
		final int kind = entry >> 10 & 0x1F;

		try {
			switch(kind) {

				case 2: {
					try {
						// Objects can sit in several buckets; visited stops a second copy this
						// frame.
						if (visited[index] == -1) {
							visited[index] = 0;
							if (fillMark == 1) {
								if (cellKind[index] == 6) {
									cellKind[index] = 5;
								}
								else if (cellKind[index] == 7) {
									cellKind[index] = 8;
								}
							}
							int imageId;
							int frameOffset;
							int frame;
							// Kind ranges pick the sheet and its frame base: kinds below 8 use
							// sheet 9, below 18 sheet 10, 18 sheet 11, and higher kinds sheet 13.
							if (cellKind[index] < 8) {
								imageId = 9;
								frameOffset = 171;
								frame = cellKind[index];
							}
							else if (cellKind[index] < 18) {
								imageId = 10;
								frameOffset = 179;
								frame = cellKind[index] - 8;
							}
							else if (cellKind[index] < 19) {
								imageId = 11;
								frameOffset = 189;
								frame = cellKind[index] - 18;
							}
							else {
								imageId = 13;
								frameOffset = GameScreen.frameSizes[0].length - 1;
								frame = 0;
							}
							box.x = (short)(GameScreen.basePos[0][index] + GameScreen.anchorOffsets[7][cellKind[index]]);

							box.y = (short)(GameScreen.basePos[1][index] + GameScreen.anchorOffsets[8][cellKind[index]]);
							box.srcX = GameScreen.animSets[imageId][0][frame];
							box.srcY = GameScreen.animSets[imageId][1][frame];
							box.width = (short)(GameScreen.frameSizes[0][frame + frameOffset] & 0xFF);
							box.height = (short)(GameScreen.frameSizes[1][frame + frameOffset] & 0xFF);
							box.imageId = (byte)imageId;
							box.ownerId = (short)index;
							box.kind = 2;
							if (clipToScreen(box)) {
								unitList.addElement(new HitBox(box));
								++activeCount;
							}
						}
					}
					catch (Exception ex) {}
					break;
				}

				case 4: {
					byte frame;
					// Player frames come from moveBase. Attacks and late hit frames (8 and up) use
					// sheet 3, and the rest use sheet 2.
					if(index == selectedIndex) {
						frame = moveBase[mapFlags[0][selectedIndex]][mapFlags[1][selectedIndex]];
						switch(unitStates[selectedIndex]) {
							case 8:
							case 16:
								anchorRow = 1;
								image = 3;
								frameBase = 42;
								break;
							case 64:
							case 128:
								if(frame < 8) {
									image = 2;
									anchorRow = 0;
									frameBase = 2;
								} else {
									anchorRow = 1;
									image = 3;
									frameBase = 42;
								}
								break;
							default:
								image = 2;
								anchorRow = 0;
								frameBase = 2;
								break;
						}
					} else {
						final byte type = cellKind[unitObject[index]];
						frame = moveTable[type - 1][mapFlags[0][index]][mapFlags[1][index]];
						switch(type) {
							case 1: {
								// States below 8 use the walk sheet and 8 to 63 the attack sheet.
								// A dead unit with no link mark draws on sheet 4 only during the
								// player's white flash (cooldown 8 and up) on low frames.
								if((unitStates[index] & 0xFF) < 64) {
									if((unitStates[index] & 0xFF) < 8) {
										anchorRow = 2;
										image = 4;
										frameBase = 68;
									} else {
										anchorRow = 3;
										image = 5;
										frameBase = 92;
									}
									break;
								}

								if((unitStates[index] & 0xFF) >= 64 && mapFlags[7][index] == -1) {
									if(mapFlags[7][selectedIndex] >= 8 && frame < 8) {
										anchorRow = 2;
										image = 4;
										frameBase = 68;
									} else {
										anchorRow = 3;
										image = 5;
										frameBase = 92;
									}
								}
								break;
							}
							case 2: {
								// Kind 2 draws only its first seven frames.
								if(frame < 7) {
									anchorRow = 4;
									image = 6;
									frameBase = 116;
								}
								break;
							}
							case 3: {
								// Kind 3 units are hidden on step 9, and on step 10 until it is
								// opened.
								if(currentLevel == 6 || currentLevel == 9 || (currentLevel == 10 && taskStates[currentLevel] < 3)) {
									return;
								}
								
								if((unitStates[index] & 0xFF) < 64) {
									if((unitStates[index] & 0xFF) < 8) {
										anchorRow = 5;
										image = 7;
										frameBase = 123;
										break;
									}
									anchorRow = 6;
									image = 8;
									frameBase = 147;
									break;
								}
								
								if((unitStates[index] & 0xFF) >= 64 && mapFlags[7][index] == -1) {
									if(mapFlags[7][selectedIndex] >= 8 && frame < 8) {
										anchorRow = 5;
										image = 7;
										frameBase = 123;
										break;
									}
									return;
								}
								break;
							}
						}
					}

					if(frameBase != -1) {
						final int frameIndex = frameBase + frame;
						box.kind = 4;
						box.ownerId = unitObject[index];
						box.imageId = (byte)image;
						box.width = (short)GameScreen.frameSizes[0][frameIndex];
						box.height = (short)GameScreen.frameSizes[1][frameIndex];
						box.srcX = GameScreen.animSets[image][0][frame];
						box.srcY = 0;
						// Units are placed 7 pixels left of their foot point plus the per-frame
						// anchor, and stand on it because y is foot minus height.
						box.x = (short)(GameScreen.basePos[0][unitObject[index]] - 7 + GameScreen.anchorOffsets[anchorRow][frame]);
						box.y = (short)(GameScreen.basePos[1][unitObject[index]] - GameScreen.frameSizes[1][frameIndex]);
						if (clipToScreen(box)) {
							unitList.addElement(new HitBox(box));
							++activeCount;
						}
					}
					break;
				}

				case 8: {
					// Layer 1 is drawn before layer 0, using entityData rows 2 and 3, then rows 0
					// and 1.
					for(int layer = 1, row = 2; layer >= 0; --layer, row -= 2) {
						if(itemState[layer][index] != -1) {
							box.x = entityData[row][index];
							box.y = entityData[row + 1][index];
							box.srcX = GameScreen.animSets[1][0][itemState[layer][index]];
							box.srcY = 0;
							box.width = (short)GameScreen.frameSizes[0][1];
							box.height = (short)GameScreen.frameSizes[1][1];
							box.imageId = 1;
							box.kind = 8;
							// Items use bound slots after all objects and units, matching
							// loadLevel's totalCells offset.
							box.ownerId = (short)(index + GameScreen.unitCount + GameScreen.gridWidth);
							if (clipToScreen(box)) {
								unitList.addElement(new HitBox(box));
								++activeCount;
							}
						}
					}
					break;
				}

				case 16: {
					final short slot = cellSlots[index];
					if(visited[slot] != -1) {
						break;
					}
					try {
						visited[slot] = 0;
						// The low three bits of the state select the frame; values 4 and up are
						// not drawn.
						final int variant = switchStates[index] & 0x7;
						if (variant < 4) {
							final int frame = cellKind[slot] - 19 + (variant << 3);
							box.x = (short)(GameScreen.basePos[0][slot] + GameScreen.anchorOffsets[7][cellKind[slot] + (variant << 3)]);
							box.y = (short)(GameScreen.basePos[1][slot] + GameScreen.anchorOffsets[8][cellKind[slot] + (variant << 3)]);
							box.srcX = GameScreen.animSets[12][0][frame];
							box.srcY = GameScreen.animSets[12][1][frame];
							box.width = (short)(GameScreen.frameSizes[0][frame + 190] & 0xFF);
							box.height = (short)(GameScreen.frameSizes[1][frame + 190] & 0xFF);
							box.imageId = 12;
							box.kind = 16;
							box.ownerId = (short)slot;
							if (clipToScreen(box)) {
								unitList.addElement(new HitBox(box));
								++activeCount;
							}
						}
						break;
					} catch (Exception ex2) {
					}
					break;
				}
			}
		} catch (Exception ex3) {
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////

    // ========================================================================
    // Main game logic
    // ========================================================================

    // Records the screen strips uncovered by the latest scroll, or the whole view when there is no previous position.
    private static final void updateScrollRegions() {
        // Starts one cell above and left of the view's cell.
        int left = cursorCol - 1;
        int top = cursorRow - 1;
        short innerHeight = (short) (viewRows - 12);
        short innerWidth = (short) (viewCols - 12);
        short stripHeight = 0;
        int stripWidth = 0;
        entityCount = 0;
        cellList.removeAllElements();
        // A known previous origin means only strips need redrawing: 3 columns on the side that
        // scrolled in and 3 rows on the top or bottom. The full view is used otherwise.
        if (cursorPos[0][1] != -1 && cursorPos[1][1] != -1) {
            if (cursorPos[0][1] != cursorPos[0][0] || cursorPos[1][1] != cursorPos[1][0]) {
                // Swapping buffers lets drawEntities copy the old terrain shifted from the other
                // buffer.
                backIndex = (byte) (1 - backIndex);
                cursorPos[0][2] = (short) (cursorPos[0][1] - cursorPos[0][0]);
                cursorPos[1][2] = (short) (cursorPos[1][1] - cursorPos[1][0]);
                cursorPos[0][1] = cursorPos[0][0];
                cursorPos[1][1] = cursorPos[1][0];
                int columnX = left;
                int columnY = top;
                if (cursorPos[0][2] < 0) {
                    stripHeight = innerHeight;
                    stripWidth = 3;
                    // For example, with viewCols 40 the inner width is 28 and the strip starts 25
                    // columns in, covering the last 3.
                    columnX += viewCols - 3 - 12;
                    innerWidth -= 3;
                } else if (cursorPos[0][2] > 0) {
                    stripHeight = innerHeight;
                    stripWidth = 3;
                    innerWidth -= 3;
                }
                collectCandidates(columnX, columnY, stripWidth, stripHeight);
                int rowHeight = 0;
                short rowWidth = 0;
                int rowX = left;
                int rowY = top;
                if (cursorPos[0][2] > 0) {
                    // A rightward shift already redrew the first columns, so the row strip starts
                    // 3 columns in.
                    rowX += 3;
                }
                if (cursorPos[1][2] < 0) {
                    rowHeight = 3;
                    rowWidth = innerWidth;
                    rowY += innerHeight - 3;
                } else if (cursorPos[1][2] > 0) {
                    rowHeight = 3;
                    rowWidth = innerWidth;
                }
                collectCandidates(rowX, rowY, rowWidth, rowHeight);
            }
            return;
        }
        short fullHeight = innerHeight;
        short fullWidth = (short) (viewCols - 12);
        cursorPos[0][1] = cursorPos[0][0];
        cursorPos[1][1] = cursorPos[1][0];
        collectCandidates(left, top, fullWidth, fullHeight);
    }

    // Swaps activeObjects until each pair is in drawing order; after a swap the same slot is checked again.
    private static final void sortDrawables() {
        // Swaps a pair whenever isBlocked reports it out of order, then repeats the same first
        // slot. The loop ends when no later box needs to go ahead of any earlier one.
        boolean swapped = false;
        for (int first = 0; first < activeCount; first++) {
            HitBox current = (HitBox) activeObjects[first];
            int second = first + 1;
            while (second < activeCount) {
                HitBox other = (HitBox) activeObjects[second];
                if (!isBlocked(current.ownerId, other.ownerId, current.kind, other.kind)) {
                    second++;
                    continue;
                }
                HitBox held = (HitBox) activeObjects[first];
                activeObjects[first] = activeObjects[second];
                activeObjects[second] = held;
                swapped = true;
                break;
            }
            if (swapped) {
                swapped = false;
                first--;
            }
        }
    }

    private static final void updateUnitState() {
        // cmd holds the four arrow bits. moveFlags holds digits '1' to '9' as bits 0 to 8
        // (inputFlags bits 10 to 18), without '5'.
        int cmd = inputFlags & 0xF;
        int moveFlags = (inputFlags >> 10) & 0x1FF;
        moveFlags &= -17;
        // Fire is keyCode 4 or digit '5' (bit 14).
        int attackFlag = ((inputFlags >> 4) & 1) | ((inputFlags >> 14) & 1);

        // A single arrow maps to its keypad digit: up to '2' (bit 1), down to '8' (bit 7), right
        // to '6' (bit 5), left to '4' (bit 3). Two arrows at once add nothing.
        switch (cmd) {
            case 1: moveFlags |= 2; break;
            case 2: moveFlags |= 0x80; break;
            case 4: moveFlags |= 0x20; break;
            case 8: moveFlags |= 8; break;
        }
        // While eventTimer is non-zero all input is dropped and the unit is forced to idle with no
        // saved state.
        if (eventTimer != 0) {
            moveFlags = 0;
            attackFlag = 0;
            unitStates[selectedIndex] = 0;
            mapFlags[3][selectedIndex] = -1;
        }

        // Input handling while not hit or dying
        if (unitStates[selectedIndex] < 0x40) {
            // A new facing from a standing frame (even, below 4) turns first. Idle frames 4 and 5
            // just reset, and other frames keep moving while saving the current state.
            if (unitStates[selectedIndex] != 1 && moveFlags != 0) {
                mapFlags[2][selectedIndex] = getDirectionFromInput(moveFlags);
                if (mapFlags[2][selectedIndex] != mapFlags[0][selectedIndex]) {
                    if ((mapFlags[1][selectedIndex] & 1) == 0 && mapFlags[1][selectedIndex] < 4) {
                        mapFlags[3][selectedIndex] = (byte) unitStates[selectedIndex];
                        unitStates[selectedIndex] = 1;
                    } else if (mapFlags[1][selectedIndex] == 4 || mapFlags[1][selectedIndex] == 5) {
                        mapFlags[1][selectedIndex] = 0;
                    } else {
                        mapFlags[3][selectedIndex] = (byte) unitStates[selectedIndex];
                        unitStates[selectedIndex] = 2;
                    }
                }
            }
            // Attack input
            if (attackFlag != 0 && canAttack) {
                // A press with cooldown 0 and charges above 0 starts the special hit (state 16,
                // frame 7, cooldown 10). Any other press enters state 8 at frame 6.
                if (mapFlags[7][selectedIndex] == 0 && charges > 0) {
                    unitStates[selectedIndex] = 0x10;
                    mapFlags[1][selectedIndex] = 7;
                    mapFlags[7][selectedIndex] = 10;
                    attackFlag = 0;
                } else {
                    unitStates[selectedIndex] = 8;
                    mapFlags[1][selectedIndex] = 6;
                }
            }
        }

        switch (unitStates[selectedIndex]) {
            case 0: // idle
                if (eventTimer == 0) {
                    // Moving in the facing direction starts a step at once; otherwise the turn
                    // branch above already started a turn.
                    if (moveFlags != 0) {
                        if (mapFlags[2][selectedIndex] == mapFlags[0][selectedIndex]) {
                            mapFlags[3][selectedIndex] = (byte) unitStates[selectedIndex];
                            unitStates[selectedIndex] = 2;
                            mapFlags[1][selectedIndex] = 0;
                            mapFlags[4][selectedIndex] = 20;
                        }
                    } else {
                        // After 20 idle frames the pose switches between the standing frames and
                        // the idle pair. Inside the idle pair, 9 - f swaps 4 and 5 on every second
                        // frame.
                        if (mapFlags[4][selectedIndex] == 0) {
                            if (mapFlags[1][selectedIndex] < 4) {
                                if ((mapFlags[1][selectedIndex] & 1) == 0) {
                                    mapFlags[1][selectedIndex] = 4;
                                }
                            } else {
                                mapFlags[1][selectedIndex] = 0;
                            }
                            mapFlags[4][selectedIndex] = 20;
                        } else {
                            byte remaining = --mapFlags[4][selectedIndex];
                            if (mapFlags[1][selectedIndex] >= 4 && (remaining & 1) == 0) {
                                mapFlags[1][selectedIndex] = (byte) (9 - mapFlags[1][selectedIndex]);
                            }
                        }
                    }
                } else if (chapter == 4) {
                    if (mapFlags[1][selectedIndex] < 4) {
                        if ((mapFlags[1][selectedIndex] & 1) == 0) {
                            mapFlags[1][selectedIndex] = 4;
                        }
                    } else {
                        mapFlags[1][selectedIndex] = (byte) (9 - mapFlags[1][selectedIndex]);
                    }
                }
                break;
            case 1: // turning
                turnUnitTowardTarget(selectedIndex);
                // turnUnitTowardTarget restores state 0 when the turn ends, which is replaced by
                // walking.
                if (unitStates[selectedIndex] == 0) {
                    mapFlags[3][selectedIndex] = (byte) unitStates[selectedIndex];
                    unitStates[selectedIndex] = 2;
                }
                break;
            case 2: // moving
                // An odd frame means the step is half done, so the move finishes even after the
                // key is released.
                if (moveFlags != 0 || (mapFlags[1][selectedIndex] & 1) != 0) {
                    // keep moving
                } else if (mapFlags[3][selectedIndex] != -1) {
                    unitStates[selectedIndex] = (short) mapFlags[3][selectedIndex];
                    mapFlags[3][selectedIndex] = -1;
                    mapFlags[4][selectedIndex] = 20;
                } else {
                    unitStates[selectedIndex] = 0;
                    mapFlags[4][selectedIndex] = 20;
                }
                break;
            // Uses one charge and falls through, so the same tick also runs the attacking
            // state.
            case 16: // attack hit
                playSound(0);
                charges--;
                attackNearbyEntity();
                unitStates[selectedIndex] = 8;
                mapFlags[1][selectedIndex] = 6;
                // fall through
            case 8: // attacking
                // Releasing fire ends the attack once the cooldown is used up; the cooldown is
                // left at 1, and the decrement below takes it to 0.
                if (attackFlag == 0 && mapFlags[7][selectedIndex] <= 0) {
                    unitStates[selectedIndex] = 0;
                    mapFlags[1][selectedIndex] = 0;
                    mapFlags[7][selectedIndex] = 1;
                    mapFlags[4][selectedIndex] = 20;
                }
                mapFlags[7][selectedIndex]--;
                break;
            case 64: // damaged
                // Frames cycle 8 to 11: ((f + 1 - 8) & 3) + 8. Example: 11 gives 8, and at 8 the
                // hit ends.
                byte frame = ++mapFlags[1][selectedIndex];
                mapFlags[1][selectedIndex] = (byte) ((frame - 8 & 3) + 8);
                if (mapFlags[1][selectedIndex] == 8) {
                    if (unitHealth[selectedIndex] <= -1) {
                        unitStates[selectedIndex] = 0x80;
                        mapFlags[1][selectedIndex] = 12;
                    } else {
                        if (mapFlags[3][selectedIndex] != -1) {
                            unitStates[selectedIndex] = (short) mapFlags[3][selectedIndex];
                            mapFlags[3][selectedIndex] = -1;
                        } else {
                            unitStates[selectedIndex] = 0;
                        }
                        mapFlags[1][selectedIndex] = 0;
                    }
                }
                break;
            case 128: // dying
                // After frame 13 the player respawns on the spot with full health and frame 0,
                // since -1 is raised below.
                if (mapFlags[1][selectedIndex] == 13) {
                    unitStates[selectedIndex] = 0;
                    mapFlags[1][selectedIndex] = -1;
                    mapFlags[7][selectedIndex] = 1;
                    unitHealth[selectedIndex] = barMax[0];
                }
                mapFlags[1][selectedIndex]++;
                break;
        }
        if (unitStates[selectedIndex] == 2) {
            markNeighbors(playerCell);
            // Adds an odd frame, so a half-done step completes.
            moveUnitTo(moveFlags | mapFlags[1][selectedIndex] & 1);
        }
        // Switches, enemies and the player's reach are all updated after the player's move in the
        // same frame.
        updateStates();
        updateEnemyUnits();
        refreshReachable(selectedIndex);
    }

    private static final void moveUnitTo(int canMove) {
        byte walkFrame = 0, direction = 0;
        int blockFlags = 0;
        boolean blocked = false;
        direction = mapFlags[0][selectedIndex];
        // moveMethod indexes directionOffsets: (frame & 1) + 2 * (direction & 1). Example:
        // direction 3, frame 1 gives 3, a step of (2, 1).
        int moveMethod = ((walkFrame = mapFlags[1][selectedIndex]) & 1) + ((direction & 1) << 1);
        if (canMove != 0) {
            try {
                offsetPosition(anchorPos, directionOffsets[0][moveMethod], directionOffsets[1][moveMethod], direction, 0);
                short nextCell = snapToGrid(anchorPos[0][0], anchorPos[1][0], direction, moveMethod);
                if (playerCell == nextCell)
                    ;
                else {
                    // The cell is blocked when any flag other than floor (1) is set, unless a case
                    // below clears blockFlags.
                    blockFlags = cellFlags[nextCell] & 0x1F;
                    // With walkThroughWalls on, wall cells no longer stop the player; other
                    // blockers are checked as usual.
                    if (walkThroughWalls && (cellFlags[nextCell] & 8) == 8) {
                        blockFlags = 0;
                    } else if ((cellFlags[nextCell] & 4) == 4) {
                        //Conditions for moving onto an npc
                        if ((cellIndex[nextCell] & 2048) == 2048) {
                            for (int j = 0; j < groupLinks[cellIndex[nextCell] & 255].length; j++) {
                                if ((groupLinks[cellIndex[nextCell] & 255][j] & 4096) == 4096) {
                                    break;
                                }
                            }
                        } else if ((currentLevel == 9 || (currentLevel == 10 && taskStates[currentLevel] < 3))
                                && cellKind[unitObject[cellIndex[nextCell] & 255]] == 3) {
                            blockFlags = 0;
                        }
                    } else if ((cellFlags[nextCell] & 2) == 2) {
                        // Group cells pass, and item cells pass when useItem consumes them.
                        if ((cellIndex[nextCell] & 2048) == 2048) {
                            blockFlags = 0;
                        } else if (useItem(nextCell)) {
                            blockFlags = 0;
                        }
                    } else if ((cellFlags[nextCell] & 16) == 16) {
                        try {
                            int switchSlot = -1;
                            for (int j = 0; j < cellIndices.length; j++) {
                                if (cellIndices[j] == nextCell) {
                                    switchSlot = j;
                                    break;
                                }
                            }
                            // If nextCell is not in cellIndices, switchSlot stays -1 and the array
                            // access throws. The catch leaves blockFlags unchanged, so the cell stays
                            // blocked.
                            if (((switchStates[switchSlot] >> 3 & 3) == 1 || (switchStates[switchSlot] >> 3 & 3) == 2) && (switchStates[switchSlot] & 7) == 4) {
                                blockFlags = 0;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                // A blocked step is undone, so the position stays on the old cell.
                if (blockFlags > 1) {
                    offsetPosition(anchorPos, -directionOffsets[0][moveMethod], -directionOffsets[1][moveMethod], direction, 0);
                    blocked = true;
                }
                if (!blocked) {
                    // Centres the view on the unit, then clamps it to cellBounds. For example, with
                    // screenWidth 176 and a unit at x 40, 40 - 88 = -48 is raised to cellBounds[0].
                    cursorPos[0][0] = (short) (anchorPos[0][0] - (screenWidth >> 1));
                    cursorPos[1][0] = (short) (anchorPos[1][0] - (screenHeight >> 1));
                    if (cursorPos[0][0] < cellBounds[0]) {
                        cursorPos[0][0] = cellBounds[0];
                    } else if (cursorPos[0][0] + screenWidth > cellBounds[2]) {
                        cursorPos[0][0] = (short) (cellBounds[2] - screenWidth);
                    }
                    if (cursorPos[1][0] < cellBounds[1]) {
                        cursorPos[1][0] = cellBounds[1];
                    } else if (cursorPos[1][0] + screenHeight > cellBounds[3]) {
                        cursorPos[1][0] = (short) (cellBounds[3] - screenHeight);
                    }
                    setCursorFromCell();
                    buildPathCells();
                    int relX = anchorPos[0][0] - cursorPos[0][0];
                    int relY = anchorPos[1][0] - cursorPos[1][0];
                    // If the unit would fall outside walkArea relative to the view, the pixel
                    // step is reversed, while the cell change below still happens.
                    if (!fitsInside(walkArea, relX, relY, 14, 32)) {
                        offsetPosition(anchorPos, -directionOffsets[0][moveMethod], -directionOffsets[1][moveMethod], direction, 0);
                    }
                    boundsRect[0] = (short) (cursorPos[0][0] - 52);
                    boundsRect[1] = (short) (cursorPos[1][0] - 14);
                    // Cell, bucket and bounds follow the player before playerCell changes, so
                    // relocateUnit still sees the old cell.
                    relocateUnit(nextCell, selectedIndex);
                    playerCell = nextCell;
                    basePos[0][unitObject[selectedIndex]] = anchorPos[0][0];
                    basePos[1][unitObject[selectedIndex]] = anchorPos[1][0];
                    // Walk frames cycle 0 to 3 while steps succeed; a blocked step keeps the
                    // frame.
                    walkFrame = (byte) (walkFrame + 1 & 3);
                }
            } catch (Exception ex) {
            }
        } else
            walkFrame = 0;
        mapFlags[0][selectedIndex] = direction;
        mapFlags[2][selectedIndex] = direction;
        mapFlags[1][selectedIndex] = walkFrame;
    }

    private static final void relocateUnit(int newCell, short unit) {
        short foundIndex = -1;
        short oldCell = cellPositions[unit];
        // Units on a group cell are removed from its link list; the cell keeps its group id.
        if (cellIndex[oldCell] > 0 && (cellIndex[oldCell] & 2048) == 2048) {
            editSlot(cellIndex[oldCell] & 255, false, unit);
        } else {
            cellIndex[oldCell] = -1;
        }
        // Bit 4 (value 4) moves from the old cell to the new one.
        cellFlags[oldCell] = (byte) (cellFlags[oldCell] & 0xFFFFFFFB);
        cellFlags[newCell] = (byte) (cellFlags[newCell] | 4);
        if (cellIndex[newCell] > 0 && (cellIndex[newCell] & 2048) == 2048) {
            editSlot(cellIndex[newCell] & 255, true, unit);
        } else {
            cellIndex[newCell] = unit;
        }
        cellPositions[unit] = (short) newCell;
        updateCellBounds(unit);
        short cell = (short) (4096 | unit);
        removePath(mapFlags[5][unit], cell);
        mapFlags[5][unit] = addToCell((short) newCell, cell);
        // A switch cell freed by the unit gets its switch index back, so claimCell can find it
        // again.
        if (cellIndex[oldCell] < 0 && (cellFlags[oldCell] & 16) == 16) {
            foundIndex = -1;
            for (short j = 0; j < cellIndices.length; j++) {
                if (cellIndices[j] == oldCell) {
                    foundIndex = j;
                    break;
                }
            }
            cellIndex[oldCell] = foundIndex;
            return;
        }
    }

    private static final byte getDirectionFromInput(int inputCombination) {
        byte direction = mapFlags[0][selectedIndex];
        if (inputCombination != 0) {
            // The lowest set bit wins. Bits are keypad digits '1' to '9' minus 1: '8' (bit 7)
            // gives 0, '4' gives 2 and '6' gives 6. With no bits set the facing is kept.
            for (int i = 0; i < 9; i++) {
                if ((inputCombination & 1 << i) != 0) {
                    switch (i) {
                        case 0:
                            direction = 3;
                            break;
                        case 1:
                            direction = 4;
                            break;
                        case 2:
                            direction = 5;
                            break;
                        case 3:
                            direction = 2;
                            break;
                        case 6:
                            direction = 1;
                            break;
                        case 5:
                            direction = 6;
                            break;
                        case 7:
                            direction = 0;
                            break;
                        case 8:
                            direction = 7;
                            break;

                    }
                    if (musicEnabled)
                        direction = (byte) (direction + 1 & 7);
                    break;
                }
            }
        }
        return direction;
    }

    private static final void turnUnitTowardTarget(int unit) {
        int currentDir = mapFlags[0][unit];
        byte targetDir = mapFlags[2][unit];
        int dCW, dCCW;
        // dCW and dCCW are the two distances around eight directions. The unit steps one way per
        // call: it turns up when the target is above and the difference is under 4, otherwise
        // down. Example: 1 to 6 gives dCW 5, dCCW 3, so 1 goes to 0, then 7, then 6.
        if (currentDir < targetDir) {
            dCW = targetDir - currentDir;
            dCCW = currentDir - targetDir + 8;
        } else {
            dCW = currentDir - targetDir;
            dCCW = targetDir - currentDir + 8;
        }
        if (dCCW > dCW) {
            if (targetDir > currentDir) {
                currentDir++;
                currentDir &= 7;
            } else {
                if (--currentDir < 0)
                    currentDir += 8;
            }
        } else if (targetDir > currentDir) {
            if (--currentDir < 0)
                currentDir += 8;
        } else {
            currentDir++;
            currentDir &= 7;
        }
        mapFlags[0][unit] = (byte) currentDir;
        // On arrival the saved state comes back, the target is cleared, and the idle timer
        // restarts at 0.
        if (mapFlags[2][unit] == mapFlags[0][unit]) {
            unitStates[unit] = (short) mapFlags[3][unit];
            mapFlags[3][unit] = -1;
            mapFlags[2][unit] = -1;
            mapFlags[4][unit] = 0;
        }
    }

    private static final void offsetPosition(short[][] cellPosition, int j, int k, int direction, int entityIndex) {
        int i = 0;
        int l = 0;
        // Direction 0 is +y, 2 is -x, 4 is -y and 6 is +x. Odd directions combine their two
        // neighbours. Steps j and k are added to entry entityIndex of both rows.
        switch (direction) {
            case 0:
                l += k;
                break;
            case 1:
                i -= j;
                l += k;
                break;
            case 2:
                i -= j;
                break;
            case 3:
                i -= j;
                l -= k;
                break;
            case 4:
                l -= k;
                break;
            case 5:
                i += j;
                l -= k;
                break;
            case 6:
                i += j;
                break;
            case 7:
                i += j;
                l += k;
                break;
        }
        cellPosition[0][entityIndex] = (short) (cellPosition[0][entityIndex] + i);
        cellPosition[1][entityIndex] = (short) (cellPosition[1][entityIndex] + l);
    }

    private static final void updateEnemyUnits() {
        byte direction = 0;
        for (short unit = 0; unit < unitCount; unit++) {
            // Skips the player. Kind 3 units stay still on level 9, and on level 10 while
            // taskStates[10] is below 3. No unit moves on level 0 while chapter is 0.
            if (unit != selectedIndex && (currentLevel != 9 && (currentLevel != 10 || taskStates[currentLevel] >= 3) || cellKind[unitObject[unit]] != 3) && (currentLevel != 0 || chapter != 0)) {
                direction = mapFlags[0][unit];
                int moveMethod = (mapFlags[1][unit] & 1) + ((direction & 1) << 1);
                switch (unitStates[unit]) {
                    case 0: // idle
                        // Idle enemies start walking at once.
                        unitStates[unit] = 2;
                        mapFlags[1][unit] = 0;
                        break;
                    case 1: // turning toward target
                        turnUnitTowardTarget(unit);
                        if (unitStates[unit] == 0 || unitStates[unit] == 8) {
                            unitStates[unit] = 2;
                        }
                        refreshReachable(unit);
                        updateEntityAi(unit);
                        break;
                    case 2: // moving (AI)
                        direction = mapFlags[0][unit];
                        offsetPosition(basePos, directionOffsets[0][moveMethod], directionOffsets[1][moveMethod], direction, unitObject[unit]);
                        // Moves first, then snaps to a cell; a blocked cell undoes the move below.
                        short nextCell = snapToGrid(basePos[0][unitObject[unit]], basePos[1][unitObject[unit]], direction, moveMethod);
                        switch (cellKind[unitObject[unit]]) {
                            case 1:
                            case 3:
                                // Kinds 1 and 3 cycle four walk frames; kind 2 cycles five.
                                mapFlags[1][unit] = (byte) (++mapFlags[1][unit] & 3);
                                break;
                            case 2:
                                mapFlags[1][unit] = (byte) (++mapFlags[1][unit] % 5);
                                break;
                        }
                        if (nextCell != cellPositions[unit]) {
                            boolean isBlocked = false;
                            // A step is refused into occupied, switch, wall or non-floor cells,
                            // but allowed into group cells.
                            if (cellFlags[nextCell] > 1) {
                                if ((cellFlags[nextCell] & 4) == 4) {
                                    isBlocked = true;
                                } else if ((cellFlags[nextCell] & 0x10) == 16) {
                                    isBlocked = true;
                                } else if ((cellFlags[nextCell] & 2) == 2) {
                                    if ((cellIndex[nextCell] & 2048) != 2048) {
                                        isBlocked = true;
                                    }
                                } else {
                                    isBlocked = true;
                                }
                            } else if ((cellFlags[nextCell] & 1) == 0) {
                                isBlocked = true;
                            }
                            if (cellKind[unitObject[unit]] == 3) {
                                // Kind 3 units trigger nearby switches while walking.
                                markNeighbors(nextCell);
                            }
                            if (isBlocked) {
                                offsetPosition(basePos, -directionOffsets[0][moveMethod], -directionOffsets[1][moveMethod], direction, unitObject[unit]);
                                // A blocked unit undoes the step and turns one direction on, so it
                                // walks round obstacles.
                                mapFlags[0][unit] = (byte) (++mapFlags[0][unit] & 7);
                                mapFlags[1][unit] = 0;

                            } else {
                                relocateUnit(nextCell, unit);
                            }
                        }
                        refreshReachable(unit);
                        updateEntityAi(unit);
                        break;
                    case 8: // waiting before the next attack
                        mapFlags[1][unit] = 4;
                        // The unit waits until the timer reaches 0, then attacks on the next call.
                        if (mapFlags[4][unit] == 0) {
                            unitStates[unit] = 0x10;
                        } else {
                            mapFlags[4][unit]--;
                        }
                        updateEntityAi(unit);
                        break;
                    case 16: // attacking
                        playSound(cellKind[unitObject[unit]]);
                        // Damage applies only while the player has health. Each hit puts the
                        // player in the hit state and saves the player's state to resume. Health
                        // at 0 or below becomes -1, which leads to dying.
                        if (unitHealth[selectedIndex] > 0) {
                            unitHealth[selectedIndex] -= attackDamage[cellKind[unitObject[unit]]];
                            mapFlags[3][selectedIndex] = (byte) unitStates[selectedIndex];
                            unitStates[selectedIndex] = 0x40;
                            mapFlags[1][selectedIndex] = 8;
                            if (unitHealth[selectedIndex] <= 0) {
                                unitHealth[selectedIndex] = -1;
                            }
                        }
                        unitStates[unit] = 8;
                        // The unit waits 10 frames before its next attack, holding frame 3 (kind
                        // 2) or 5 (others).
                        mapFlags[1][unit] = (byte) (cellKind[unitObject[unit]] == 2 ? 3 : 5);
                        mapFlags[4][unit] = 10;
                        break;
                    case 64: // hit
                        // Frame 6 ends the hit: the unit dies, loses its reach list, and leaves
                        // the map or becomes a link. On steps 5 and 10 a kind 3 death advances the
                        // step.
                        if (mapFlags[1][unit] == 6) {
                            mapFlags[1][unit] = 6;
                            unitStates[unit] = 0x80;
                            reachCells[unit] = null;
                            if (currentLevel == 5 || currentLevel == 10) {
                                if (cellKind[unitObject[unit]] == 3) {
                                    currentLevel++;
                                    taskStates[currentLevel] = -1;
                                    removePath((short) cellToGroup(cellPositions[unit]), 4096 | cellIndex[cellPositions[unit]] & 255 & 255);
                                    cellIndex[cellPositions[unit]] = -1;
                                    cellFlags[cellPositions[unit]] = (byte) (cellFlags[cellPositions[unit]] & 0xFFFFFFFB);
                                } else if (cellKind[unitObject[unit]] == 2) {
                                    removePath((short) cellToGroup(cellPositions[unit]), 4096 | cellIndex[cellPositions[unit]] & 255 & 255);
                                    cellIndex[cellPositions[unit]] = -1;
                                    cellFlags[cellPositions[unit]] = (byte) (cellFlags[cellPositions[unit]] & 0xFFFFFFFB);
                                    activeUnits--;
                                } else {
                                    linkCell(cellPositions[unit], unit);
                                    activeUnits--;
                                }
                            } else if (cellKind[unitObject[unit]] == 2) {
                                removePath((short) cellToGroup(cellPositions[unit]), 4096 | cellIndex[cellPositions[unit]] & 255 & 255);
                                cellIndex[cellPositions[unit]] = -1;
                                cellFlags[cellPositions[unit]] = (byte) (cellFlags[cellPositions[unit]] & 0xFFFFFFFB);
                                activeUnits--;
                            } else {
                                linkCell(cellPositions[unit], unit);
                                activeUnits--;
                            }
                        } else if (mapFlags[7][selectedIndex] == 7) {
                            if (cellKind[unitObject[unit]] == 2) {
                                mapFlags[1][unit] = 5;
                            } else {
                                mapFlags[1][unit] = 6;
                            }
                        } else if (mapFlags[7][selectedIndex] < 7) {
                            mapFlags[1][unit]++;
                        }
                        break;
                    case 128: // dead
                        // continue skips the alert check below for dead units.
                        mapFlags[1][unit] = 6;
                        continue;
                }
                // Once any unit comes within 70 pixels of the player on both axes, alertFlags[0]
                // stays set and later units are not checked. The unit's kind is flagged and its
                // index kept in fillMark; offsets of 60 and -70 count.
                if (!alertFlags[0]) {
                    int distX = anchorPos[0][0] - basePos[0][unitObject[unit]];
                    int distY = anchorPos[1][0] - basePos[1][unitObject[unit]];
                    // Both axes within 70 pixels, ends included.
                    if (Math.abs(distX) <= 70 && Math.abs(distY) <= 70) {
                        alertFlags[0] = true;
                        alertFlags[cellKind[unitObject[unit]]] = true;
                        fillMark = (byte) unit;
                    }
                }

            }
        }
    }

    // Bit 0x800 in cellIndex marks a cell that refers to a link group; links carry the 0x1000 tag.
    private static final void linkCell(int cell, int link) {
        // On a group cell the unit is added once to its list. Elsewhere a new one-entry group is
        // made from the first free slot at freeSlotStart or later. Either way bit 4 is cleared, so
        // the cell no longer counts as occupied.
        if (GameScreen.cellIndex[cell] > 0 && (GameScreen.cellIndex[cell] & 0x800) == 2048) {
            int found = 0;
            int group = GameScreen.cellIndex[cell] & 0xff;
            for (int k = 0; k < GameScreen.groupLinks[group].length; k++) {
                if ((GameScreen.groupLinks[group][k] >> 12 & 1) == 1 && (GameScreen.groupLinks[group][k] & 0xff) == link) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                GameScreen.editSlot(GameScreen.cellIndex[cell] & 0xff, true, link);
            }
            GameScreen.cellFlags[cell] = (byte) (GameScreen.cellFlags[cell] & ~4);
            return;
        }
        int freeIndex = -1;
        for (int slot = GameScreen.freeSlotStart; slot < GameScreen.groupLinks.length; slot++) {
            if (GameScreen.groupLinks[slot] == null) {
                freeIndex = slot;
                break;
            }
        }
        GameScreen.groupLinks[freeIndex] = new short[1];
        GameScreen.groupLinks[freeIndex][0] = (short) (link | 0x1000);
        GameScreen.cellIndex[cell] = (short) (freeIndex | 0x800);
        GameScreen.cellFlags[cell] = (byte) (GameScreen.cellFlags[cell] & ~4);
    }

    // Appends a tagged link to a group's list, or removes it from the list.
    private static final void editSlot(int group, boolean add, int link) {
        // Adding copies the list one entry longer with the tagged link last. Removing copies it
        // one shorter without the matching entry.
        int tagged = link | 0x1000;
        byte matchIndex = 0;
        short[] grown, shrunk;
        if (add) {
            grown = new short[GameScreen.groupLinks[group].length + 1];
            System.arraycopy(GameScreen.groupLinks[group], 0, grown, 0, GameScreen.groupLinks[group].length);
            GameScreen.groupLinks[group] = grown;
            GameScreen.groupLinks[group][GameScreen.groupLinks[group].length - 1] = (short) (link | 0x1000);
            return;
        }
        for (byte k = 0; k < GameScreen.groupLinks[group].length; k++) {
            if (GameScreen.groupLinks[group][k] == tagged) {
                matchIndex = k;
                break;
            }
        }
        shrunk = new short[GameScreen.groupLinks[group].length - 1];
        System.arraycopy(GameScreen.groupLinks[group], 0, shrunk, 0, matchIndex);
        if (matchIndex != shrunk.length) {
            System.arraycopy(GameScreen.groupLinks[group], matchIndex + 1, shrunk, matchIndex, shrunk.length - matchIndex);
        }
        GameScreen.groupLinks[group] = shrunk;
    }

    private static final boolean useItem(int cell) {
        // The kind comes from the object slot in the cell's low byte. Consumed items are cleared
        // from the cell below.
        byte kind = GameScreen.cellKind[GameScreen.cellIndex[cell] & 0xff];
        boolean used = true;
        switch (kind) {
            case 2:
            case 3:
                // Kinds 2, 3 and 13 act only on level 7 with taskStates[7] at 3 or more;
                // anywhere else they stay in place.
                if (GameScreen.currentLevel == 7 && GameScreen.taskStates[GameScreen.currentLevel] >= 3) {
                    GameScreen.countdown--;
                    break;
                }
                used = false;
                break;
            case 9:
                // Kind 9 adds 4 charges up to 16, and is refused when already full.
                if (GameScreen.charges < 16) {
                    GameScreen.charges = (byte) Math.min(GameScreen.charges + 4, 16);
                    break;
                }
                used = false;
                break;
            case 10:
                GameScreen.charges = (byte) Math.min(GameScreen.charges + 4, 16);
                // Kind 10 on step 0 moves to step 1 and keeps attacks off; on other steps it turns
                // attacks on.
                if (GameScreen.currentLevel == 0) {
                    if ((GameScreen.switchStates[1] >> 3 & 3) != 2) {
                        GameScreen.switchStates[1] = 24;
                    }
                    GameScreen.currentLevel++;
                    GameScreen.taskStates[GameScreen.currentLevel] = -1;
                    GameScreen.canAttack = false;
                    break;
                }
                GameScreen.canAttack = true;
                break;
            case 11:
                // Keys raise keyCount and set a switch to 0 so it can open: 11 opens switch 0, and
                // 12 and 16 open 5 and 2, or 6 and 7 in chapter 4.
                GameScreen.keyCount++;
                GameScreen.switchStates[0] = 0;
                break;
            case 12:
                GameScreen.keyCount++;
                if (GameScreen.chapter == 4) {
                    GameScreen.switchStates[6] = 0;
                    break;
                }
                GameScreen.switchStates[5] = 0;
                break;
            case 13:
                if (GameScreen.currentLevel == 7 && GameScreen.taskStates[GameScreen.currentLevel] >= 3) {
                    GameScreen.timeLeft += 30000L;
                    break;
                }
                used = false;
                break;
            case 15:
                if (GameScreen.unitHealth[GameScreen.selectedIndex] < GameScreen.barMax[0]) {
                    // Heals a quarter of the maximum, capped at the maximum. Example: health 17
                    // gives min(17 + 5, 20) = 20.
                    GameScreen.unitHealth[GameScreen.selectedIndex] = (byte) Math.min(GameScreen.unitHealth[GameScreen.selectedIndex] + (GameScreen.barMax[0] >> 2), GameScreen.barMax[0]);
                    break;
                }
                used = false;
                break;
            case 16:
                GameScreen.keyCount++;
                if (GameScreen.chapter == 4) {
                    GameScreen.switchStates[7] = 0;
                    break;
                }
                GameScreen.switchStates[2] = 0;
                break;
            default:
                used = false;
                break;
        }
        if (used) {
            int slot;
            // Finds the first free queue slot (0). saveState writes the queue up to there, and
            // loadState removes those items again.
            for (slot = 0; slot < GameScreen.queue.length && GameScreen.queue[slot] != 0; slot++) {}
            GameScreen.queue[slot] = (short)cell;
            GameScreen.removePath((short)GameScreen.cellToGroup((short)cell), GameScreen.cellIndex[cell] & 255 | 2048);
            GameScreen.cellIndex[cell] = -1;
            GameScreen.cellFlags[cell] = (byte) (GameScreen.cellFlags[cell] & ~2);
        }
        return used;
    }

    // Each state byte packs a frame (bits 0-2), a mode (bits 3-4) and a delay (bits 5-7).
    private static final void updateStates() {
        // Mode 1 counts the frame up to 4, then switches to mode 2 with delay 7. Mode 2 waits out
        // the delay, counts the frame down to 0, then returns to state 0, where claimCell can
        // restart it.
        for (short index = 0; index < GameScreen.switchStates.length; index++) {
            int facingMode;
            if ((facingMode = GameScreen.switchStates[index] >> 3 & 3) > 0 && facingMode < 3) {
                byte dir = (byte) (GameScreen.switchStates[index] & 7);
                byte steps;
                if ((steps = (byte) (GameScreen.switchStates[index] >> 5 & 7)) == 0) {
                    if (facingMode == 1) {
                        if (dir == 4) {
                            facingMode = 2;
                            steps = 7;
                        } else {
                            dir++;
                        }
                    } else if (facingMode == 2) {
                        if (dir == 0) {
                            facingMode = 0;
                        } else {
                            dir--;
                        }
                    }
                    short cell = GameScreen.cellIndices[index];
                    // Frame changes wait while a unit stands on the switch cell or it holds a
                    // group; only the delay keeps counting.
                    if ((GameScreen.cellFlags[cell] & 4) != 4 && (GameScreen.cellIndex[cell] <= -1 || (GameScreen.cellIndex[cell] & 2048) != 2048)) {
                        GameScreen.switchStates[index] = (byte) (dir | facingMode << 3 | steps << 5);
                    }
                } else {
                    byte newSteps;
                    // The delay never goes below 0.
                    if ((newSteps = (byte) (steps - 1)) < 0) {
                        newSteps = 0;
                    }
                    GameScreen.switchStates[index] = (byte) (dir | facingMode << 3 | newSteps << 5);
                }
            }
        }
    }

    /**
     * Scans a (2r + 1) by (2r + 1) staggered area starting r cells left of cell, and starts every
     * idle switch found there. The scan stops at the map edge.
     */
    private static void markArea(int cell, int radius) {
        int rowOffset = 0;
        int startCell = cell - radius;
        int span;
        int span2 = span = radius * 2 + 1;
        for (int row = 0; row < span; row++) {
            int rowCell;
            if ((rowCell = startCell + rowOffset) < 0 || rowCell >= GameScreen.cellFlags.length) {
                return;
            }
            if ((GameScreen.cellFlags[rowCell] & 0x10) == 16) {
                GameScreen.claimCell(rowCell);
            }
            int colCell = rowCell;
            int colOffset = 0;
            for (int col = 0; col < span2; col++) {
                int probe;
                if ((probe = colCell - colOffset) < 0 || probe >= GameScreen.cellFlags.length) {
                    return;
                }
                if (col != 0 && cell != probe && (GameScreen.cellFlags[probe] & 0x10) == 16) {
                    GameScreen.claimCell(probe);
                }
                // Rows are staggered, so the step depends on the row's parity
                int parity;
                if ((parity = (probe / GameScreen.mapCols & 1) == 0 ? 1 : 0) == 0) {
                    colOffset += GameScreen.mapCols - 1;
                } else {
                    colOffset += GameScreen.mapCols;
                }
            }
            if ((rowCell / GameScreen.mapCols & 1) == 0) {
                rowOffset += GameScreen.mapCols;
            } else {
                rowOffset += GameScreen.mapCols + 1;
            }
        }
    }

    private static final void markNeighbors(int cell) {
        // Radius 2 gives a 5 by 5 area.
        GameScreen.markArea(cell, 2);
    }

    private static final boolean claimCell(int cell) {
        // Switch cells hold their switch index in the low byte; 255 comes from -1. Only a switch
        // at state 0 starts, with value 8 (mode 1, frame 0).
        int group = GameScreen.cellIndex[cell] & 0xff;
        if ((GameScreen.cellFlags[cell] & 0x10) == 16 && group != 255 && GameScreen.switchStates[group] == 0) {
            GameScreen.switchStates[group] = 8;
            return true;
        }
        return false;
    }

    // Collects, for each group and each of the 8 directions, the cells swept by an arc and its closing chord.
    private static final void buildPathCurves(short[][][] curves, byte[][][] offsets, byte[][][] weights, short[] bases, short[][] deltas, short[] centers, int steps, int divisor) {
        // Builds each template from two origin cells, one per row parity. It traces lines fanning
        // across an arc, then the chord between the arc ends, and stores the hit cells as offsets
        // with band and weight keys.
        short[] hits = new short[40];
        short[] corner = new short[4];
        int groupCount = curves.length;
        // Entries are scaled by 4096, matching the >> 12 shifts below.
        short[][] dirs = {{-4096, -1860, 0, 1860, 4096, 1860, 0, -1860}, {0, -3650, -4096, -3650, 0, 3650, 4096, 3650}};
        for (int group = 0; group < groupCount; group++) {
            // Here curves has two entries, so group is the row parity and group >> 1 is always 0.
            short center = centers[group >> 1];
            for (byte dir = 0; dir < 8; dir++) {
                byte dirIndex = dir;
                GameScreen.toPosition(bases[group & 1], corner);
                short originX = corner[0];
                short originY = corner[1];
                short startX = (short) (originX + deltas[group >> 1 << 1][dirIndex]);
                short startY = (short) (originY + deltas[(group >> 1 << 1) + 1][dirIndex]);
                int pos;
                // The sweep runs from +pos to -pos in steps sized for half the sample count.
                int step = (pos = center * 2365) / (steps >> 1);
                // hits holds up to 40 cells and starts empty (-1).
                for (int k = 0; k < hits.length; k++) {
                    hits[k] = -1;
                }
                byte count = 0;
                for (int k = steps; k >= 0; k--) {
                    short cx = center;
                    int ry = -pos >> 12;
                    int dx = cx * dirs[1][dirIndex] - ry * dirs[0][dirIndex];
                    int dy = -(ry * dirs[1][dirIndex] + cx * dirs[0][dirIndex]);
                    // The first and last samples record the arc's ends for the chord traced below.
                    if (k == steps || k == 0) {
                        int idx = k == 0 ? 0 : 2;
                        corner[idx++] = (short) ((dx >> 12) + startX);
                        corner[idx] = (short) ((dy >> 12) + startY);
                    }
                    // Each sample traces a line of divisor steps from the start point toward that
                    // sample.
                    count = GameScreen.traceLine(hits, startX << 12, startY << 12, dx / divisor, dy / divisor, divisor, count);
                    pos -= step;
                }
                byte n = GameScreen.traceLine(hits, corner[0] << 12, corner[1] << 12, (corner[2] - corner[0] << 12) / divisor, (corner[3] - corner[1] << 12) / divisor, divisor, count);
                curves[group][dirIndex] = new short[n];
                offsets[group][dirIndex] = new byte[n];
                weights[group][dirIndex] = new byte[n];
                for (int k = 0; k < n; k++) {
                    // Offsets are relative to the origin cell, so the template fits any cell of
                    // the same parity.
                    curves[group][dirIndex][k] = (short) (hits[k] - bases[group & 1]);
                    // Each direction stores a band key (offsets) and a distance key (weights) on
                    // its own axis. Directions 2 to 5 store 100 - value, so larger still means
                    // farther.
                    switch (dirIndex) {
                        case 0:
                        case 4: {
                            int quotient;
                            int parity = (quotient = hits[k] / GameScreen.mapCols) & 1;
                            offsets[group][dirIndex][k] = (byte) (hits[k] - quotient * GameScreen.mapCols << 1);
                            if (parity == 0) {
                                offsets[group][dirIndex][k]--;
                            }
                            weights[group][dirIndex][k] = (byte) (hits[k] / GameScreen.mapCols);
                            if (dirIndex == 4) {
                                weights[group][dirIndex][k] = (byte)(100 - weights[group][dirIndex][k]);
                                break;
                            }
                            break;
                        }
                        case 1:
                        case 5:
                            offsets[group][dirIndex][k] = (byte) GameScreen.rowCenter(hits[k]);
                            weights[group][dirIndex][k] = (byte) GameScreen.columnCenter(hits[k]);
                            if (dirIndex == 5) {
                                weights[group][dirIndex][k] = (byte)(100 - weights[group][dirIndex][k]);
                                break;
                            }
                            break;
                        case 2:
                        case 6: {
                            int quotient;
                            int parity = (quotient = hits[k] / GameScreen.mapCols) & 1;
                            offsets[group][dirIndex][k] = (byte) (hits[k] / GameScreen.mapCols);
                            weights[group][dirIndex][k] = (byte) (hits[k] - quotient * GameScreen.mapCols << 1);
                            if (parity == 0) {
                                weights[group][dirIndex][k]--;
                            }
                            if (dirIndex == 2) {
                                weights[group][dirIndex][k] = (byte)(100 - weights[group][dirIndex][k]);
                                break;
                            }
                            break;
                        }
                        case 3:
                        case 7:
                            offsets[group][dirIndex][k] = (byte) GameScreen.columnCenter(hits[k]);
                            weights[group][dirIndex][k] = (byte) GameScreen.rowCenter(hits[k]);
                            if (dirIndex == 3) {
                                weights[group][dirIndex][k] = (byte)(100 - weights[group][dirIndex][k]);
                            }
                            break;
                    }
                }
            }
        }
    }

    // Sorts each curve by band, orders entries within a band, then renumbers the bands from zero.
    private static final void sortPathCurves(short[][][] curves, byte[][][] offsets, byte[][][] weights, byte[][] rowCounts) {
        // First sorts by band, swapping all three arrays together.
        int groupCount = curves.length;
        int dirCount = curves[0].length;
        for (int group = 0; group < groupCount; group++) {
            for (int dir = 0; dir < dirCount; dir++) {
                int curveLength = curves[group][dir].length;
                for (int i = 0; i < curveLength; i++) {
                    for (int j = i + 1; j < curveLength; j++) {
                        if (offsets[group][dir][j] < offsets[group][dir][i]) {
                            short tmpS = (short) offsets[group][dir][j]; offsets[group][dir][j] = offsets[group][dir][i]; offsets[group][dir][i] = (byte) tmpS;
                            short tmpCurve = curves[group][dir][j]; curves[group][dir][j] = curves[group][dir][i]; curves[group][dir][i] = tmpCurve;
                            short tmpW = (short) weights[group][dir][j]; weights[group][dir][j] = weights[group][dir][i]; weights[group][dir][i] = (byte) tmpW;
                        }
                    }
                }
            }
        }
        for (int group = 0; group < groupCount; group++) {
            for (int dir = 0; dir < dirCount; dir++) {
                int curveLength = curves[group][dir].length;
                int runLen;
                // Then, inside each run of equal bands, sorts cell offsets ascending for
                // directions 0, 1, 6 and 7, and descending for 2 to 5.
                for (int start = 0; start < curveLength; start += runLen) {
                    runLen = 0;
                    for (int end = start; end < curveLength && offsets[group][dir][start] == offsets[group][dir][end]; end++) {
                        runLen++;
                    }
                    int pass = 0;
                    int base = start;
                    while (pass < runLen) {
                        int j = pass + 1;
                        int k = base + 1;
                        while (j < runLen) {
                            switch (dir) {
                                case 0:
                                case 1:
                                case 6:
                                case 7:
                                    if (curves[group][dir][base] > curves[group][dir][k]) {
                                        short tmpCurve = curves[group][dir][base]; curves[group][dir][base] = curves[group][dir][k]; curves[group][dir][k] = tmpCurve;
                                        short tmpW = (short) weights[group][dir][base]; weights[group][dir][base] = weights[group][dir][k]; weights[group][dir][k] = (byte) tmpW;
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    if (curves[group][dir][k] > curves[group][dir][base]) {
                                        short tmpCurve = curves[group][dir][base]; curves[group][dir][base] = curves[group][dir][k]; curves[group][dir][k] = tmpCurve;
                                        short tmpW = (short) weights[group][dir][base]; weights[group][dir][base] = weights[group][dir][k]; weights[group][dir][k] = (byte) tmpW;
                                    }
                                    break;
                            }
                            j++;
                            k++;
                        }
                        pass++;
                        base++;
                    }
                }
            }
        }
        for (int group = 0; group < groupCount; group++) {
            for (int dir = 0; dir < dirCount; dir++) {
                int curveLength = curves[group][dir].length;
                int groupNum = 0;
                // Finally renumbers the bands 0, 1, 2, ... and stores the band count per
                // direction.
                byte prev = offsets[group][dir][0];
                byte groupId = 0;
                for (byte q = 0; q < curveLength; q++) {
                    if (offsets[group][dir][q] != prev) {
                        prev = offsets[group][dir][q];
                        groupId++;
                        groupNum++;
                    }
                    offsets[group][dir][q] = groupId;
                }
                byte[] row = rowCounts[group >> 1];
                groupNum++;
                row[dir] = (byte)groupNum;
            }
        }
    }

    // Steps along a line in 12-bit fixed point and appends each cell not yet in hits.
    private static final byte traceLine(short[] hits, int x, int y, int dx, int dy, int steps, byte count) {
        for (int s = 0; s < steps; s++) {
            x += dx;
            y += dy;
            // Cells come from the fixed-point position shifted back by 12 bits. Example: x 70 <<
            // 12 gives 70 again.
            short cell = GameScreen.toCellIndex(x >> 12, y >> 12);
            for (int k = 0; k < count; k++) {
                if (hits[k] == cell) {
                    cell = -1;
                    break;
                }
            }
            if (cell != -1) {
                hits[count] = cell;
                count++;
            }
        }
        return count;
    }

    private static final void initPathCurves() {
        // Origins in rows 40 and 41, the middle column; one even and one odd row.
        short[] bases = {(short) (40 * GameScreen.mapCols + (GameScreen.mapCols >> 1)), (short) (41 * GameScreen.mapCols + (GameScreen.mapCols >> 1))};
        short[][] deltas = {{13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 7, 7, 7, 7}, {13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 8, 7, 7, 7}};
        short[][] centers = {{70}, {30}, {70}, {90}};
        for (int i = 0; i < 4; i++) {
            // One template set per unit kind. Kind 0 is the player, with the reach 70 given in
            // centers.
            GameScreen.buildPathCurves(GameScreen.pathCurves[i], GameScreen.pathOffsets[i], GameScreen.pathWeights[i], bases, deltas, centers[i], 6, 10);
            GameScreen.sortPathCurves(GameScreen.pathCurves[i], GameScreen.pathOffsets[i], GameScreen.pathWeights[i], GameScreen.pathBands[i]);
        }
    }

    private static final void refreshReachable(int cell) {
        // Row parity picks the even-row or odd-row table; the byte from mapFlags[0] selects
        // one of the 8 directions.
        int parity = GameScreen.cellPositions[cell] / GameScreen.mapCols & 1;
        // Depends on the unit's current facing and row parity.
        byte row = GameScreen.mapFlags[0][cell];
        byte kind = GameScreen.cellKind[GameScreen.unitObject[cell]];
        GameScreen.computeReachable(cell, GameScreen.pathCurves[kind][parity][row], GameScreen.pathOffsets[kind][parity][row], GameScreen.pathWeights[kind][parity][row], GameScreen.pathBands[kind][0][row]);
    }

    // Keeps the curve cells that are in range and not blocked; a blocked band also hides the cells behind it.
    private static final void computeReachable(int cell, short[] curves, byte[] offsets, byte[] weights, byte band) {
        // Keeps the template cells that lie on the map. A switch, a non-floor wall, or a cell on
        // the other half of the map blocks its whole band and hides cells behind it.
        short origin = GameScreen.cellPositions[cell];
        int count = 0;
        byte lastHit = -1;
        byte lastBand = -1;
        // Sign bit of column minus mapCols / 2, which is 1 on the left half of a row and 0 on the
        // right. With mapCols 20, column 3 gives 3 - 10 = -7, so 1; column 12 gives 0.
        int originSide = (origin % GameScreen.mapCols - (GameScreen.mapCols >> 1)) >>> 31;
        int length;
        short[] found = new short[length = curves.length];
        boolean[] marked = new boolean[length];
        byte skip = 0;
        int entry = 0;
        int foundIndex = 0;
        while (entry < length) {
            byte run = 0;
            short target;
            // Off-map cells are marked and dropped.
            if ((target = (short) (origin + curves[entry])) >= 0 && target < GameScreen.cellFlags.length) {
                int targetSide = (target % GameScreen.mapCols - (GameScreen.mapCols >> 1)) >>> 31;
                found[foundIndex] = target;
                short flags;
                if (((flags = (short) GameScreen.cellFlags[found[foundIndex]]) & 0x10) == 16) {
                    run = 1;
                } else if ((flags & 8) == 8 && (flags & 1) == 0) {
                    run = 1;
                }
                if (targetSide != originSide) {
                    run = 1;
                }
                if (run > 0) {
                    byte bandValue = offsets[entry];
                    int next = entry + 1;
                    marked[entry] = true;
                    // Entries are sorted by band, so the rest of the blocker's band follows it
                    // directly; all of it is dropped and then jumped over by entry += skip.
                    for (; next < length && offsets[next] == bandValue; next++) {
                        marked[next] = true;
                        run++;
                    }
                    foundIndex--;
                    count--;
                    skip = (byte)(run - 1);
                    // A blocker in the near half of the bands hides bands 0 to its own band; one
                    // in the far half hides its band to the last band. Only cells with at least
                    // the blocker's weight are hidden.
                    if (offsets[entry] <= band >> 1) {
                        lastHit = (byte) 0;
                        lastBand = offsets[entry];
                    } else if (offsets[entry] > band >> 1) {
                        lastHit = offsets[entry];
                        lastBand = band;
                    }
                    if (lastHit != -1 || lastBand != -1) {
                        GameScreen.countMarked(marked, offsets, weights, lastHit, lastBand, weights[entry]);
                        lastHit = -1;
                        lastBand = -1;
                    }
                    entry += skip;
                }
                count++;
                entry++;
                foundIndex++;
                continue;
            }
            foundIndex--;
            marked[entry] = true;
            entry++;
            foundIndex++;
        }
        // countMarked can also mark cells the loop has counted or will count, so the count is
        // taken again from the marks.
        count = 0;
        for (int k = 0; k < length; k++) {
            if (!marked[k]) {
                count++;
            }
        }
        // reachCells gets exactly the unmarked cells, as absolute cell numbers.
        GameScreen.reachCells[cell] = new short[count];
        int out = 0;
        for (int k = 0; k < length; k++) {
            if (!marked[k]) {
                GameScreen.reachCells[cell][out] = (short)(origin + curves[k]);
                out++;
            }
        }
    }

    /**
     * Starts at the first entry of band low, then marks each entry in bands low to high whose
     * weight is at least minWeight. Returns how many were marked.
     */
    private static final int countMarked(boolean[] marked, byte[] offsets, byte[] weights, int low, int high, int minWeight) {
        int k = low;
        int pos = 0;
        int total = 0;
        for (; offsets[pos] != low; pos++) {}
        for (; k <= high; k++) {
            for (; pos < offsets.length && offsets[pos] == k; pos++) {
                if (weights[pos] >= minWeight) {
                    marked[pos] = true;
                    total++;
                }
            }
        }
        return total;
    }

    private static final void paintReachable(Graphics graphics) {
        // reachCells exists only after loadLevel; before that nothing is drawn.
        if (GameScreen.reachCells == null) {
            return;
        }
        graphics.getColor();
        if (GameScreen.reachCells[GameScreen.selectedIndex] != null) {
            int length = GameScreen.reachCells[GameScreen.selectedIndex].length;
            for (int i = 0; i < length; i++) {
                short[] xy = new short[2];
                GameScreen.toPosition(GameScreen.reachCells[GameScreen.selectedIndex][i], xy);
                graphics.setClip(xy[0], xy[1], 26, 14);
                // Each reachable cell gets the overlay tile at its tile position, in world
                // coordinates set by drawWorld's translate.
                graphics.drawImage(GameScreen.tileImages[GameScreen.tileImages.length - 2], xy[0], xy[1], 20);
            }
        }
    }
	
	/**
	 * Damages the first flagged neighbour of the selected unit's cell
	 * that is not the player's own cell.
	 */
	private static final void attackNearbyEntity() {
		// Uses the player's reach list as the hit area, and hits at most one unit per attack.
		short[] neighbors;
		neighbors = reachCells[selectedIndex];
		
		int lifeIndex = 0;
		int i;
		byte hitDamage = attackDamage[lifeIndex];
		for (i = 0; i < neighbors.length; i++) {
			// Only cells holding a unit (bit 4) other than the player's own cell count.
			if (neighbors[i] == playerCell || (cellFlags[neighbors[i]] & 4) != 4) {
				continue;
			}
			int cellValue = cellIndex[neighbors[i]];
			if (cellValue <= -1) {
				continue;
			}
			int hitUnit = cellValue & 0xff;
			// On level 9, and on level 10 while its task state is below 3, kind-3 units take
			// no damage.
			if ((currentLevel == 9 || (currentLevel == 10 && taskStates[currentLevel] < 3)) && cellKind[unitObject[hitUnit]] == 3) {
				hitUnit = -1;
			}
			// For a group cell, the first tagged link in its list is the unit that is hit.
			if (hitUnit != -1 && (cellIndex[neighbors[i]] & 0x800) == 2048) {
				for (int k = 0; k < groupLinks[hitUnit].length; k++) {
					if ((groupLinks[hitUnit][k] & 0x1000) == 4096) {
						hitUnit = (groupLinks[hitUnit][k] & 0xff);
						break;
					}
				}
			}
			if (hitUnit != -1) {
				if (unitStates[hitUnit] < 64) {
					// Example: kind 3 has 25 health, so it takes five hits of 6; kind 1 (6 health)
					// falls to one.
					unitHealth[hitUnit] -= hitDamage;
					if ((unitHealth[hitUnit]) <= 0) {
						unitStates[hitUnit] = 64;
						unitHealth[hitUnit] = -1;
						
						mapFlags[1][hitUnit] = 0;
					}
				}
				break;
			}
		}
	}
	
	/** Updates an entity's state depending on whether the player's cell is among its neighbours. */
	private static final void updateEntityAi(int entityIndex) {
		short[] neighbors;
		
		int i;
		byte playerFound = 0;
		if ((neighbors = 
				reachCells[entityIndex]) == null) {
			return;
		}
		// Enemies do not react while the player is hit or dying.
		if (unitStates[selectedIndex] >= 64) {
			return;
		}
		int length = neighbors.length;
		if (cellKind[unitObject[entityIndex]] != 2) {
			for (i = 0; i < length; i++) {
				// Non-kind-2 units attack only while the player can attack. The attack starts only
				// from frames 0 or 2, with a short 1-frame wait.
				if (neighbors[i] == playerCell && canAttack) {
					if (unitStates[entityIndex] != 8) {
						switch (mapFlags[1][entityIndex]) {
							case 0:
							case 2:
								unitStates[entityIndex] = 8;
								mapFlags[4][entityIndex] = 1;
							break;
						}
					}
					playerFound = 1;
					break;
				}
			}
		} else {
			for (i = 0; i < length; i++) {
				if (neighbors[i] == playerCell) {
					if (unitStates[entityIndex] != 8) {
						if (unitStates[entityIndex] != 16) {
							// Kind 2 turns toward the player and starts an attack within 20 pixels
							// on both axes.
							int dx = anchorPos[0][0] - basePos[0][unitObject[entityIndex]];
							int dy = anchorPos[1][0] - basePos[1][unitObject[entityIndex]];
							byte dir = getDirection(dx, dy);
							
							mapFlags[0][entityIndex] = dir;
							mapFlags[2][entityIndex] = dir;
							
							if (Math.abs(dx) <= 20 && Math.abs(dy) <= 20) {
								unitStates[entityIndex] = 8;
								mapFlags[4][entityIndex] = 0;
							}
						}
					}
					playerFound = 1;
					break;
				}
			}
		}
		// A waiting unit that no longer sees the player walks on.
		if (unitStates[entityIndex] == 8 && playerFound == 0) {
			unitStates[entityIndex] = 2;
		}
	}
	
	/** Maps a vector to one of eight direction indices. */
	private static final byte getDirection(int dx, int dy) {
		byte result = (byte)0;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		long ratio = 0L;
		// Vertical vectors give 0 (down) or 4 (up).
		if (absX == 0) {
			result = (byte)(dy > 0 ? 0 : 4);
			return result;
		}
		// ratio is |dy| * 4096 / |dx|. Above 9888 (about 2.41 * 4096) it counts as vertical, below
		// 1697 (about 0.41 * 4096) as horizontal, and diagonal otherwise. Example: dx 10, dy 5
		// gives 2048, so 7; dx 10, dy 1 gives 409, so 6.
		if ((ratio = (absY << 12) / absX) > 9888) {
			result = (byte)(dy > 0 ? 0 : 4);
		} else if (ratio < 1697) {
			result = (byte)(dx > 0 ? 6 : 2);
		} else {
			result = (byte)(dx > 0 ? dy > 0 ? 7 : 5 : dy > 0 ? 1 : 3);
		}
		return result;
	}
	
	private static final boolean openRecordStore(boolean createIfNecessary) {
		boolean result = false;
		try {
			// Any exception, including a missing store when createIfNecessary is false, returns
			// false.
			saveStore = RecordStore.openRecordStore(recordStoreName, createIfNecessary);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	
	private static final boolean closeRecordStore() {
		try {
			// Fails when the store is already closed or was never opened, which deleteRecordStore
			// uses to stop.
			saveStore.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/** Retries the deletion, closing the store after each failure. */
	private static final void deleteRecordStore() {
		// MIDP refuses to delete a store that is still open, so each failure closes it once more
		// and tries again, until the store is no longer open to close.
		while (true) {
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) {
				if (closeRecordStore()) {
					continue;
				}
			}
			break;
		}
	}
	
	private static final void loadGame() {
		// Opening with create true makes an empty store when none exists, which then holds no
		// records.
		if (openRecordStore(true)) {
			try {
				if (saveStore.getNumRecords() > 0) {
					// The whole record is kept in saveData. Only its first byte is used here; the rest
					// waits for restoreFromSaveData.
					saveData = saveStore.getRecord(1);
					readSavedLevel();
				}
			} catch (Exception e) {
			} finally {
				closeRecordStore();
			}
		}
	}
	
	private static void saveGame() {
		DataOutputStream os = null;
		ByteArrayOutputStream baos = null;
		if (openRecordStore(true)) {
			try {
				baos = new ByteArrayOutputStream();
				os = new DataOutputStream(baos);
				// saveState writes to memory first, so a failed write leaves the record unchanged.
				saveState(os);
				// The first record added to a new store gets id 1, which is why later saves
				// overwrite id 1.
				if (saveStore.getNumRecords() == 0) {
					saveStore.addRecord(baos.toByteArray(), 0, baos.size());
				} else {
					saveStore.setRecord(1, baos.toByteArray(), 0, baos.size());
				}
			} catch (Exception e) {
			} finally {
				try {
					if (baos != null) {
						baos.close();
						os.close();
					}
					closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private static final void restoreFromSaveData() {
		ByteArrayInputStream bais = null;
		DataInputStream is = null;
		// Nothing happens unless loadGame has read a record since the last call.
		if (saveData == null) {
			return;
		}
		try {
			try {
				bais = new ByteArrayInputStream(saveData);
				is = new DataInputStream(bais);
				loadState(is);
			} finally {
				if (bais != null) {
					bais.close();
					is.close();
					// Dropping saveData frees the buffer and makes a second call return at once.
					saveData = null;
					System.gc();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Byte 0 is chapter, the first field saveState writes.
	 */
	private static final void readSavedLevel() {
		byte level = (byte)0;
		if (saveData != null) {
			level = saveData[0];
		}
		chapter = level;
	}
	
	/** Reads the state written by {@link #saveState(DataOutputStream)}. */
	private static final void loadState(DataInputStream is) throws IOException {
		short[] ci = new short[2];
		int i;
		chapter = is.readByte();
		// Booleans are saved as 1 or -1, so any value of 0 or more reads back as true.
		soundOn = is.readByte() >= 0;
		musicEnabled = is.readByte() >= 0;
		playTime = is.readLong();
		timeLeft = is.readLong();
		currentLevel = is.readByte();
		// A task that was open is fully shown again: the reveal is skipped to its end and
		// advancePath copies all rows.
		taskStates[currentLevel] = is.readByte();
		if (taskStates[currentLevel] >= 3) {
			initPathCursor();
			revealRow = (byte)taskTexts[currentLevel].length;
			advancePath();
		}
		// Reads used items up to the -1 end mark and removes each from its bucket and cell, as
		// useItem did.
		for (i = 0; i < queue.length; i++) {
			queue[i] = is.readShort();
			if (queue[i] == -1) {
				queue[i] = 0;
				break;
			}
			removePath((short)cellToGroup(queue[i]), (cellIndex[queue[i]] & 0xff) | 2048);
			cellIndex[queue[i]] = -1;
			cellFlags[queue[i]] = (byte)(cellFlags[queue[i]] & 0xfffffffd);
		}
		short count = is.readShort();
		// A save with a different row count stops here; the fields read so far stay applied.
		if (mapFlags.length != count) {
			return;
		}
		for (i = 0; i < mapFlags.length; i++) {
			for (int j = 0; j < mapFlags[i].length; j++) {
				mapFlags[i][j] = is.readByte();
			}
		}
		activeUnits = is.readInt();
		int playerUnitCount = is.readByte();
		// Hit or dead units come first and are written into link groups on their saved cells.
		for (short iu = 0; iu < playerUnitCount; iu++) {
			byte index = is.readByte();
			short j = is.readShort();
			unitObject[index] = is.readShort();
			unitStates[index] = is.readShort();
			unitHealth[index] = is.readByte();
			cellIndex[cellPositions[index]] = -1;
			cellFlags[cellPositions[index]] = (byte)(cellFlags[cellPositions[index]] & 0xfffffffb);
			linkCell(j, index);
			cellPositions[index] = (short)j;
			toPosition(j, ci);
			basePos[0][unitObject[index]] = (short)(ci[0] + 13);
			basePos[1][unitObject[index]] = (short)(ci[1] + 7);
		}
		// The other activeUnits + 1 units move to their saved cells; the player's cell is restored
		// too.
		for (short iu = 0; iu < activeUnits + 1; iu++) {
			byte index = is.readByte();
			short j = is.readShort();
			unitObject[index] = is.readShort();
			unitStates[index] = is.readShort();
			unitHealth[index] = is.readByte();
			relocateUnit(j, index);
			if (index == selectedIndex) {
				playerCell = (short)j;
			}
			toPosition(j, ci);
			basePos[0][unitObject[index]] = (short)(ci[0] + 13);
			basePos[1][unitObject[index]] = (short)(ci[1] + 7);
		}
		for (i = 0; i < itemCount; i++) {
			cellSlots[i] = is.readShort();
			cellIndices[i] = is.readShort();
			switchStates[i] = is.readByte();
		}
		charges = is.readByte();
		canAttack = is.readBoolean();
		countdown = is.readInt();
		keyCount = is.readByte();
		// The view origin is restored and derived values rebuilt; the player's pixel position
		// comes from its saved cell.
		cursorPos[0][0] = is.readShort();
		cursorPos[1][0] = is.readShort();
		setCursorFromCell();
		buildPathCells();
		boundsRect[0] = (short)(cursorPos[0][0] - 52);
		boundsRect[1] = (short)(cursorPos[1][0] - 14);
		anchorPos[0][0] = (short)basePos[0][unitObject[selectedIndex]];
		anchorPos[1][0] = (short)basePos[1][unitObject[selectedIndex]];
	}
	
	/** Writes the game state; entities with a type of 64 or more go first. */
	private static final void saveState(DataOutputStream os) throws IOException {
		// This counts the entities with a type of 64 or more. loadState reads this many, then
		// activeUnits + 1 more, so the two groups must add up to unitCount.
		int j = unitCount - 1 - activeUnits;
		// Field order must match loadState exactly; there is no version or length marker.
		os.writeByte(chapter);
		os.writeByte((byte)(soundOn ? 1 : -1));
		os.writeByte((byte)(musicEnabled ? 1 : -1));
		os.writeLong(playTime);
		os.writeLong(timeLeft);
		os.writeByte(currentLevel);
		os.writeByte(taskStates[currentLevel]);
		// The queue ends at the first 0, written as -1. A full queue gets no end mark, and
		// loadState then reads queue.length entries.
		for (int i = 0; i < queue.length; i++) {
			if (queue[i] == 0) {
				os.writeShort(-1);
				break;
			}
			os.writeShort(queue[i]);
		}
		os.writeShort((short)mapFlags.length);
		for (int i = 0; i < mapFlags.length; i++) {
			for (int k = 0; k < mapFlags[i].length; k++) {
				os.writeByte(mapFlags[i][k]);
			}
		}
		os.writeInt(activeUnits);
		os.writeByte(j);
		// Hit and dead units (64 and up) are written first, then the rest, so loadState can treat
		// the two groups differently.
		for (int i = 0; i < unitCount; i++) {
			if (unitStates[i] >= 64) {
				os.writeByte(i);
				os.writeShort(cellPositions[i]);
				os.writeShort(unitObject[i]);
				os.writeShort(unitStates[i]);
				os.writeByte(unitHealth[i]);
			}
		}
		for (int i = 0; i < unitCount; i++) {
			if (unitStates[i] < 64) {
				os.writeByte(i);
				os.writeShort(cellPositions[i]);
				os.writeShort(unitObject[i]);
				os.writeShort(unitStates[i]);
				os.writeByte(unitHealth[i]);
			}
		}
		for (int i = 0; i < itemCount; i++) {
			os.writeShort(cellSlots[i]);
			os.writeShort(cellIndices[i]);
			os.writeByte(switchStates[i]);
		}
		os.writeByte(charges);
		os.writeBoolean(canAttack);
		os.writeInt(countdown);
		os.writeByte(keyCount);
		os.writeShort(cursorPos[0][0]);
		os.writeShort(cursorPos[1][0]);
	}
	
	private static final boolean detectMediaSupport() {
		audioSupported = false;
		try {
			// Class.forName throws when the media API is absent. audioSupported then stays false, so every
			// sound method returns early.
			if (Class.forName("javax.microedition.media.Player") != null) {
				audioSupported = true;
			}
		} catch (Exception e) {
		}
		return (audioSupported);
	}
	
	/** Loads the sound clips, each stored as a little-endian length followed by its bytes. */
	private static final void loadSoundClips() {
		// Without media support no clips are loaded; playSound also returns early then.
		if (!audioSupported) {
			return;
		}
		// Closed first, since dataStream is shared with every other resource reader.
		closeResource();
		openResource("/ss", 0);
		try {
			byte count = dataStream.readByte();
			int size = 0;
			soundClips = new ByteArrayInputStream[count];
			for (int i = 0; i < count; i++) {
				// A clip that fails to read leaves its slot null, and the remaining clips still
				// load.
				try {
					size = 0;
					for (int n = 0; n < 4; n++) {
						size |= dataStream.read() << (n << 3);
					}
					byte[] buffer = new byte[size];
					dataStream.readFully(buffer);
					soundClips[i] = new ByteArrayInputStream(buffer);
				} catch (Exception e) {}
			}
		} catch (Exception e) {
		} finally {
			closeResource();
		}
	}
	
	/**
	 * The index is the clip number: 0 for the player's special hit, 4 for a new task, and the unit
	 * kind for enemy attacks.
	 */
	private static final void playSound(int index) {
		// Sound plays only when both audioSupported and soundOn are set.
		if (!audioSupported || !soundOn) {
			return;
		}
		try {
			// Stopping first means soundPlayer holds at most one Player.
			stopSound();
		} catch (Exception e) {
		}
		try {
			startSound(index);
		} catch (Exception e) {
		}
	}
	
	private static final void stopSound() throws Exception {
		// Stop, deallocate, then close releases the Player's resources in order.
		if (soundPlayer != null) {
			((Player)soundPlayer).stop();
			((Player)soundPlayer).deallocate();
			((Player)soundPlayer).close();
			soundPlayer = null;
		}
	}
	
	private static final void startSound(int index) throws Exception {
		try {
			// Created from the in-memory clip with the "audio/amr" content type, played once.
			soundPlayer = Manager.createPlayer(soundClips[index], "audio/amr");
			((Player)soundPlayer).prefetch();
			((Player)soundPlayer).setLoopCount(1);
			((Player)soundPlayer).start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A ByteArrayInputStream reset returns to its mark, which is 0 here, so the clip can
			// be played again.
			soundClips[index].reset();
		}
	}
}
