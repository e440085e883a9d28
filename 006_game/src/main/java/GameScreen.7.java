import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cells are numbered row * cellSize + column, and even and odd rows are offset by half a cell. All
 * state is static, so every instance shares one board.
 */
public final class GameScreen extends GAMECANVAS implements Runnable {
    public static byte[][][] pathTable;
    private static final byte[] barMax;
    private static final byte[] barTable;
    private static byte cheatIndex;
    private static ByteArrayInputStream[] streams;
    public static boolean running;
    public static boolean active;
    private static Thread renderThread;
    public static long startTime;
    private static byte facing;
    public static byte currentLevel;
    private static byte animState;
    private static byte[] capacityLimits;
    private static byte[] cellFlags;
    private static short cellSize;
    /**
     * -1 marks an empty cell. When bit 0x800 is set, the low byte is a groupLinks slot; otherwise
     * the low byte indexes cellKind.
     */
    private static short[] cellIndex;
    private static byte[] cellKind;
    private static Image[] tileImages;
    private static short selectedIndex;
    private static short[][] entityNeighbors;
    private static short[] cellIndex2;
    private static short[] cellPositions;
    private static byte[][] cellCoordsGrid;
    private static short[][] groupLinks;
    private static int freeSlotStart;
    private static byte[] unitHealth;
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
    private static long elapsedMillis;

