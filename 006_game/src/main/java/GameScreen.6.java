import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// Unit movement, enemy turns, cell bookkeeping, draw ordering and scroll regions.
// Members declared elsewhere in the class that this section uses:
//   private static final void setCursorFromCell()
//   private static final void buildPathCells()
//   private static final void updateStates()
//   private static final void attackNearbyEntity()
//   private static final void markNeighbors(int)
//   private static final void refreshReachable(int)
//   private static final void updateEntityAi(int)
//   private static final void playSound(int)
//   private static final void collectCandidates(int, int, int, int)
//   private static final boolean isBlocked(int, int, int, int)
//   private static final void linkCell(int, int)
//   private static final boolean useItem(int)
//   private static final byte cellToGroup(short)
//   snapToGrid, fitsInside, editSlot, updateCellBounds, removePath, addToCell
public final class GameScreen extends GAMECANVAS implements Runnable {
    public static byte[][][] frameData;
    private static final byte[] barMax;
    private static final byte[] damageTable;
    private static ByteArrayInputStream[] resourceStreams;
    private static Thread gameThread;
    private static Thread loaderThread;
    public static GameScreen instance;
    public static DataInputStream dataInput;

    // Timing
    public static long startTime;

    private static byte scrollParity;
    private static byte animState;

    // Player facing/input
    private static byte facing;
    private static int inputFlags;

    // Screen dimensions
    public static short screenWidth;
    public static short screenHeight;

    public static boolean musicEnabled;

    // Game state
    public static byte currentLevel;
    private static byte menuPage;
    private static byte animPhase;
    private static byte bonusFlag;
    private static byte[] capacityLimits;
    private static byte[] cellFlags;
    /**
     * Per cell: -1 when empty, a unit index, or bit 2048 with the low 8 bits picking a group.
     */
    private static short[] cellIndex;
    private static byte[] cellKind;
    private static short[][] basePos;
    private static byte viewWidth;
    private static byte viewHeight;
    private static short dirtyRegionCount;
    private static short drawableCount;
    private static RegionList dirtyRegions;
    private static Object[] drawables;
    private static short entityCount;
    private static int activeUnits;
    private static short[] boundsRect;
    private static short[] boundsRect2;
    private static short playerEntity;
    private static short selectedIndex;
    private static short[] bounds;

    // Camera/cursor positions
    private static short[][] anchorPos;
    /**
     * Rows are x and y. Column 0 is the current view position, 1 the previous one (-1 for none),
     * and 2 the last change.
     */
    private static short[][] cursorPos;
    private static int viewX;
    private static int viewY;

    // Entity/unit data
    private static short[][] entityNeighbors;
    private static short[] cellIndex2;
    private static short[] cellPositions;
    /**
     * Per-unit rows: 0 facing, 1 animation frame, 2 turn target, 3 saved state (-1 for none), 4
     * tick countdown, 5 path group, 7 attack cooldown.
     */
    private static byte[][] cellCoordsGrid;
    /**
     * Per-unit state: 0 idle, 1 turning, 2 moving, 8 attacking, 16 attack hit, 64 damaged, 128
     * dying.
     */
    private static short[] cellTypes;
    private static short[][] groupLinks;
    private static byte[][] directionOffsets;
    private static byte[] unitHealth;
    private static short[] cellIndices;
    private static byte[] cellFlags2;

    // Flags
    private static boolean canAttack;
    private static byte bonusValue;
    private static byte bonusCount;
    private static byte lives2;
    private static boolean noClipMode;
    private static boolean[] spottedFlags;
    private static byte fillMark;

    // ========================================================================
    // Main game logic
    // ========================================================================

