import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GAMECANVAS implements Runnable {
    /* ------------------------------------------------------------------  */
    /* Static state & resources                                            */
    /* ------------------------------------------------------------------  */
    public static byte[][][] frameData;
    public static Image[] sprites;
    private static final byte[] typeTable;
    private static final byte[] infoTable;
    private static byte cheatIndex;
    private static int pendingSound;
    private static Object lock;
    private static ByteArrayInputStream[] streams;
    public static boolean running;
    public static boolean active;
    private static Thread gameThread;
    private static Thread renderThread;
    public static GameScreen instance;
    public static DataInputStream dataStream;
    public static long startTime;
    private static Graphics[] graphicsBuffers;
    private static byte backIndex;
    public static short screenWidth;
    public static short screenHeight;
    public static int displayFlags;
    public static int nextMode;
    private static byte facing;
    private static Stack eventStack;
    private static Stack deferredStack;
    private static int inputFlags;
    public static int subState;
    public static byte[][] chatText;
    public static byte pathLength;
    public static byte currentLevel;
    private static byte animState;
    private static byte menuPage;
    public static boolean dirty;
    private static int animDir;
    private static byte animPhase;
    private static byte animTick;
    private static boolean needRedraw;
    private static byte[] capacityLimits;
    private static byte markerIndex;
    private static byte[] cellFlags;
    private static byte[] cellData;
    private static short[][] cellLists;
    private static byte fxTimer;
    private static byte gridRows;
    private static short cellSize;
    private static short lives;
    private static short[] cellIndex;
    private static byte[] cellKind;
    private static byte[][] itemState;
    private static short[][] mapFlags;
    private static short[][] basePos;
    private static short[][] boundsTable;
    private static byte[] playerDir;
    private static byte popupState;
    private static byte queueState;
    private static short gridWidth;
    private static short entityCount2;
    private static short itemCount;
    private static int activeUnits;
    private static byte[][] dirOffsets;
    private static short[] boundsRect;
    private static short playerEntity;
    private static short selectedIndex;
    private static short[] bounds;
    private static short[][] anchorPos;
    private static short[][] cursorPos;
    private static short[][] entityNeighbors;
    private static short[] cellIndex2;
    private static short[] cellPositions;
    private static byte[][] cellCoordsGrid;
    private static short[] cellTypes;
    private static short[][] groupLinks;
    private static int freeSlotStart;
    private static byte[] unitHealth;
    private static short[] cellSlots;
    private static short[] cellIndices;
    private static byte[] cellFlags2;
    private static boolean canAttack;
    private static byte bonusValue;
    private static int countdown;
    private static byte lives2;
    private static short[] queue;
    private static short[][][][] pathCurves;
    private static byte[][][][] pathOffsets;
    private static byte[][][][] pathWeights;
    private static byte[][][] pathBands;
    private static boolean done;
    private static byte countdown2;
    private static byte lastMove;
    private static long playTime;
    private static long elapsedMillis;
    private static boolean showHelp;
    private static byte viewState;
    private static short[][] dropPos;

    public final void run() {
        if (Thread.currentThread() == gameThread) {
            startTime = System.currentTimeMillis();
            while (running) {
                int delay = 10;
                try {
                    // While displayFlags differs from nextMode, as during the threaded load, a
                    // frame does nothing but sleep. This keeps the loop off the state the loader
                    // is building.
                    if (active && displayFlags == nextMode) {
                        for (; !eventStack.empty(); onKeyState((Integer) eventStack.pop(), true));
                        if ((inputFlags & 32) != 0 && animDir == 0 && !dirty) {
                            subState |= 8;
                            inputFlags = 0;
                        } else {
                            // dt is -1 when bit 1 of inputFlags is set and +1 otherwise.
                            byte dt = (byte) (1 - ((inputFlags & 3) >> 1 << 1));
                            switch (displayFlags) {
                                case 1:  // gameplay
                                    if (animDir != 0) {
                                        updateAnimation(11);
                                        break;
                                    }
                                    if (pendingSound != 0) {
                                        matchCheatKey(pendingSound);
                                        pendingSound = 0;
                                    }
                                    if ((inputFlags & 64) != 0) {
                                        if (capacityLimits[currentLevel] == 1 || capacityLimits[currentLevel] == 2) {
                                            initPathCursor();
                                            // 1 | 288 = 289. The low three bits stay 1, so the
                                            // switch to the path view happens without a reload.
                                            nextMode |= 288;
                                            pathLength = (byte) chatText.length;
                                            capacityLimits[currentLevel] = 3;
                                        }
                                    } else {
                                        if ((inputFlags & 512) != 0) {
                                            showHelp = !showHelp;
                                            inputFlags = 0;
                                        } else {
                                            updateUnitState();
                                        }
                                    }
                                    clearVisited();
                                    rebuildHitLists();
                                    computeMovement();
                                    sortUnits();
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
                                    // Sleeping here stalls the whole loop, including input, for
                                    // the pause.
                                    Thread.sleep(1500);
                                    nextMode = 2;
                                    break;
                                case 9:
                                case 10:
                                    delay = 150;
                                    if ((inputFlags & 3) != 0) {
                                        // This expression equals dt, because -1 and 3 give 3 and
                                        // then 2, and 1 gives 0. subState steps backwards through
                                        // 0..3 and wraps; the +4 keeps the operand non-negative,
                                        // so 0 with dt 1 becomes 3.
                                        subState = (subState - (byte) (1 - ((dt & 3) >> 1 << 1)) + 4) % 4;
                                    }
                                    inputFlags = 0;
                                    break;
                                case 18:
                                    if ((inputFlags & 8) != 0) {
                                        subState = 11;
                                    } else {
                                        if ((inputFlags & 3) != 0) {
                                            // sign is the opposite of dt: +1 when bit 1 is set, -1
                                            // otherwise.
                                            byte sign = (byte) (((inputFlags & 3) >> 1 << 1) - 1);
                                            subState = (subState + sign + 3) % 3;
                                            // Options whose bit in menuPage is clear are skipped.
                                            // menuPage must have at least one of bits 0..2 set, or
                                            // this loop never ends.
                                            while ((menuPage & 1 << subState) == 0) {
                                                subState = (subState + sign + 3) % 3;
                                            }
                                        }
                                    }
                                    inputFlags = 0;
                                    break;
                                case 20: {
                                    Thread.sleep(2000);
                                    // Here displayFlags is 20, so loc is 1 and then 0, which gives
                                    // nextMode 4.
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
                                        subState = subState;
                                        if (pathLength > 5) {
                                            // The scroll position stays between 0 and pathLength -
                                            // 5. Lists of 5 or fewer do not scroll.
                                            animTick = (byte) Math.min(Math.max(animTick - dt, 0), pathLength - 5);
                                        }
                                    }
                                    inputFlags = 0;
                                    if (animState == 20) {
                                        spawnDrops();
                                        countdown2--;
                                        if (countdown2 == 1) {
                                            countdown2 = 127;
                                        }
                                    }
                                    break;
                                case 161:
                                case 162:
                                    delay = 150;
                                    if ((inputFlags >> 2 & 3) != 0) {
                                        // Maps 0 to 1 and 1 to 0.
                                        subState = 1 - (subState & 7);
                                    }
                                    inputFlags = 0;
                                    break;
                                case 289:
                                    if (!advancePath() && (inputFlags & 3) != 0) {
                                        if (pathLength > 6) {
                                            animTick = (byte) Math.min(Math.max(animTick - dt, 0), pathLength - 5 - 1);
                                        }
                                    }
                                    break;
                                case 515:
                                    if (animDir != 0) {
                                        if (!needRedraw) {
                                            updateAnimation(1);
                                            break;
                                        }
                                        updateAnimation(0);
                                        break;
                                    }
                                    nextMode = 1;
                                    displayFlags = 1;
                                    drawEntities(graphicsBuffers[backIndex]);
                                    // Draws into the current back buffer, then swaps so the other
                                    // buffer is drawn next.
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
                                    // Screens not listed are polled slowly.
                                    delay = 1500;
                                    break;
                            }
                        }
                        // Deferred key events are replayed only while no fresh events are waiting.
                        // Fresh events are always handled first, at the top of the frame.
                        for (; !deferredStack.empty() && eventStack.empty(); onKeyState((Integer) deferredStack.pop(), false));
                        if (running && active) {
                            repaint();
                            serviceRepaints();
                        }
                        // Bit 8 of subState is handled after the repaint. The queued input is
                        // discarded so that it does not carry into the new state.
                        if ((subState & 8) == 8) {
                            updateState();
                            subState &= -9;
                            inputFlags = 0;
                            eventStack = new Stack();
                            deferredStack = new Stack();
                        }
                        // Mode changes are held back while dirty is set. Only a change in the low
                        // three bits needs a reload. For example 1 to 289 or 1 to 97 just adopts
                        // nextMode on the next line.
                        if (displayFlags != nextMode && !dirty) {
                            if ((displayFlags & 7) != (nextMode & 7)) {
                                try {
                                    if ((nextMode & 7) != 1) {
                                        handleStateChange();
                                        changeState();
                                    } else {
                                        // switching into gameplay is loaded on a second thread
                                        dirty = true;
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
                    // startTime is reused here to hold the time this frame took, and is reset to
                    // the clock at the end of the frame. The sleep below tops the frame up to the
                    // delay, but never under 1 ms and never over the delay. With a delay of 10: a
                    // 4 ms frame sleeps 6, a 15 ms frame sleeps 1.
                    startTime = (int) (System.currentTimeMillis() - startTime);
                    short sleepMs = (short) Math.max(1, Math.min(delay - startTime, delay));
                    if (displayFlags == 1) {
                        // Game time and the countdown only advance in plain gameplay.
                        // elapsedMillis is only counted down while positive and stops at 0.
                        // checkProgress treats 0 as a loss, so -1 means there is no time limit.
                        playTime += startTime + sleepMs;
                        if (elapsedMillis > 0) {
                            elapsedMillis = Math.max(elapsedMillis - (startTime + sleepMs), 0);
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
     * Decides win, loss and stage advances once per gameplay frame. A non-zero lastMove means the
     * outcome is already fixed, so nothing more is checked.
     */
    private static final void checkProgress() {
        boolean flag = false;
        if (lastMove != 0) {
            return;
        }
        // -1 marks a stage just reached. It becomes 1 and the sound below is played once.
        if (capacityLimits[currentLevel] == -1) {
            capacityLimits[currentLevel] = 1;
            flag = true;
        }
        // A selected unit of type 128 or an expired timer is a loss.
        if (cellTypes[selectedIndex] == 128 || elapsedMillis == 0) {
            lastMove = -1;
            elapsedMillis = -1;
        } else {
            switch (facing) {
                case 0:
                    // The stored value 24 has 3 in bits 3-4, so it is rewritten each frame while
                    // not 2.
                    if (currentLevel == 1 && (cellFlags2[1] >> 3 & 3) != 2) {
                        cellFlags2[1] = 24;
                    }
                    if (playerEntity == 1058 && activeUnits == 0 && elapsedMillis > 0) {
                        lastMove = 1;
                    } else if (activeUnits == 0 && currentLevel == 1) {
                        currentLevel++;
                        capacityLimits[currentLevel] = -1;
                    }
                    break;
                case 1:
                    if (activeUnits == 0 && currentLevel == 3) {
                        currentLevel++;
                        capacityLimits[currentLevel] = -1;
                        break;
                    }
                    break;
                case 3:
                    // In scenario 3, countdown counts the kind 2 and 3 objects loaded, and the
                    // stage advances when none remain.
                    if (countdown == 0 && elapsedMillis > 0 && currentLevel == 7) {
                        currentLevel++;
                        capacityLimits[currentLevel] = -1;
                        break;
                    }
                    break;
                case 4:
                    // The selected unit's bounds must lie in [25,27] for index 0 and in [28,30]
                    // for index 2.
                    if (boundsTable[2][cellIndex2[selectedIndex]] < 28 || boundsTable[0][cellIndex2[selectedIndex]] < 25 || boundsTable[2][cellIndex2[selectedIndex]] > 30 || boundsTable[0][cellIndex2[selectedIndex]] > 27) {
                        break;
                    } else {
                        if (currentLevel == 9) {
                            currentLevel++;
                            capacityLimits[currentLevel] = -1;
                            cellFlags2[6] = 24;
                            break;
                        } else if (currentLevel != 11 || capacityLimits[currentLevel] < 3) {
                            break;
                        } else {
                            // countdown2 is 0 when idle. Setting it to 50 starts a countdown
                            // decremented once per frame, and the stage advances when it reaches
                            // 1.
                            if (countdown2 == 0) {
                                countdown2 = 50;
                                break;
                            } else if (countdown2 == 1) {
                                currentLevel++;
                                capacityLimits[currentLevel] = -1;
                                countdown2 = -1;
                                break;
                            } else {
                                countdown2--;
                                break;
                            }
                        }
                    }
                case 5:
                    if (boundsTable[2][cellIndex2[selectedIndex]] < 44 || boundsTable[0][cellIndex2[selectedIndex]] < 30 || boundsTable[2][cellIndex2[selectedIndex]] > 46 || boundsTable[0][cellIndex2[selectedIndex]] > 32) {
                        break;
                    } else {
                        if (countdown2 == 0) {
                            countdown2 = 50;
                            dropPos = new short[2][20];
                            break;
                        } else {
                            if (countdown2 == 1) {
                                // From gameplay this gives mode 97, which case 97 handles with
                                // animState 20, repeating the drops.
                                nextMode |= 96;
                                animState = 20;
                                countdown2 = 127;
                                break;
                            } else {
                                countdown2--;
                                spawnDrops();
                                break;
                            }
                        }
                    }
            }
        }
        if (lastMove < 0) {
            animState = 17;
            nextMode |= 96;
        } else {
            if (lastMove > 0) {
                nextMode |= 96;
                animState = 18;
            }
        }
        if (flag) {
            playSound(4);
            if (currentLevel == 0) {
                animState = 19;
                nextMode |= 96;
            }
        }
    }

    /**
     * -1 in elapsedMillis disables the time limit.
     */
    private static void resetState() {
        lastMove = 0;
        inputFlags = 0;
        playTime = 0L;
        elapsedMillis = -1L;
        freeSlotStart = 0;
        done = false;
        cheatIndex = 0;
        canAttack = false;
        bonusValue = 0;
    }

    /**
     * Reads level "/l" + index. The header shorts, the skipped short and the skipped byte must be
     * read in file order. On a read error the arrays built so far are kept, and the stream is
     * still closed.
     */
    private static void loadLevel(int index) {
        short[] cell = new short[2];
        int groupIndex = 0;
        Random random = new Random();
        short[] buffer = new short[4];
        if (facing != 0) {
            canAttack = true;
            bonusValue = 4;
        }
        countdown = (facing == 3 ? 0 : -1);
        lives2 = 0;
        countdown2 = 0;
        try {
            openResource(new StringBuffer().append("/l").append(index).toString(), 0);
            cellSize = dataStream.readShort();
            lives = dataStream.readShort();
            dataStream.readShort();
            short spawnTotal = dataStream.readShort();
            gridWidth = dataStream.readShort();
            entityCount2 = dataStream.readShort();
            itemCount = dataStream.readShort();
            dataStream.readByte();
            int totalCells = gridWidth + entityCount2;
            activeUnits = entityCount2 - 1;
            playerDir = new byte[totalCells];
            bounds[0] = 14;
            bounds[1] = 7;
            // The playfield runs from x 14 to cellSize * 28 - 14 and from y 7 to lives * 7, using
            // 28 by 7 pixel cells. With cellSize 10, bounds[2] is 266.
            bounds[2] = (short) (cellSize * 28 - bounds[0]);
            bounds[3] = (short) (lives * 7);
            cellFlags = new byte[cellSize * lives];
            cellData = new byte[cellFlags.length];
            cellIndex = new short[cellFlags.length];
            itemState = new byte[2][spawnTotal];
            mapFlags = new short[4][spawnTotal];
            // Objects and units take indices from 0 up to totalCells; spawn points follow from
            // totalCells.
            boundsTable = new short[4][totalCells + spawnTotal];
            basePos = new short[2][totalCells];
            cellKind = new byte[totalCells];
            unitHealth = new byte[entityCount2];
            queue = new short[gridWidth];
            cellPositions = new short[entityCount2];
            cellIndex2 = new short[entityCount2];
            cellTypes = new short[entityCount2];
            entityNeighbors = new short[entityCount2][];
            pathCurves = new short[4][2][8][];
            pathOffsets = new byte[4][2][8][];
            pathWeights = new byte[4][2][8][];
            pathBands = new byte[4][1][8];
            initPathCurves();
            cellIndices = new short[itemCount];
            cellSlots = new short[itemCount];
            cellFlags2 = new byte[itemCount];
            cellCoordsGrid = new byte[11][entityCount2];
            for (int unit = 0; unit < entityCount2; unit++) {
                for (int row = 0; row < cellCoordsGrid.length; row++) {
                    cellCoordsGrid[row][unit] = -1;
                }
            }
            // neighbour offsets for even and odd rows of the staggered grid
            dirOffsets[0][0] = (byte) (cellSize - 1);
            dirOffsets[0][1] = (byte) -(cellSize + 1);
            dirOffsets[0][2] = (byte) (-cellSize);
            dirOffsets[0][3] = (byte) cellSize;
            dirOffsets[1][0] = dirOffsets[0][3];
            dirOffsets[1][1] = dirOffsets[0][2];
            dirOffsets[1][2] = (byte) -(cellSize - 1);
            dirOffsets[1][3] = (byte) (cellSize + 1);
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
                // Bits 0-4 of the record byte are cell flags. Bits 5-6 say which of the two item
                // bytes follow. The extra bytes must be read in this order: data, items, object
                // kind, unit state.
                byte flagMask = (byte) ((flags = dataStream.readByte()) >> 5 & 3);
                cellFlags[cellNo] |= (byte) (flags & 31);
                if ((flags & 1) == 1) {
                    cellData[cellNo] = dataStream.readByte();
                }
                if ((flags & 8) == 8) {
                    toPosition(cellNo, cell);
                    // The tag bits in the packed ids are 8192 for spawns, 16384 for switches, 2048
                    // for objects and 4096 for units.
                    addToCell(cellNo, (short) (8192 | spawnIndex));
                    boundsTable[0][totalCells + spawnIndex] = (short) columnCenter(cellNo);
                    boundsTable[1][totalCells + spawnIndex] = (short) columnCenter(cellNo);
                    boundsTable[2][totalCells + spawnIndex] = (short) rowCenter(cellNo);
                    boundsTable[3][totalCells + spawnIndex] = (short) rowCenter(cellNo);
                    if ((flagMask & 1) == 1) {
                        itemState[0][spawnIndex] = dataStream.readByte();
                        // Items 0..12 are drawn 14 to the right and 12 up from the cell. Items
                        // 13..25 are drawn only 12 up. -1 means no item.
                        if (itemState[0][spawnIndex] != -1 && itemState[0][spawnIndex] < 13) {
                            mapFlags[0][spawnIndex] = (short) (cell[0] + 14);
                            mapFlags[1][spawnIndex] = (short) (cell[1] - 12);
                        } else {
                            if (itemState[0][spawnIndex] >= 13 && itemState[0][spawnIndex] < 26) {
                                mapFlags[0][spawnIndex] = cell[0];
                                mapFlags[1][spawnIndex] = (short) (cell[1] - 12);
                            }
                        }
                    } else {
                        itemState[0][spawnIndex] = -1;
                    }
                    if ((flagMask & 2) == 2) {
                        itemState[1][spawnIndex] = dataStream.readByte();
                        if (itemState[1][spawnIndex] != -1 && itemState[1][spawnIndex] < 13) {
                            mapFlags[2][spawnIndex] = (short) (cell[0] + 14);
                            mapFlags[3][spawnIndex] = (short) (cell[1] - 12);
                        } else {
                            if (itemState[1][spawnIndex] >= 13 && itemState[1][spawnIndex] < 26) {
                                mapFlags[2][spawnIndex] = cell[0];
                                mapFlags[3][spawnIndex] = (short) (cell[1] - 12);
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
                    if ((flags & 16) == 16) {
                        cellSlots[switchIndex] = objectIndex;
                        cellIndices[switchIndex] = cellNo;
                        cellFlags2[switchIndex] = 0;
                        // Bit 2 is cleared before the cells are collected and bit 16 is set after,
                        // so the switch cell is not taken as an ordinary object.
                        cellFlags[cellNo] &= -3;
                        collectCells(cellNo, switchIndex, (byte) 1, (byte) 1, buffer, (byte) 16);
                        cellFlags[cellNo] |= (byte) 16;
                        for (int k = 0; k < 4; k++) {
                            addToCell(buffer[k], (short) (16384 | switchIndex));
                        }
                        switchIndex++;
                    } else {
                        short link;
                        switch (cellKind[objectIndex]) {
                            case 2:
                            case 3:
                                // Kinds 2 and 3 fall into the default on purpose.
                                if (facing == 3) {
                                    countdown++;
                                }
                            default:
                                link = objectIndex;
                                break;
                            case 18:
                                // Kind 18 falls through into the group case with a length of 5.
                                len = 5;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                groupLinks[groupIndex] = new short[1];
                                groupLinks[groupIndex][0] = objectIndex;
                                // cellIndex holds either the plain object index or 2048 |
                                // groupIndex for grouped kinds.
                                link = (short) (2048 | groupIndex);
                                groupIndex++;
                                freeSlotStart++;
                                break;
                        }
                        collectCells(cellNo, link, (byte) len, (byte) 1, buffer, (byte) 2);
                        for (int k = 0; k < 4; k++) {
                            addToCell(buffer[k], (short) (2048 | objectIndex));
                        }
                        cellIndex[cellNo] = link;
                    }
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
                    // cellIndex2 maps a unit to that index.
                    basePos[0][objectIndex] = (short) (cell[0] + 13);
                    basePos[1][objectIndex] = (short) (cell[1] + 7);
                    // The unit with state 0 becomes the selected one and sets the anchor.
                    if (state == 0) {
                        anchorPos[0][0] = basePos[0][objectIndex];
                        anchorPos[1][0] = basePos[1][objectIndex];
                        selectedIndex = unitIndex;
                    }
                    cellIndex[cellNo] = unitIndex;
                    cellKind[objectIndex] = state;
                    cellPositions[unitIndex] = cellNo;
                    cellIndex2[unitIndex] = objectIndex;
                    unitHealth[unitIndex] = typeTable[state];
                    cellTypes[unitIndex] = 0;
                    // nextInt() & 7 is already in 0..7.
                    cellCoordsGrid[0][unitIndex] = (byte) Math.abs(random.nextInt() & 7);
                    cellCoordsGrid[2][unitIndex] = cellCoordsGrid[0][unitIndex];
                    cellCoordsGrid[1][unitIndex] = 0;
                    cellCoordsGrid[7][unitIndex] = -1;
                    updateCellBounds(unitIndex);
                    // Keeps the bucket the unit was filed in.
                    cellCoordsGrid[5][unitIndex] = addToCell(cellNo, (short) (4096 | unitIndex));
                    objectIndex++;
                    unitIndex++;
                }
            }
            // Centres the view on the anchor, then clamps it to the playfield. If the screen is
            // wider than the playfield, the left clamp wins.
            cursorPos[0][0] = (short) (anchorPos[0][0] - (screenWidth >> 1));
            cursorPos[1][0] = (short) (anchorPos[1][0] - (screenHeight >> 1));
            if (cursorPos[0][0] < bounds[0]) {
                cursorPos[0][0] = bounds[0];
            } else {
                if (cursorPos[0][0] + screenWidth > bounds[2]) {
                    cursorPos[0][0] = (short) (bounds[2] - screenWidth);
                }
            }
            if (cursorPos[1][0] < bounds[1]) {
                cursorPos[1][0] = bounds[1];
            } else {
                if (cursorPos[1][0] + screenHeight > bounds[3]) {
                    cursorPos[1][0] = (short) (bounds[3] - screenHeight);
                }
            }
            cursorPos[0][1] = -1;
            cursorPos[1][1] = -1;
            cursorPos[0][2] = 0;
            cursorPos[1][2] = 0;
            boundsRect[0] = (short) (cursorPos[0][0] - 52);
            boundsRect[1] = (short) (cursorPos[1][0] - 14);
            cellCoordsGrid[0][selectedIndex] = (byte) (random.nextInt() & 7);
            cellCoordsGrid[2][selectedIndex] = cellCoordsGrid[0][selectedIndex];
            cellCoordsGrid[1][selectedIndex] = 0;
            cellCoordsGrid[4][selectedIndex] = 20;
            cellCoordsGrid[7][selectedIndex] = 0;
            playerEntity = snapToGrid(anchorPos[0][0], anchorPos[1][0], -1, -1);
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
     * true clears every entry. false forces bits 3-4 to 3 unless they are 2, then clears bits 5-7,
     * since -225 is ~224.
     */
    private static void resetCells(boolean flag) {
        for (int i = 0; i < cellFlags2.length; i++) {
            if (flag) {
                cellFlags2[i] = 0;
            } else {
                if ((cellFlags2[i] >> 3 & 3) != 2) {
                    cellFlags2[i] = 24;
                }
                cellFlags2[i] &= -225;
            }
        }
    }

    /**
     * Buckets cover 7 columns by 14 rows, rounded up. With cellSize 20 and lives 30 that is 3 × 3
     * = 9 lists.
     */
    private static final void initGrid() {
        fxTimer = (byte) (cellSize / 7);
        gridRows = (byte) (lives / 14);
        if (fxTimer * 7 < cellSize) {
            fxTimer = (byte) (fxTimer + 1);
        }
        if (gridRows * 14 < lives) {
            gridRows = (byte) (gridRows + 1);
        }
        cellLists = new short[fxTimer * gridRows][0];
    }

    /**
     * With cellSize 10, index 23 gives (84, 14) and index 13 gives (98, 7).
     */
    private static final void toPosition(int cellIndex, short[] pos) {
        int row = cellIndex / cellSize;
        pos[0] = (short) ((cellIndex - row * cellSize) * 28);
        pos[1] = (short) (row * 7);
        // odd rows are shifted by half a cell
        if ((row & 1) == 1) {
            pos[0] = (short) (pos[0] + 14);
        }
    }

    /**
     * Adds the id to its bucket once; duplicates are ignored. The list is copied one entry larger
     * on each add. The size is held in a byte, so a bucket must stay under 128 entries. Returns
     * the bucket index.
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
}