    // Bit 0x800 in cellIndex marks a cell that refers to a link group; links carry the 0x1000 tag.
    private static final void linkCell(int cell, int link) {
        // The > 0 test keeps the empty marker -1, whose bits include 0x800, from being read as
        // group 255. Group 0 still passes, since its value is 0x800.
        if (GameScreen.cellIndex[cell] > 0 && (GameScreen.cellIndex[cell] & 0x800) == 2048) {
            int found = 0;
            int group = GameScreen.cellIndex[cell] & 0xff;
            for (int k = 0; k < GameScreen.groupLinks[group].length; k++) {
                // Only the low byte of a tagged entry is compared, so link is expected to fit in 8
                // bits. A link already present is not added again.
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
        // A null slot must exist at or after freeSlotStart; with none, freeIndex stays -1 and the
        // store below throws.
        for (int slot = GameScreen.freeSlotStart; slot < GameScreen.groupLinks.length; slot++) {
            if (GameScreen.groupLinks[slot] == null) {
                freeIndex = slot;
                break;
            }
        }
        GameScreen.groupLinks[freeIndex] = new short[1];
        GameScreen.groupLinks[freeIndex][0] = (short) (link | 0x1000);
        // The slot is read back with & 0xff, so only slots 0 to 255 round-trip.
        GameScreen.cellIndex[cell] = (short) (freeIndex | 0x800);
        GameScreen.cellFlags[cell] = (byte) (GameScreen.cellFlags[cell] & ~4);
    }

    // Appends a tagged link to a group's list, or removes it from the list.
    private static final void editSlot(int group, boolean add, int link) {
        int unusedCount = 0;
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
            // The match is on the full tagged value. If nothing matches, matchIndex stays 0 and
            // the first entry is dropped. Removing from an empty list throws on the negative array
            // size.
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
        byte kind = GameScreen.cellKind[GameScreen.cellIndex[cell] & 0xff];
        boolean used = true;
        // The return value tells whether the item was consumed; only then is the cell emptied
        // below.
        switch (kind) {
            case 2:
            case 3:
                // Kinds 2, 3 and 13 act only on level 7 with capacityLimits[7] at 3 or more;
                // anywhere else they stay in place.
                if (GameScreen.currentLevel == 7 && GameScreen.capacityLimits[GameScreen.currentLevel] >= 3) {
                    GameScreen.countdown--;
                    break;
                }
                used = false;
                break;
            case 9:
                // At the cap of 16 the item is left unused. Kind 10 adds without this check and is
                // always consumed.
                if (GameScreen.bonusValue < 16) {
                    GameScreen.bonusValue = (byte) Math.min(GameScreen.bonusValue + 4, 16);
                    break;
                }
                used = false;
                break;
            case 10:
                GameScreen.bonusValue = (byte) Math.min(GameScreen.bonusValue + 4, 16);
                if (GameScreen.currentLevel == 0) {
                    if ((GameScreen.cellFlags2[1] >> 3 & 3) != 2) {
                        // 24 packs mode 3, frame 0 and delay 0, and updateStates never advances
                        // mode 3.
                        GameScreen.cellFlags2[1] = 24;
                    }
                    GameScreen.currentLevel++;
                    GameScreen.capacityLimits[GameScreen.currentLevel] = -1;
                    GameScreen.canAttack = false;
                    break;
                }
                GameScreen.canAttack = true;
                break;
            case 11:
                GameScreen.lives2++;
                GameScreen.cellFlags2[0] = 0;
                break;
            case 12:
                GameScreen.lives2++;
                if (GameScreen.facing == 4) {
                    GameScreen.cellFlags2[6] = 0;
                    break;
                }
                GameScreen.cellFlags2[5] = 0;
                break;
            case 13:
                if (GameScreen.currentLevel == 7 && GameScreen.capacityLimits[GameScreen.currentLevel] >= 3) {
                    GameScreen.elapsedMillis += 30000L;
                    break;
                }
                used = false;
                break;
            case 15:
                if (GameScreen.unitHealth[GameScreen.selectedIndex] < GameScreen.barMax[0]) {
                    GameScreen.unitHealth[GameScreen.selectedIndex] = (byte) Math.max((GameScreen.unitHealth[GameScreen.selectedIndex] + GameScreen.barMax[0] >> 2), GameScreen.barMax[0]);
                    break;
                }
                used = false;
                break;
            case 16:
                GameScreen.lives2++;
                if (GameScreen.facing == 4) {
                    GameScreen.cellFlags2[7] = 0;
                    break;
                }
                GameScreen.cellFlags2[2] = 0;
                break;
            default:
                used = false;
                break;
        }
        if (used) {
            int slot;
            // Zero marks a free queue slot. If the queue is full, slot reaches length and the
            // store throws.
            for (slot = 0; slot < GameScreen.queue.length && GameScreen.queue[slot] != 0; slot++) {}
            GameScreen.queue[slot] = (short)cell;
            GameScreen.removePath((short)GameScreen.cellToGroup((short)cell), GameScreen.cellIndex[cell] & 255 | 2048);
            // -1 empties the cell, and both linkCell and claimCell treat it as holding no group
            // because its low byte is 255.
            GameScreen.cellIndex[cell] = -1;
            GameScreen.cellFlags[cell] = (byte) (GameScreen.cellFlags[cell] & ~2);
        }
        return used;
    }

    // Each state byte packs a frame (bits 0-2), a mode (bits 3-4) and a delay (bits 5-7).
    private static final void updateStates() {
        int count1 = 0;
        int count2 = 0;
        int count3 = 0;
        int count4 = 0;
        for (short index = 0; index < GameScreen.cellFlags2.length; index++) {
            int facingMode;
            if ((facingMode = GameScreen.cellFlags2[index] >> 3 & 3) > 0 && facingMode < 3) {
                byte dir = (byte) (GameScreen.cellFlags2[index] & 7);
                byte steps;
                // The & 7 after >> 5 removes the sign extension of a negative byte. Mode 1 steps
                // the frame up to 4, then switches to mode 2 with delay 7. Mode 2 counts the delay
                // down by one per call, then steps the frame back to 0 and ends in mode 0.
                // Starting from 8, this takes 4 + 1 + 7 + 4 + 1 = 17 calls.
                if ((steps = (byte) (GameScreen.cellFlags2[index] >> 5 & 7)) == 0) {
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
                    // A frame change is stored only while the cell lacks flag 4 and holds no link
                    // group (-1 passes). Otherwise the byte is kept and retried on the next call,
                    // while the delay countdown is never held back.
                    if ((GameScreen.cellFlags[cell] & 4) != 4 && (GameScreen.cellIndex[cell] <= -1 || (GameScreen.cellIndex[cell] & 2048) != 2048)) {
                        GameScreen.cellFlags2[index] = (byte) (dir | facingMode << 3 | steps << 5);
                    }
                } else {
                    byte newSteps;
                    if ((newSteps = (byte) (steps - 1)) < 0) {
                        newSteps = 0;
                    }
                    GameScreen.cellFlags2[index] = (byte) (dir | facingMode << 3 | newSteps << 5);
                }
            }
        }
    }

    private static void markArea(int cell, int radius) {
        int unusedCount = 0;
        int rowOffset = 0;
        int unusedIndex = 0;
        // Walks a (2 * radius + 1)-square block of the staggered grid, which is 25 cells for
        // radius 2, and claims the cells with flag 0x10. The centre cell is skipped.
        int startCell = cell - radius;
        int span;
        int span2 = span = radius * 2 + 1;
        int unusedTotal = 0;
        for (int row = 0; row < span; row++) {
            int rowCell;
            // Leaving the array ends the whole sweep, not just the row, so a block near an edge is
            // only partly claimed.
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
                // Column 0 is the row's start cell, which was already handled above.
                if (col != 0 && cell != probe && (GameScreen.cellFlags[probe] & 0x10) == 16) {
                    GameScreen.claimCell(probe);
                }
                // Rows are staggered, so the step depends on the row's parity
                int parity;
                if ((parity = (probe / GameScreen.cellSize & 1) == 0 ? 1 : 0) == 0) {
                    colOffset += GameScreen.cellSize - 1;
                } else {
                    colOffset += GameScreen.cellSize;
                }
            }
            if ((rowCell / GameScreen.cellSize & 1) == 0) {
                rowOffset += GameScreen.cellSize;
            } else {
                rowOffset += GameScreen.cellSize + 1;
            }
        }
    }

    private static final void markNeighbors(int cell) {
        GameScreen.markArea(cell, 2);
    }

    private static final boolean claimCell(int cell) {
        int unusedGroup = 0;
        int group = GameScreen.cellIndex[cell] & 0xff;
        // Only an idle group (state byte 0) is started; 8 sets mode 1, frame 0 and delay 0. The
        // empty marker gives group 255 and is skipped.
        if ((GameScreen.cellFlags[cell] & 0x10) == 16 && group != 255 && GameScreen.cellFlags2[group] == 0) {
            GameScreen.cellFlags2[group] = 8;
            return true;
        }
        return false;
    }

    // Collects, for each group and each of the 8 directions, the cells swept by an arc and its closing chord.
    private static final void buildPathCurves(short[][][] curves, byte[][][] offsets, byte[][][] weights, short[] bases, short[][] deltas, short[] centers, int steps, int divisor) {
        int unusedA = 0;
        int unusedB = 0;
        // At most 40 distinct cells fit. Seven rays plus the chord at 10 samples each make up to
        // 80 probes, but repeats are not stored.
        short[] hits = new short[40];
        short[] corner = new short[4];
        int unused5 = 0;
        int unused6 = 0;
        int unused7 = 0;
        int unused8 = 0;
        int unused9 = 0;
        int unused10 = 0;
        int groupCount = curves.length;
        // Each column (dirs[0][d], dirs[1][d]) is a unit vector in 12-bit fixed point, where 4096
        // is 1.0: 1860² + 3650² ≈ 4096². Directions 0, 2, 4 and 6 point along +y, -x, -y and +x.
        short[][] dirs = {{-4096, -1860, 0, 1860, 4096, 1860, 0, -1860}, {0, -3650, -4096, -3650, 0, 3650, 4096, 3650}};
        for (int group = 0; group < groupCount; group++) {
            // centers and deltas are indexed by group >> 1 and bases by group & 1, so groups come
            // in even-row and odd-row pairs.
            short center = centers[group >> 1];
            for (byte dir = 0; dir < 8; dir++) {
                byte dirIndex = dir;
                // toPosition fills corner with the base cell's position. originX and originY must
                // be read before corner is reused for the chord ends.
                GameScreen.toPosition(bases[group & 1], corner);
                short originX = corner[0];
                short originY = corner[1];
                short startX = (short) (originX + deltas[group >> 1 << 1][dirIndex]);
                short startY = (short) (originY + deltas[(group >> 1 << 1) + 1][dirIndex]);
                int pos;
                // Ray ends run across the direction from about -0.577 to +0.577 times center (2365
                // / 4096), a fan of about ±30 degrees. With center 70 and steps 6, pos starts at
                // 165550 and step is 55183, so ry runs from -41 to 40 over 7 rays.
                int step = (pos = center * 2365) / (steps >> 1);
                for (int k = 0; k < hits.length; k++) {
                    hits[k] = -1;
                }
                byte count = 0;
                for (int k = steps; k >= 0; k--) {
                    short cx = center;
                    int ry = -pos >> 12;
                    int dx = cx * dirs[1][dirIndex] - ry * dirs[0][dirIndex];
                    int dy = -(ry * dirs[1][dirIndex] + cx * dirs[0][dirIndex]);
                    if (k == steps || k == 0) {
                        // The last ray (k == 0) ends in corner[0..1] and the first (k == steps) in
                        // corner[2..3]; the chord traced after the loop joins them.
                        int idx = k == 0 ? 0 : 2;
                        corner[idx++] = (short) ((dx >> 12) + startX);
                        corner[idx] = (short) ((dy >> 12) + startY);
                    }
                    // dx and dy already carry the 4096 scale of the unit vector, so dividing by
                    // divisor gives a 12-bit step and divisor steps reach the ray's end. The start
                    // cell itself is never sampled.
                    count = GameScreen.traceLine(hits, startX << 12, startY << 12, dx / divisor, dy / divisor, divisor, count);
                    pos -= step;
                }
                byte n = GameScreen.traceLine(hits, corner[0] << 12, corner[1] << 12, (corner[2] - corner[0] << 12) / divisor, (corner[3] - corner[1] << 12) / divisor, divisor, count);
                curves[group][dirIndex] = new short[n];
                offsets[group][dirIndex] = new byte[n];
                weights[group][dirIndex] = new byte[n];
                for (int k = 0; k < n; k++) {
                    // Stored relative to the base cell, so the value can be added to any cell with
                    // the same row parity.
                    curves[group][dirIndex][k] = (short) (hits[k] - bases[group & 1]);
                    switch (dirIndex) {
                        // The offset is the band across the direction and the weight is the depth
                        // along it. Half-column coordinates are column * 2, less 1 on even rows,
                        // so staggered rows interleave: column 5 gives 10 on an odd row and 9 on
                        // an even one.
                        case 0:
                        case 4: {
                            int quotient;
                            int parity = (quotient = hits[k] / GameScreen.cellSize) & 1;
                            offsets[group][dirIndex][k] = (byte) (hits[k] - quotient * GameScreen.cellSize << 1);
                            if (parity == 0) {
                                offsets[group][dirIndex][k]--;
                            }
                            weights[group][dirIndex][k] = (byte) (hits[k] / GameScreen.cellSize);
                            if (dirIndex == 4) {
                                // 100 minus the value makes the weight grow in the direction of
                                // travel; the coordinate must stay below 100 for the result to
                                // remain a positive byte.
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
                            int parity = (quotient = hits[k] / GameScreen.cellSize) & 1;
                            offsets[group][dirIndex][k] = (byte) (hits[k] / GameScreen.cellSize);
                            weights[group][dirIndex][k] = (byte) (hits[k] - quotient * GameScreen.cellSize << 1);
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
        int groupCount = curves.length;
        int dirCount = curves[0].length;
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        for (int group = 0; group < groupCount; group++) {
            for (int dir = 0; dir < dirCount; dir++) {
                int length2 = curves[group][dir].length;
                for (int i = 0; i < length2; i++) {
                    for (int j = i + 1; j < length2; j++) {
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
                int length2 = curves[group][dir].length;
                int runLen;
                for (int start = 0; start < length2; start += runLen) {
                    runLen = 0;
                    for (int end = start; end < length2 && offsets[group][dir][start] == offsets[group][dir][end]; end++) {
                        runLen++;
                    }
                    int pass = 0;
                    int base = start;
                    while (pass < runLen) {
                        int j = pass + 1;
                        int k = base + 1;
                        while (j < runLen) {
                            // Within a band, directions 0, 1, 6 and 7 order by ascending curve
                            // value, and directions 2 to 5 by descending.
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
                int length2 = curves[group][dir].length;
                int groupNum = 0;
                // Entry 0 is read, so every curve needs at least one cell, and the byte counter
                // limits a curve to 127 entries.
                byte prev = offsets[group][dir][0];
                byte groupId = 0;
                for (byte q = 0; q < length2; q++) {
                    if (offsets[group][dir][q] != prev) {
                        prev = offsets[group][dir][q];
                        groupId++;
                        groupNum++;
                    }
                    offsets[group][dir][q] = groupId;
                }
                // Counts are stored under group >> 1, shared by both row parities. Offsets 3, 3,
                // 5, 8 become 0, 0, 1, 2 and the count is 3.
                byte[] row = rowCounts[group >> 1];
                groupNum++;
                row[dir] = (byte)groupNum;
            }
        }
    }

    // Steps along a line in 12-bit fixed point and appends each cell not yet in hits.
    private static final byte traceLine(short[] hits, int x, int y, int dx, int dy, int steps, byte count) {
        int unusedSum = 0;
        for (int s = 0; s < steps; s++) {
            x += dx;
            y += dy;
            short cell = GameScreen.cellAt(x >> 12, y >> 12);
            // A repeat becomes -1, a value that is never appended.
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
        // Reference cells in the middle of rows 40 (even) and 41 (odd); curve offsets are taken
        // relative to these.
        short[] bases = {(short) (40 * GameScreen.cellSize + (GameScreen.cellSize >> 1)), (short) (41 * GameScreen.cellSize + (GameScreen.cellSize >> 1))};
        short[][] deltas = {{13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 7, 7, 7, 7}, {13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 8, 7, 7, 7}};
        short[][] centers = {{70}, {30}, {70}, {90}};
        for (int i = 0; i < 4; i++) {
            // steps 6 gives 7 rays, and divisor 10 samples each ray and the chord at 10 points.
            GameScreen.buildPathCurves(GameScreen.pathCurves[i], GameScreen.pathOffsets[i], GameScreen.pathWeights[i], bases, deltas, centers[i], 6, 10);
            GameScreen.sortPathCurves(GameScreen.pathCurves[i], GameScreen.pathOffsets[i], GameScreen.pathWeights[i], GameScreen.pathBands[i]);
        }
    }

    private static final void refreshReachable(int cell) {
        // Row parity picks the even-row or odd-row table; the byte from cellCoordsGrid[0] selects
        // one of the 8 directions.
        int parity = GameScreen.cellPositions[cell] / GameScreen.cellSize & 1;
        byte row = GameScreen.cellCoordsGrid[0][cell];
        byte kind = GameScreen.cellKind[GameScreen.cellIndex2[cell]];
        // Band counts sit under index 0 because sortPathCurves stores them by group >> 1.
        GameScreen.computeReachable(cell, GameScreen.pathCurves[kind][parity][row], GameScreen.pathOffsets[kind][parity][row], GameScreen.pathWeights[kind][parity][row], GameScreen.pathBands[kind][0][row]);
    }

    // Keeps the curve cells that are in range and not blocked; a blocked band also hides the cells behind it.
    private static final void computeReachable(int cell, short[] curves, byte[] offsets, byte[] weights, byte band) {
        short origin = GameScreen.cellPositions[cell];
        int unusedA = 0;
        int count = 0;
        Object unusedO1 = null;
        Object unusedO2 = null;
        int unusedC = 0;
        int unusedD = 0;
        byte lastHit = -1;
        byte lastBand = -1;
        // Sign bit of column minus cellSize / 2, which is 1 on the left half of a row and 0 on the
        // right. With cellSize 20, column 3 gives 3 - 10 = -7, so 1; column 12 gives 0.
        int originSide = (origin % GameScreen.cellSize - (GameScreen.cellSize >> 1)) >>> 31;
        int unusedE = 0;
        int length;
        short[] found = new short[length = curves.length];
        boolean[] marked = new boolean[length];
        byte skip = 0;
        int i8 = 0;
        int i9 = 0;
        while (i8 < length) {
            byte run = 0;
            short target;
            // Targets outside the cell array are dropped without shadowing anything.
            if ((target = (short) (origin + curves[i8])) >= 0 && target < GameScreen.cellFlags.length) {
                int targetSide = (target % GameScreen.cellSize - (GameScreen.cellSize >> 1)) >>> 31;
                found[i9] = target;
                short flags;
                // Flag 0x10, or flag 8 without flag 1, blocks the target.
                if (((flags = (short) GameScreen.cellFlags[found[i9]]) & 0x10) == 16) {
                    run = 1;
                } else if ((flags & 8) == 8 && (flags & 1) == 0) {
                    run = 1;
                }
                // A target on the other half of the row from the origin counts as blocked, the
                // same as a flagged cell.
                if (targetSide != originSide) {
                    run = 1;
                }
                if (run > 0) {
                    byte bandValue = offsets[i8];
                    int next = i8 + 1;
                    marked[i8] = true;
                    // Entries are sorted by band, so the rest of the blocker's band follows it
                    // directly; all of it is dropped and then jumped over by i8 += skip.
                    for (; next < length && offsets[next] == bandValue; next++) {
                        marked[next] = true;
                        run++;
                    }
                    i9--;
                    count--;
                    skip = (byte)(run - 1);
                    // A blocker in the lower half of the bands shadows band 0 through its own
                    // band; one in the upper half shadows its own band through band, the band
                    // count. With 7 bands band >> 1 is 3, so a blocker in band 2 hides bands 0 to
                    // 2 and one in band 5 hides bands 5 to 7. Only cells whose weight is at least
                    // the blocker's, that is no nearer along the direction, are hidden.
                    if (offsets[i8] <= band >> 1) {
                        lastHit = (byte) 0;
                        lastBand = offsets[i8];
                    } else if (offsets[i8] > band >> 1) {
                        lastHit = offsets[i8];
                        lastBand = band;
                    }
                    if (lastHit != -1 || lastBand != -1) {
                        GameScreen.countMarked(marked, offsets, weights, lastHit, lastBand, weights[i8]);
                        lastHit = -1;
                        lastBand = -1;
                    }
                    i8 += skip;
                }
                count++;
                i8++;
                i9++;
                continue;
            }
            i9--;
            marked[i8] = true;
            i8++;
            i9++;
        }
        GameScreen.entityNeighbors[cell] = new short[count];
        int out = 0;
        // Only entries never marked are written, turned back into absolute cells by adding origin.
        for (int k = 0; k < length; k++) {
            if (!marked[k]) {
                GameScreen.entityNeighbors[cell][out] = (short)(origin + curves[k]);
                out++;
            }
        }
    }

    private static final int countMarked(boolean[] marked, byte[] offsets, byte[] weights, int low, int high, int minWeight) {
        int k = low;
        int pos = 0;
        int total = 0;
        // low must occur in offsets, or this scan runs past the end. The caller passes either 0 or
        // the blocker's own band, and bands are numbered from 0, so both occur in a non-empty
        // table. The band loop below relies on offsets being in ascending order.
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
        if (GameScreen.entityNeighbors == null) {
            return;
        }
        graphics.getColor();
        if (GameScreen.entityNeighbors[GameScreen.selectedIndex] != null) {
            int length = GameScreen.entityNeighbors[GameScreen.selectedIndex].length;
            for (int i = 0; i < length; i++) {
                short[] xy = new short[2];
                GameScreen.toPosition(GameScreen.entityNeighbors[GameScreen.selectedIndex][i], xy);
                // The clip limits drawing to a 26 × 14 area at the target cell; 20 is TOP | LEFT.
                graphics.setClip(xy[0], xy[1], 26, 14);
                graphics.drawImage(GameScreen.tileImages[GameScreen.tileImages.length - 2], xy[0], xy[1], 20);
            }
        }
    }
}