    // Records the screen strips uncovered by the latest scroll, or the whole view when there is no previous position.
    private static final void updateScrollRegions() {
        int left = viewX - 1;
        int top = viewY - 1;
        // The collected area is the view less 12 in each dimension, and scroll strips are 3 wide.
        short innerHeight = (short) (viewHeight - 12);
        short innerWidth = (short) (viewWidth - 12);
        short stripHeight = 0;
        int stripWidth = 0;
        dirtyRegionCount = 0;
        dirtyRegions.removeAllElements();
        // -1 in column 1 means there is no previous view position, so the whole view is collected
        // once below and column 1 is filled.
        if (cursorPos[0][1] != -1 && cursorPos[1][1] != -1) {
            if (cursorPos[0][1] != cursorPos[0][0] || cursorPos[1][1] != cursorPos[1][0]) {
                // Toggles on every tick the view actually moved.
                scrollParity = (byte) (1 - scrollParity);
                // Column 2 holds previous minus current. A negative x change means the view moved
                // right, so the new column strip sits at the right edge.
                cursorPos[0][2] = (short) (cursorPos[0][1] - cursorPos[0][0]);
                cursorPos[1][2] = (short) (cursorPos[1][1] - cursorPos[1][0]);
                cursorPos[0][1] = cursorPos[0][0];
                cursorPos[1][1] = cursorPos[1][0];
                int columnX = left;
                int columnY = top;
                if (cursorPos[0][2] < 0) {
                    stripHeight = innerHeight;
                    stripWidth = 3;
                    // For example, with viewWidth 40 the inner width is 28 and the strip starts 25
                    // columns in, covering the last 3.
                    columnX += viewWidth - 3 - 12;
                    // The column strip is taken off the row strip's width so the corner is not
                    // collected twice.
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
                // When the view moved left, the column strip is at the left edge, so the row strip
                // starts 3 columns in.
                if (cursorPos[0][2] > 0) {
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
        short fullWidth = (short) (viewWidth - 12);
        cursorPos[0][1] = cursorPos[0][0];
        cursorPos[1][1] = cursorPos[1][0];
        collectCandidates(left, top, fullWidth, fullHeight);
    }

    // Swaps drawables until each pair is in drawing order; after a swap the same slot is checked again.
    private static final void sortDrawables() {
        boolean swapped = false;
        for (int first = 0; first < drawableCount; first++) {
            Drawable current = (Drawable) drawables[first];
            int second = first + 1;
            while (second < drawableCount) {
                Drawable other = (Drawable) drawables[second];
                if (!isBlocked(current.depth, other.depth, current.layer, other.layer)) {
                    second++;
                    continue;
                }
                Drawable held = (Drawable) drawables[first];
                drawables[first] = drawables[second];
                drawables[second] = held;
                swapped = true;
                break;
            }
            if (swapped) {
                swapped = false;
                first--;
            }
        }
    }

    /**
     * Runs one tick for the player: decodes input into movement and attack bits, advances its
     * state, steps it while in state 2, then updates states and the enemy units.
     */
    private static final void updateUnitState() {
        // The low four bits are one direction command. Bits 10 to 18 are movement bits, shifted
        // down to 0 to 8.
        int cmd = inputFlags & 0xF;
        int moveFlags = (inputFlags >> 10) & 0x1FF;
        // Input bit 14 lands on bit 4 here. It was already read as an attack press, so it is
        // cleared and can never count as a movement bit.
        moveFlags &= -17;
        int attackFlag = ((inputFlags >> 4) & 1) | ((inputFlags >> 14) & 1);

        // Each command sets the bit that getDirectionFromInput maps to direction 4, 0, 6 or 2 for
        // commands 1, 2, 4 and 8.
        switch (cmd) {
            case 1: moveFlags |= 2; break;
            case 2: moveFlags |= 0x80; break;
            case 4: moveFlags |= 0x20; break;
            case 8: moveFlags |= 8; break;
        }
        // While lives2 is non-zero all input is dropped and the unit is forced to idle with no
        // saved state.
        if (lives2 != 0) {
            moveFlags = 0;
            attackFlag = 0;
            cellTypes[selectedIndex] = 0;
            cellCoordsGrid[3][selectedIndex] = -1;
        }

        // Input handling while not hit or dying
        if (cellTypes[selectedIndex] < 0x40) {
            if (cellTypes[selectedIndex] != 1 && moveFlags != 0) {
                cellCoordsGrid[2][selectedIndex] = getDirectionFromInput(moveFlags);
                if (cellCoordsGrid[2][selectedIndex] != cellCoordsGrid[0][selectedIndex]) {
                    // A direction change on an even frame below 4 turns first, saving the current
                    // state. On idle frames 4 and 5 the frame is reset, and otherwise the unit
                    // keeps moving.
                    if ((cellCoordsGrid[1][selectedIndex] & 1) == 0 && cellCoordsGrid[1][selectedIndex] < 4) {
                        cellCoordsGrid[3][selectedIndex] = (byte) cellTypes[selectedIndex];
                        cellTypes[selectedIndex] = 1;
                    } else if (cellCoordsGrid[1][selectedIndex] == 4 || cellCoordsGrid[1][selectedIndex] == 5) {
                        cellCoordsGrid[1][selectedIndex] = 0;
                    } else {
                        cellCoordsGrid[3][selectedIndex] = (byte) cellTypes[selectedIndex];
                        cellTypes[selectedIndex] = 2;
                    }
                }
            }
            // Attack input
            if (attackFlag != 0 && canAttack) {
                // A press with cooldown 0 and bonusValue above 0 starts the special hit (state 16,
                // frame 7, cooldown 10). Any other press enters state 8 at frame 6.
                if (cellCoordsGrid[7][selectedIndex] == 0 && bonusValue > 0) {
                    cellTypes[selectedIndex] = 0x10;
                    cellCoordsGrid[1][selectedIndex] = 7;
                    cellCoordsGrid[7][selectedIndex] = 10;
                    // Clearing the press lets state 8 end once the 10-tick cooldown runs out.
                    attackFlag = 0;
                } else {
                    cellTypes[selectedIndex] = 8;
                    cellCoordsGrid[1][selectedIndex] = 6;
                }
            }
        }

        switch (cellTypes[selectedIndex]) {
            case 0: // idle
                if (lives2 == 0) {
                    if (moveFlags != 0) {
                        if (cellCoordsGrid[2][selectedIndex] == cellCoordsGrid[0][selectedIndex]) {
                            cellCoordsGrid[3][selectedIndex] = (byte) cellTypes[selectedIndex];
                            cellTypes[selectedIndex] = 2;
                            cellCoordsGrid[1][selectedIndex] = 0;
                            cellCoordsGrid[4][selectedIndex] = 20;
                        }
                    } else {
                        // Row 4 counts down 20 idle ticks. When it runs out the frame switches
                        // between the walk frames and idle frames 4 and 5.
                        if (cellCoordsGrid[4][selectedIndex] == 0) {
                            if (cellCoordsGrid[1][selectedIndex] < 4) {
                                if ((cellCoordsGrid[1][selectedIndex] & 1) == 0) {
                                    cellCoordsGrid[1][selectedIndex] = 4;
                                }
                            } else {
                                cellCoordsGrid[1][selectedIndex] = 0;
                            }
                            cellCoordsGrid[4][selectedIndex] = 20;
                        } else {
                            byte remaining = --cellCoordsGrid[4][selectedIndex];
                            if (cellCoordsGrid[1][selectedIndex] >= 4 && (remaining & 1) == 0) {
                                // Swaps the idle frames every second tick of the countdown: 9 - 4
                                // gives 5 and 9 - 5 gives 4.
                                cellCoordsGrid[1][selectedIndex] = (byte) (9 - cellCoordsGrid[1][selectedIndex]);
                            }
                        }
                    }
                } else if (facing == 4) {
                    if (cellCoordsGrid[1][selectedIndex] < 4) {
                        if ((cellCoordsGrid[1][selectedIndex] & 1) == 0) {
                            cellCoordsGrid[1][selectedIndex] = 4;
                        }
                    } else {
                        cellCoordsGrid[1][selectedIndex] = (byte) (9 - cellCoordsGrid[1][selectedIndex]);
                    }
                }
                break;
            case 1: // turning
                turnUnitTowardTarget(selectedIndex);
                // turnUnitTowardTarget restored the saved state and set row 3 to -1. An idle state
                // is replaced by moving, and 0 is saved so the step later returns to idle.
                if (cellTypes[selectedIndex] == 0) {
                    cellCoordsGrid[3][selectedIndex] = (byte) cellTypes[selectedIndex];
                    cellTypes[selectedIndex] = 2;
                }
                break;
            case 2: // moving
                // A step only ends on an even frame. While the frame is odd the unit keeps moving
                // even without input.
                if (moveFlags != 0 || (cellCoordsGrid[1][selectedIndex] & 1) != 0) {
                    // keep moving
                } else if (cellCoordsGrid[3][selectedIndex] != -1) {
                    cellTypes[selectedIndex] = (short) cellCoordsGrid[3][selectedIndex];
                    cellCoordsGrid[3][selectedIndex] = -1;
                    cellCoordsGrid[4][selectedIndex] = 20;
                } else {
                    cellTypes[selectedIndex] = 0;
                    cellCoordsGrid[4][selectedIndex] = 20;
                }
                break;
            // Uses one bonusValue and falls through, so the same tick also runs the attacking
            // state.
            case 16: // attack hit
                playSound(0);
                bonusValue--;
                attackNearbyEntity();
                cellTypes[selectedIndex] = 8;
                cellCoordsGrid[1][selectedIndex] = 6;
                // fall through
            case 8: // attacking
                if (attackFlag == 0 && cellCoordsGrid[7][selectedIndex] <= 0) {
                    cellTypes[selectedIndex] = 0;
                    cellCoordsGrid[1][selectedIndex] = 0;
                    // Set to 1 rather than 0 because the decrement just below runs on this same
                    // tick and leaves the cooldown at 0.
                    cellCoordsGrid[7][selectedIndex] = 1;
                    cellCoordsGrid[4][selectedIndex] = 20;
                }
                cellCoordsGrid[7][selectedIndex]--;
                break;
            case 64: // damaged
                byte frame = ++cellCoordsGrid[1][selectedIndex];
                // Cycles the damage frame through 8 to 11. For example 11 becomes 12, and (12 - 8
                // & 3) + 8 gives 8 again, which ends the cycle.
                cellCoordsGrid[1][selectedIndex] = (byte) ((frame - 8 & 3) + 8);
                if (cellCoordsGrid[1][selectedIndex] == 8) {
                    if (unitHealth[selectedIndex] <= -1) {
                        cellTypes[selectedIndex] = 0x80;
                        cellCoordsGrid[1][selectedIndex] = 12;
                    } else {
                        if (cellCoordsGrid[3][selectedIndex] != -1) {
                            cellTypes[selectedIndex] = (short) cellCoordsGrid[3][selectedIndex];
                            cellCoordsGrid[3][selectedIndex] = -1;
                        } else {
                            cellTypes[selectedIndex] = 0;
                        }
                        cellCoordsGrid[1][selectedIndex] = 0;
                    }
                }
                break;
            case 128: // dying
                // Frame 13 ends the death. The -1 becomes 0 after the increment below, and health
                // is refilled from barMax[0].
                if (cellCoordsGrid[1][selectedIndex] == 13) {
                    cellTypes[selectedIndex] = 0;
                    cellCoordsGrid[1][selectedIndex] = -1;
                    cellCoordsGrid[7][selectedIndex] = 1;
                    unitHealth[selectedIndex] = barMax[0];
                }
                cellCoordsGrid[1][selectedIndex]++;
                break;
        }
        // Neighbours of the current cell are marked before the step moves the unit away.
        if (cellTypes[selectedIndex] == 2) {
            markNeighbors(playerEntity);
            moveUnitTo(moveFlags);
        }
        updateStates();
        updateEnemyUnits();
        refreshReachable(selectedIndex);
    }

    private static final void moveUnitTo(int canMove) {
        byte finalDirection = 0, direction = 0;
        int moveSpeed = 0;
        int anim_index = 0;
        int finalSpeed = 0;
        int temp = 0;
        boolean blocked = false;
        direction = cellCoordsGrid[0][selectedIndex];
        // This is an index 0 to 3 into directionOffsets. Bit 0 is the frame parity and bit 1 is
        // set for odd (diagonal) directions, so the step size depends on both.
        int moveMethod = ((finalDirection = cellCoordsGrid[1][selectedIndex]) & 1) + ((direction & 1) << 1);
        if (canMove != 0) {
            try {
                // The position is moved first and the cell is looked up afterwards. Every path
                // that rejects the move reverses this same offset.
                offsetPosition(anchorPos, directionOffsets[0][moveMethod], directionOffsets[1][moveMethod], direction, 0);
                short nextCell = snapToGrid(anchorPos[0][0], anchorPos[1][0], direction, moveMethod);
                if (playerEntity == nextCell)
                    ;
                else {
                    // Only the low five flag bits count. Any value above 1 blocks the move unless
                    // one of the cases below resets it to 0.
                    temp = cellFlags[nextCell] & 0x1F;
                    if (noClipMode && (cellFlags[nextCell] & 8) == 8) {
                        temp = 0;
                    } else if ((cellFlags[nextCell] & 4) == 4) {
                        //Conditions for moving onto an npc
                        if ((cellIndex[nextCell] & 2048) == 2048) {
                            for (int j = 0; j < groupLinks[cellIndex[nextCell] & 255].length; j++) {
                                if ((groupLinks[cellIndex[nextCell] & 255][j] & 4096) == 4096) {
                                    break;
                                }
                            }
                        } else if ((currentLevel == 9 || (currentLevel == 10 && capacityLimits[currentLevel] < 3))
                                && cellKind[cellIndex2[cellIndex[nextCell] & 255]] == 3) {
                            temp = 0;
                        }
                    } else if ((cellFlags[nextCell] & 2) == 2) {
                        if ((cellIndex[nextCell] & 2048) == 2048) {
                            temp = 0;
                        } else if (useItem(nextCell)) {
                            temp = 0;
                        }
                    } else if ((cellFlags[nextCell] & 16) == 16) {
                        try {
                            int temp2 = -1;
                            for (int j = 0; j < cellIndices.length; j++) {
                                if (cellIndices[j] == nextCell) {
                                    temp2 = j;
                                    break;
                                }
                            }
                            // If nextCell is not in cellIndices, temp2 stays -1 and the array
                            // access throws. The catch leaves temp unchanged, so the cell stays
                            // blocked.
                            if (((cellFlags2[temp2] >> 3 & 3) == 1 || (cellFlags2[temp2] >> 3 & 3) == 2) && (cellFlags2[temp2] & 7) == 4) {
                                temp = 0;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                if (temp > 1) {
                    offsetPosition(anchorPos, -directionOffsets[0][moveMethod], -directionOffsets[1][moveMethod], direction, 0);
                    blocked = true;
                }
                if (!blocked) {
                    // Centres the view on the unit, then clamps it to bounds. For example, with
                    // screenWidth 176 and a unit at x 40, 40 - 88 = -48 is raised to bounds[0].
                    cursorPos[0][0] = (short) (anchorPos[0][0] - (screenWidth >> 1));
                    cursorPos[1][0] = (short) (anchorPos[1][0] - (screenHeight >> 1));
                    if (cursorPos[0][0] < bounds[0]) {
                        cursorPos[0][0] = bounds[0];
                    } else if (cursorPos[0][0] + screenWidth > bounds[2]) {
                        cursorPos[0][0] = (short) (bounds[2] - screenWidth);
                    }
                    if (cursorPos[1][0] < bounds[1]) {
                        cursorPos[1][0] = bounds[1];
                    } else if (cursorPos[1][0] + screenHeight > bounds[3]) {
                        cursorPos[1][0] = (short) (bounds[3] - screenHeight);
                    }
                    setCursorFromCell();
                    buildPathCells();
                    int relX = anchorPos[0][0] - cursorPos[0][0];
                    int relY = anchorPos[1][0] - cursorPos[1][0];
                    // If the unit would fall outside boundsRect2 relative to the view, the pixel
                    // step is reversed, while the cell change below still happens.
                    if (!fitsInside(boundsRect2, relX, relY, 14, 32)) {
                        offsetPosition(anchorPos, -directionOffsets[0][moveMethod], -directionOffsets[1][moveMethod], direction, 0);
                    }
                    boundsRect[0] = (short) (cursorPos[0][0] - 52);
                    boundsRect[1] = (short) (cursorPos[1][0] - 14);
                    relocateUnit(nextCell, selectedIndex);
                    playerEntity = nextCell;
                    basePos[0][cellIndex2[selectedIndex]] = anchorPos[0][0];
                    basePos[1][cellIndex2[selectedIndex]] = anchorPos[1][0];
                    // The walk frame advances through 0 to 3 only after a successful step. A
                    // blocked or failed move keeps it, and no input resets it to 0.
                    finalDirection = (byte) (finalDirection + 1 & 3);
                }
            } catch (Exception ex) {
            }
        } else
            finalDirection = 0;
        // Also written when the move was blocked or threw. Copying the facing into row 2 drops any
        // pending turn target.
        cellCoordsGrid[0][selectedIndex] = direction;
        cellCoordsGrid[2][selectedIndex] = direction;
        cellCoordsGrid[1][selectedIndex] = finalDirection;
    }

    /**
     * Moves a unit's occupancy to newCell: cellIndex, occupied bit 4 of cellFlags, group slots,
     * and the path entry whose group is kept in row 5.
     */
    private static final void relocateUnit(int newCell, short unit) {
        short foundIndex = -1;
        int finalSpeed = 0;
        short oldCell = cellPositions[unit];
        // A cellIndex with bit 2048 names a group, so the unit is taken out of that group's slots
        // instead of the cell being cleared.
        if (cellIndex[oldCell] > 0 && (cellIndex[oldCell] & 2048) == 2048) {
            editSlot(cellIndex[oldCell] & 255, false, unit);
        } else {
            cellIndex[oldCell] = -1;
        }
        cellFlags[oldCell] = (byte) (cellFlags[oldCell] & 0xFFFFFFFB);
        cellFlags[newCell] = (byte) (cellFlags[newCell] | 4);
        if (cellIndex[newCell] > 0 && (cellIndex[newCell] & 2048) == 2048) {
            editSlot(cellIndex[newCell] & 255, true, unit);
        } else {
            cellIndex[newCell] = unit;
        }
        cellPositions[unit] = (short) newCell;
        updateCellBounds(unit);
        // Path entries are tagged 4096 plus the unit index. The tag is removed from the old group
        // before it is added for the new cell.
        short cell = (short) (4096 | unit);
        removePath((short) cellCoordsGrid[5][unit], (int) cell);
        cellCoordsGrid[5][unit] = addToCell((short) newCell, cell);
        // A cell with flag 16 gets its index back as its position in cellIndices after the unit
        // leaves, or -1 if it is not listed. This must follow the clearing above.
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

    /**
     * Returns the direction for the lowest set movement bit, or the current facing when no bit is
     * set. Bit 4 has no case and also keeps the facing.
     */
    private static final byte getDirectionFromInput(int inputCombination) {
        byte direction = cellCoordsGrid[0][selectedIndex];
        if (inputCombination != 0) {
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
                    // With musicEnabled set every direction is advanced by one, wrapping 7 to 0.
                    if (musicEnabled)
                        direction = (byte) (direction + 1 & 7);
                    break;
                }
            }
        }
        return direction;
    }

    /**
     * Turns one step per call toward row 2 by the shorter way round the 8 directions, taking the
     * wrapped side at a distance of 4. On arrival the saved state in row 3 is restored and rows 2,
     * 3 and 4 are reset.
     */
    private static final void turnUnitTowardTarget(int unit) {
        int currentDir = cellCoordsGrid[0][unit];
        byte targetDir = cellCoordsGrid[2][unit];
        int dCW, dCCW;
        // For example, from 1 to 6 the direct distance is 5 and the wrapped one 3, so the unit
        // turns 1, 0, 7, 6.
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
        cellCoordsGrid[0][unit] = (byte) currentDir;
        if (cellCoordsGrid[2][unit] == cellCoordsGrid[0][unit]) {
            cellTypes[unit] = (short) cellCoordsGrid[3][unit];
            cellCoordsGrid[3][unit] = -1;
            cellCoordsGrid[2][unit] = -1;
            cellCoordsGrid[4][unit] = 0;
        }
    }

    /**
     * Moves column entityIndex by j on x and k on y. Direction 0 adds k to y, 2 subtracts j from
     * x, 4 subtracts k, 6 adds j, and odd directions combine their neighbours. Passing -j and -k
     * undoes a step.
     */
    private static final void offsetPosition(short[][] cellPosition, int j, int k, int direction, int entityIndex) {
        int i = 0;
        int l = 0;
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

    /**
     * Runs one tick of the state machine for every unit other than the player.
     */
    private static final void updateEnemyUnits() {
        int finalDirection = 0;
        int moveSpeed = 0;
        int anim_index = 0;
        int finalSpeed = 0;
        byte direction = 0;
        for (short unit = 0; unit < entityCount; unit++) {
            // Skips the player. Kind 3 units stay still on level 9, and on level 10 while
            // capacityLimits[10] is below 3. No unit moves on level 0 while facing is 0.
            if (unit != selectedIndex && (currentLevel != 9 && (currentLevel != 10 || capacityLimits[currentLevel] >= 3) || cellKind[cellIndex2[unit]] != 3) && (currentLevel != 0 || facing != 0)) {
                direction = cellCoordsGrid[0][unit];
                int finalDirection2 = (cellCoordsGrid[1][unit] & 1) + ((direction & 1) << 1);
                switch (cellTypes[unit]) {
                    case 0: // idle
                        cellTypes[unit] = 2;
                        cellCoordsGrid[1][unit] = 0;
                        break;
                    case 1: // turning toward target
                        turnUnitTowardTarget(unit);
                        if (cellTypes[unit] == 0 || cellTypes[unit] == 8) {
                            cellTypes[unit] = 2;
                        }
                        refreshReachable(unit);
                        updateEntityAi(unit);
                        break;
                    case 2: // moving (AI)
                        direction = cellCoordsGrid[0][unit];
                        offsetPosition(basePos, directionOffsets[0][finalDirection2], directionOffsets[1][finalDirection2], direction, cellIndex2[unit]);
                        short nextCell = snapToGrid(basePos[0][cellIndex2[unit]], basePos[1][cellIndex2[unit]], direction, finalDirection2);
                        // Kinds 1 and 3 walk with four frames, kind 2 with five.
                        switch (cellKind[cellIndex2[unit]]) {
                            case 1:
                            case 3:
                                cellCoordsGrid[1][unit] = (byte) (++cellCoordsGrid[1][unit] & 3);
                                break;
                            case 2:
                                cellCoordsGrid[1][unit] = (byte) (++cellCoordsGrid[1][unit] % 5);
                                break;
                        }
                        if (nextCell != cellPositions[unit]) {
                            boolean isBlocked = false;
                            // For a plain cell only a flag value of exactly 1 is walkable.
                            // Occupied (4), flag 16 and other high bits block, and bit 2 passes
                            // only for a group cell.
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
                            // Kind 3 marks the neighbours of the probed cell even when the step is
                            // refused.
                            if (cellKind[cellIndex2[unit]] == 3) {
                                markNeighbors(nextCell);
                            }
                            if (isBlocked) {
                                offsetPosition(basePos, -directionOffsets[0][finalDirection2], -directionOffsets[1][finalDirection2], direction, cellIndex2[unit]);
                                // A blocked unit steps back and takes the next direction number, 7
                                // wrapping to 0, starting again at frame 0.
                                cellCoordsGrid[0][unit] = (byte) (++cellCoordsGrid[0][unit] & 7);
                                cellCoordsGrid[1][unit] = 0;

                            } else {
                                relocateUnit(nextCell, unit);
                            }
                        }
                        refreshReachable(unit);
                        updateEntityAi(unit);
                        break;
                    case 8: // waiting before the next attack
                        cellCoordsGrid[1][unit] = 4;
                        if (cellCoordsGrid[4][unit] == 0) {
                            cellTypes[unit] = 0x10;
                        } else {
                            cellCoordsGrid[4][unit]--;
                        }
                        updateEntityAi(unit);
                        break;
                    case 16: // attacking
                        playSound(cellKind[cellIndex2[unit]]);
                        // The player only takes damage while health is above 0. The player's
                        // current state is saved in row 3 so it resumes after the damage cycle.
                        if (unitHealth[selectedIndex] > 0) {
                            unitHealth[selectedIndex] -= damageTable[cellKind[cellIndex2[unit]]];
                            cellCoordsGrid[3][selectedIndex] = (byte) cellTypes[selectedIndex];
                            cellTypes[selectedIndex] = 0x40;
                            cellCoordsGrid[1][selectedIndex] = 8;
                            if (unitHealth[selectedIndex] <= 0) {
                                // Health is clamped to -1 so the player's damage cycle sees -1 or
                                // less and switches to dying. For example 3 minus a damage of 5
                                // gives -2, stored as -1.
                                unitHealth[selectedIndex] = -1;
                            }
                        }
                        cellTypes[unit] = 8;
                        // The enemy then waits 10 ticks in state 8 before attacking again.
                        cellCoordsGrid[1][unit] = (byte) (cellKind[cellIndex2[unit]] == 2 ? 3 : 5);
                        cellCoordsGrid[4][unit] = 10;
                        break;
                    case 64: // hit
                        // Frame 6 ends the hit and the unit becomes dead and leaves the active
                        // count. A kind 3 unit on level 5 or 10 instead advances currentLevel.
                        if (cellCoordsGrid[1][unit] == 6) {
                            cellCoordsGrid[1][unit] = 6;
                            cellTypes[unit] = 0x80;
                            entityNeighbors[unit] = null;
                            if (currentLevel == 5 || currentLevel == 10) {
                                if (cellKind[cellIndex2[unit]] == 3) {
                                    // currentLevel is incremented first, so the -1 is stored for
                                    // the new level.
                                    currentLevel++;
                                    capacityLimits[currentLevel] = -1;
                                    // & binds tighter than |, so this is 4096 | (cell index &
                                    // 255), the same tag form relocateUnit adds for a unit.
                                    removePath((short) cellToGroup(cellPositions[unit]), 4096 | cellIndex[cellPositions[unit]] & 255 & 255);
                                    cellIndex[cellPositions[unit]] = -1;
                                    cellFlags[cellPositions[unit]] = (byte) (cellFlags[cellPositions[unit]] & 0xFFFFFFFB);
                                } else if (cellKind[cellIndex2[unit]] == 2) {
                                    removePath((short) cellToGroup(cellPositions[unit]), 4096 | cellIndex[cellPositions[unit]] & 255 & 255);
                                    cellIndex[cellPositions[unit]] = -1;
                                    cellFlags[cellPositions[unit]] = (byte) (cellFlags[cellPositions[unit]] & 0xFFFFFFFB);
                                    activeUnits--;
                                } else {
                                    linkCell(cellPositions[unit], unit);
                                    activeUnits--;
                                }
                            } else if (cellKind[cellIndex2[unit]] == 2) {
                                removePath((short) cellToGroup(cellPositions[unit]), 4096 | cellIndex[cellPositions[unit]] & 255 & 255);
                                cellIndex[cellPositions[unit]] = -1;
                                cellFlags[cellPositions[unit]] = (byte) (cellFlags[cellPositions[unit]] & 0xFFFFFFFB);
                                activeUnits--;
                            } else {
                                linkCell(cellPositions[unit], unit);
                                activeUnits--;
                            }
                        } else if (cellCoordsGrid[7][selectedIndex] == 7) {
                            if (cellKind[cellIndex2[unit]] == 2) {
                                cellCoordsGrid[1][unit] = 5;
                            } else {
                                cellCoordsGrid[1][unit] = 6;
                            }
                        } else if (cellCoordsGrid[7][selectedIndex] < 7) {
                            cellCoordsGrid[1][unit]++;
                        }
                        break;
                    case 128: // dead
                        cellCoordsGrid[1][unit] = 6;
                        // Dead units skip the spotting check below.
                        continue;
                }
                // Once any unit comes within 70 pixels of the player on both axes, spottedFlags[0]
                // stays set and later units are not checked. The unit's kind is flagged and its
                // index kept in fillMark; offsets of 60 and -70 count.
                if (!spottedFlags[0]) {
                    int temp = anchorPos[0][0] - basePos[0][cellIndex2[unit]];
                    int temp2 = anchorPos[1][0] - basePos[1][cellIndex2[unit]];
                    if (Math.abs(temp) <= 70 && Math.abs(temp2) <= 70) {
                        spottedFlags[0] = true;
                        spottedFlags[cellKind[cellIndex2[unit]]] = true;
                        fillMark = (byte) unit;
                    }
                }

            }
        }
    }
}
