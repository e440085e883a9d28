import com.telrivia.fullscreen.game.GAMECANVAS;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GAMECANVAS implements Runnable {
    public static byte[][][] rowTables;
    public static boolean dirty;
    public static short[][] animTable;
    public static Image[] sprites;
    public static byte[][][] levelTiles;
    public static byte[][][] bonusTiles;
    public static byte[][] pathCapacity;
    public static Image[] letterImages;
    public static Image[] hudImages;
    public static short screenWidth;
    public static short screenHeight;
    public static DataInputStream dataStream;
    private static final byte[] barMax;
    private static final byte[] attackDamage;
    private static byte[] cheatSequence;
    private static int lastKey;
    private static Object lock;
    private static Image[] backBuffers;
    private static Graphics[] graphicsBuffers;
    private static byte backIndex;
    private static byte altIndex;
    private static byte facing;
    private static int inputFlags;
    public static int subState;
    public static byte pathLength;
    public static byte currentLevel;
    private static byte animState;
    private static byte menuPage;
    public static int displayFlags;
    public static int nextMode;
    private static int animDir;
    private static byte animPhase;
    private static byte animTick;
    private static boolean needRedraw;
    private static byte[] lockedCells;
    private static byte cursorCol2;
    private static byte bonus;
    private static int[][] colorTable;
    private static byte[] cellData;
    private static byte scrollStep;
    private static short[] entityShape;
    private static short[][][] animSets;
    private static byte modeStep;
    private static short entityCount;
    private static PositionList cellList;
    private static Image[] tileImages;
    private static short[][] cursorPos;
    private static byte[] cellFlags2;
    private static short[][] dropPos;
    private static byte fillMark;
    private static byte fxTimer;
    private static byte countdown2;

    /* ====================================================================
     * Rendering
     * ==================================================================== */

    /**
     * Draws the drop particles that are currently on screen.
     */
    private static final void drawEffects(Graphics graphics)
    {
        for(int drop = 0; drop < dropPos[0].length; drop++)
            if(dropPos[1][drop] >= 0) {
                // The 7x6 clip and the -25/-51 offset cut one small area out of the third-to-last
                // tile image. The anchor 20 is TOP | LEFT.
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
        int shapeIdx;
        short x1 = cursorPos[0][2];
        short y1 = cursorPos[1][2];
        Object[] entityArray = cellList.snapshot();

        // The offset in column 2 is drawn once and then cleared. A nonzero value is a one-shot
        // request to copy the other back buffer.
        if(x1 != 0 || y1 != 0) {
            cursorPos[0][2] = 0;
            cursorPos[1][2] = 0;
            graphics.drawImage(backBuffers[1 - backIndex], x1, y1, 20);
        }
        // The camera translation must be undone at line 102 before the full-screen clip is
        // restored, because setClip is applied in translated coordinates.
        graphics.translate(-cursorPos[0][0], -cursorPos[1][0]);
        for(int entity = 0; entity < entityCount; entity++) {
            // Masking makes the shape byte an unsigned index in the range 0 to 255.
            shapeIdx = cellData[entityShape[entity]] & 0xff;
            short[] position = (short[])entityArray[entity];
            graphics.setClip(position[0], position[1], 26, 14);
            // The per-shape offsets from the first animation set choose the frame of tileImages[0]
            // that shows through the 26x14 clip.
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
        graphics.setClip(glyphSprite.x, glyphSprite.y, glyphSprite.width, glyphSprite.height);
        graphics.drawImage(tileImages[glyphSprite.spriteIndex], glyphSprite.x - glyphSprite.offsetX, glyphSprite.y - glyphSprite.offsetY, 20);
    }

    /**
     * J2ME framework paint() callback. Renders the current display state
     * from the double buffers.
     */
    public final void paint(Graphics graphics)
    {
        if(!dirty) {
            // The low three bits of displayFlags select what is painted. While dirty, only mode 2
            // is drawn.
            switch(displayFlags & 7) {
            case 2:
                drawScreen(graphics);
                return;

            case 3:
                // Bit 512 must be set and bit 32 clear (544 is 512 | 32).
                if((displayFlags & 544) == 512) {
                    // drawWorld runs with backIndex pointing at the other buffer. The index is
                    // flipped back before backBuffers[backIndex] is drawn below, so both flips
                    // must stay paired.
                    backIndex = (byte)(1 - backIndex);
                    animPhase = 0;
                    drawWorld(graphics, true);
                    backIndex = (byte)(1 - backIndex);
                    graphics.setClip(0, 0, screenWidth, screenHeight - animTable[0][3]);
                    // The y position is clamped because animTable[9][1] can be -1 while the shrink
                    // animation is being set up.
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
        int meterIndex;
        if(animDir > 0)
            switch(index) {
            case 0:
            case 11:
                animTable[index][1] -= 3;
                if(animTable[index][1] <= animTable[index][animTable[index].length - 2]) {
                    animTable[index][1] = animTable[index][animTable[index].length - 2];
                    // animDir ends at 0 only if the meter below has also reached its limit.
                    // Otherwise it is set back to 1.
                    animDir = 0;
                } else
                    animDir = 1;
                // Panel 0 drives meter 9 and panel 11 drives meter 10. 19 - meterIndex is the
                // other meter, whose position is cleared once this one is full.
                meterIndex = index != 0 ? 10 : 9;
                animTable[meterIndex][1] += 2;
                if((int)animTable[meterIndex][1] >= (int)animTable[meterIndex][7]) {
                    animTable[meterIndex][1] = animTable[meterIndex][7];
                    animTable[19 - meterIndex][0] = 0;
                    animTable[19 - meterIndex][1] = 0;
                } else
                    animDir = 1;
                break;
            }
        else
            switch(index) {
            case 1:
                // A negative value, set when mode 3 starts, only resets to 0 here. Shrinking
                // therefore begins on the following step.
                if((int)animTable[9][1] >= 0) {
                    int meterWidth = animTable[9][4] - animTable[9][0];
                    int meterHeight = animTable[9][5] - animTable[9][1];
                    int halfWidth = meterWidth >> 1;
                    int halfHeight = meterHeight >> 1;
                    graphicsBuffers[backIndex].setClip(0, 0, screenWidth, screenHeight);
                    // Shrinking stops once the half width drops below entry 2 or nothing is left.
                    // The panel then snaps shut onto its anchor corner, and a redraw is requested.
                    if(halfWidth < (int)animTable[9][2] || halfHeight <= 0) {
                        animTable[9][1] = animTable[9][5];
                        animTable[9][0] = animTable[9][4];
                        needRedraw = true;
                        return;
                    }
                    int[] pixelsIn = new int[meterWidth * meterHeight];
                    int[] pixelsOut = new int[halfWidth * halfHeight];
                    backBuffers[backIndex].getRGB(pixelsIn, 0, meterWidth, 0, 0, meterWidth, meterHeight);
                    int outIdx = 0;
                    int inIdx = 0;
                    // Halves the region by keeping every second pixel of every second row: outIdx
                    // advances one output row per pass, and inIdx jumps two input rows. For
                    // example, a 40x30 region becomes 20x15.
                    for(int row = 0; row < halfHeight; outIdx += halfWidth) {
                        int col = 0;
                        for(inIdx = row * meterWidth * 2; col < halfWidth; col++)
                            pixelsOut[outIdx + col] = pixelsIn[inIdx + col * 2];
                        row++;
                    }

                    graphicsBuffers[backIndex].drawRGB(pixelsOut, 0, halfWidth, 0, 0, halfWidth, halfHeight, false);
                    // The shrunken image stays anchored at the corner held in entries 4 and 5.
                    // With entry 4 at 40, a 20-pixel half width puts entry 0 at 20, so the next
                    // step measures a width of 20.
                    animTable[9][0] = (short)(animTable[9][4] - halfWidth);
                    animTable[9][1] = (short)(animTable[9][5] - halfHeight);
                    animDir = -1;
                } else
                    animTable[9][1] = 0;
                break;
            case 0:
            case 11:
                animTable[index][1] += 4;
                if((int)animTable[index][1] >= (int)animTable[index][animTable[index].length - 1]) {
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
            // The letter images are dropped once the background has been drawn, so the gc call
            // below can free them.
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
            switch(nextMode & 7) {
            case 1:
                displayFlags = 546;
                altIndex = 0;
                animState = (menuPage & 16) != 0 ? (byte)8 : (byte)13;
                pathLength = (byte)levelTiles[animState].length;
                needRedraw = false;
                repaintAndWait(-1);
                closeResource();
                if((menuPage & 32) != 0) {
                    cursorPos[0][1] = -1;
                    cursorPos[1][1] = -1;
                } else {
                    if((menuPage & 64) != 0)
                        loadGame();
                    initLevel();
                    initLevelTable();
                    repaintAndWait(-1);
                    closeResource();
                    // Tiles are loaded only once. The first byte of the resource gives the image
                    // count.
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
                    loadLevel(facing);
                    resetCells(false);
                    if(facing == 5) {
                        resetCells(true);
                        cellFlags2[0] = 24;
                        cellFlags2[2] = 24;
                        cellFlags2[5] = 24;
                    }
                    if((menuPage & 64) != 0) {
                        loadGame();
                        restoreFromSaveData();
                    } else if((menuPage & 16) != 0 && openRecordStore(false)) {
                        closeRecordStore();
                        deleteRecordStore();
                        // -5 is ~4, which clears bit 4 while keeping the other flags.
                        menuPage &= -5;
                    }
                }
                menuPage |= 2;
                // repaintAndWait caps altIndex one above the last entry of animTable[8], so this
                // loop ends. It sleeps 80 ms per step until the loading sequence has played
                // through.
                while(altIndex < animTable[8][animTable[8].length - 1])
                    repaintAndWait(80);

                animPhase = 0;
                clearVisited();
                rebuildHitLists();
                computeMovement();
                sortUnits();
                graphicsBuffers[1 - backIndex].setClip(0, 0, screenWidth, screenHeight);
                drawEntities(graphicsBuffers[1 - backIndex]);
                subState = 0;
                repaintAndWait(-1);
                animState = (menuPage & 16) != 0 ? (byte)3 : (byte)14;
                // The low bits are 2 either way, giving 162 or 98, so the next mode is 2.
                nextMode = ((menuPage & 16) != 0 ? 160 : 96) | 2;
                pathLength = (byte)levelTiles[animState].length;
                // Keeps only the low three menu flags and drops the one-shot request bits 16, 32
                // and 64.
                menuPage &= 7;
                if(animState == 14) {
                    levelTiles[animState][1][10] = (byte)(2 + facing);
                    levelTiles[animState][2] = levelTiles[21][facing];
                }
                break;

            case 2:
                if(animSets == null) {
                    animSets = new short[15][][];
                    readArray("/et", (byte)0, (byte)0, animSets, (short)0);
                }
                for(int level = 0; level < levelTiles.length; level++) {
                    if(level == 0) {
                        for(int pos = 0; pos < levelTiles[0].length; pos++)
                            decodeRow(levelTiles[0][pos], pos < 28 && pos >= 16 ? 1 : 0);
                    } else {
                        for(int pos = 0; pos < levelTiles[level].length; pos++)
                            decodeRow(levelTiles[level][pos], 1);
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
                // The panel table is the last set read from "/et", so this must follow readArray.
                animTable = animSets[animSets.length - 1];
                if(hudImages == null && openResource("/ms", 0)) {
                    hudImages = new Image[dataStream.readByte()];
                    for(int level = 0; level < hudImages.length; level++)
                        hudImages[level] = readImage(true);
                }
                closeResource();
                // Keeps a direction that is already running and starts the slide in only from
                // rest.
                animDir = animDir != 0 ? animDir : 1;
                animState = 1;
                pathLength = (byte)levelTiles[animState].length;
                animTick = 0;
                subState = 2;
                needRedraw = false;
                break;

            case 3:
                animDir = -1;
                try {
                    drawHeader(graphicsBuffers[backIndex], 0, 9, (byte)-1);
                }
                catch(Exception e) {}
                // -1 makes the first shrink step in updateAnimation only reset this value.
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
                // Subtraction binds before the shift, and the shift before the OR. For example, 3
                // letter images give 4 | 2 << 4 = 36. If "/ls" cannot be opened, the count stays 1
                // and the mode is 4.
                nextMode = 4 | maxChapterIdx - 1 << 4;
                needRedraw = false;
                break;
            }
            // Only reached without an exception. A failed load leaves displayFlags unchanged.
            displayFlags = nextMode;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the bonus rows and picks the current row set for the level type.
     */
    private static void initLevelTable()
    {
        for(int row = 0; row < bonusTiles.length; row++)
            for(int col = 0; col < bonusTiles[row].length; col++)
                decodeRow(bonusTiles[row][col], 2);

        // Facing values 0 to 4 choose row sets 0, 3, 5, 7 and 9. Facing 5 keeps the previous set
        // and marks none in lockedCells.
        switch(facing) {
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
        lockedCells = new byte[bonusTiles.length];
        if(facing != 5)
            lockedCells[currentLevel] = -1;
    }

    /**
     * Resets the path cursor and allocates the first row.
     */
    private static void initPathCursor()
    {
        cursorCol2 = 0;
        bonus = 0;
        animTick = 0;
        pathCapacity = new byte[bonusTiles[currentLevel].length][];
        pathCapacity[bonus] = new byte[bonusTiles[currentLevel][bonus].length];
        // The cursor starts at 0, so the first advancePath call overwrites this 98 at column 1
        // with the real cell.
        pathCapacity[bonus][cursorCol2 + 1] = 98;
        pathCapacity[bonus][cursorCol2 + 2] = -1;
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
        repaint();
        serviceRepaints();
        // The byte cast is applied after capping at one above the last entry of animTable[8].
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
        if(bonus < bonusTiles[currentLevel].length) {
            cursorCol2++;
            if(cursorCol2 < pathCapacity[bonus].length) {
                pathCapacity[bonus][cursorCol2] = bonusTiles[currentLevel][bonus][cursorCol2];
                // Values of 81 or more are revealed together with the cell after them, so the
                // cursor runs past them in one call.
                while(bonusTiles[currentLevel][bonus][cursorCol2] >= 81) {
                    cursorCol2++;
                    pathCapacity[bonus][cursorCol2] = bonusTiles[currentLevel][bonus][cursorCol2];
                }
                if(cursorCol2 + 1 < pathCapacity[bonus].length) {
                    // 98 marks the next cell to reveal and -1 the one after it. When the row has
                    // no room left, the -1 goes into column 1 of the next row, which is allocated
                    // here.
                    pathCapacity[bonus][cursorCol2 + 1] = 98;
                    if(cursorCol2 + 2 < pathCapacity[bonus].length)
                        pathCapacity[bonus][cursorCol2 + 2] = -1;
                    else if(bonus + 1 < pathCapacity.length) {
                        pathCapacity[bonus + 1] = new byte[bonusTiles[currentLevel][bonus + 1].length];
                        pathCapacity[bonus + 1][1] = -1;
                    }
                } else if(bonus + 1 < pathCapacity.length) {
                    pathCapacity[bonus + 1] = new byte[bonusTiles[currentLevel][bonus + 1].length];
                    pathCapacity[bonus + 1][1] = -1;
                }
            } else {
                bonus++;
                // Scrolling starts after row 5 and stops at pathCapacity.length - 6.
                if(bonus > 5 && animTick < (pathCapacity.length - 5) - 1)
                    animTick++;
                if(bonus >= pathCapacity.length) {
                    // Setting bonus past the length makes later calls fall through both checks and
                    // return false.
                    bonus = (byte)(pathCapacity.length + 1);
                    // This copies the row references back into the current set, so bonusTiles and
                    // pathCapacity share the same rows afterwards.
                    System.arraycopy(pathCapacity, 0, bonusTiles[currentLevel], 0, bonusTiles[currentLevel].length);
                    return true;
                }
                cursorCol2 = 1;
                pathCapacity[bonus] = new byte[bonusTiles[currentLevel][bonus].length];
                pathCapacity[bonus][cursorCol2] = bonusTiles[currentLevel][bonus][cursorCol2];
                if(cursorCol2 + 1 < pathCapacity[bonus].length) {
                    pathCapacity[bonus][cursorCol2 + 1] = 98;
                    if(cursorCol2 + 2 < pathCapacity[bonus].length)
                        pathCapacity[bonus][cursorCol2 + 2] = -1;
                    else if(bonus + 1 < pathCapacity.length)
                        pathCapacity[bonus + 1][1] = -1;
                } else if(bonus + 1 < pathCapacity.length) {
                    pathCapacity[bonus + 1] = new byte[bonusTiles[currentLevel][bonus].length];
                    pathCapacity[bonus + 1][1] = -1;
                }
            }
            if((inputFlags & 32) != 0 || (inputFlags & 16) != 0) {
                // Either skip flag jumps to the end. The next call then copies every row at once
                // instead of revealing cell by cell.
                bonus = (byte)bonusTiles[currentLevel].length;
                inputFlags = 0;
            }
            return true;
        }
        if(bonus == bonusTiles[currentLevel].length) {
            pathCapacity = new byte[bonusTiles[currentLevel].length][];
            for(int i2 = 0; i2 < pathCapacity.length; i2++) {
                pathCapacity[i2] = new byte[bonusTiles[currentLevel][i2].length];
                System.arraycopy(bonusTiles[currentLevel][i2], 0, pathCapacity[i2], 0, bonusTiles[currentLevel][i2].length);
            }
            pathLength = (byte)pathCapacity.length;
            // Scrolls to show the last rows. For example, 9 rows give an animTick of 3; fewer than
            // 7 rows give 0.
            animTick = (byte)Math.max(pathLength - 5 - 1, 0);
            bonus++;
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
        // Drops move only in world modes with an odd display value, only for facing 5, and only
        // while fillMark is nonzero.
        if((displayFlags & 1) == 1 && facing == 5 && fillMark != 0) {
            Random random = new Random();
            boolean extraDrop = true;
            for(int level = 0; level < dropPos[0].length; level++)
                if(dropPos[1][level] > 0)
                    dropPos[1][level] -= 5;
                else if(extraDrop && (fillMark < 0 || (fillMark & 3) == 0)) {
                    int amount = Math.abs(random.nextInt());
                    // Splits the screen into four strips. The remainder gives the offset inside a
                    // strip, and bits 5 and 6 pick the strip. With a width of 176 and amount 100,
                    // that is 100 % 44 = 12 plus 3 * 44, giving 144.
                    dropPos[0][level] = (short)((amount % (screenWidth >> 2)) + (amount >> 5 & 3) * (screenWidth >> 2));
                    // Starting at screenHeight makes the drop visible again, because drawEffects
                    // draws any drop with y >= 0.
                    dropPos[1][level] = screenHeight;
                    extraDrop = false;
                }
        }
    }
}
