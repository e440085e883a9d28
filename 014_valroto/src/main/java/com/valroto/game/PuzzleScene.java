/*
 * Runs a timed puzzle on a grid inherited from GameScreen. The player moves a cursor along the top
 * row and drops queued gems into it. Each update removes finished cells, scores them, finds
 * same-kind groups of three or more with a flood fill, and raises new rows from the bottom once
 * the upper rows are empty. Kinds below 7 are regular and can form groups; kinds 7 to 9 only
 * arrive in rising rows and act when removed. The round ends when the countdown runs out, or when
 * the board is full with nothing clearing; both paths record the score and move the controller to
 * state 21.
 */
package com.valroto.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Gfx;

public final class PuzzleScene extends GameScreen {
    /**
     * Remaining time units, kept within 0..100 by addTime and lowered by one per elapsed second in
     * update; paint scales the time bar by it.
     */
    private int timer;
    private int[] timeDigits;
    /**
     * Count of removed kind-8 gems; each shows an icon and is worth 1000 points when time runs
     * out.
     */
    private int eggCount;
    /**
     * Frame countdown during which rows may rise; update raises a row on each even value it
     * reaches.
     */
    private int advanceTicks;
    private final int[][] neighborOffsets;
    private long now;
    /**
     * Wall-clock time of the last timer step; starting at 0 makes the first update step the timer
     * at once.
     */
    private long lastTick;
    private int groupType;
    /**
     * Set while scanning a group when any member already carries a special value, which blocks
     * giving the group a new one.
     */
    private boolean hasBonus;

    public PuzzleScene(GameController host) {
        super(host);
        this.timer = 0;
        this.timeDigits = new int[4];
        this.eggCount = 0;
        this.advanceTicks = 0;
        this.neighborOffsets = new int[][] { { -1, 0 }, { 0, -1 }, { 0, 1 }, { 1, 0 } };
        this.now = 0L;
        this.lastTick = 0L;
        this.groupType = -1;
        this.hasBonus = false;
    }

    @Override
    public final void update() {
        // Paused scenes skip even the parent update, so gem animation and the timer both stop.
        if (isPaused()) return;
        super.update();
        // boardFull stays true only if no cell is removed in this pass; the game-over check
        // further down relies on that.
        boolean boardFull = true;
        int upperCount = 0;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                if (this.grid[row][col] == null) continue;
                this.grid[row][col].update();
                // State 2 marks a gem that is due to leave the grid in this pass.
                if (this.grid[row][col].getState() == 2) {
                    Gem g = this.grid[row][col];
                    if (g.getKind() < 7) {
                        // Removing a regular gem calls shatterIfBig on each in-bounds orthogonal
                        // neighbour.
                        for (int i = 0; i < this.neighborOffsets.length; i++) {
                            int nRow = row + this.neighborOffsets[i][0];
                            int nCol = col + this.neighborOffsets[i][1];
                            if (nRow >= 0 && nRow < this.rows && nCol >= 0 && nCol < this.columns && this.grid[nRow][nCol] != null) {
                                this.grid[nRow][nCol].shatterIfBig();
                            }
                        }
                    } else if (this.grid[row][col].getKind() != 7) {
                        // Kind 8 adds to eggCount and kind 9 adds 5 time units, each spawning an
                        // effect at the cell centre; kind 7 has no side effect.
                        if (this.grid[row][col].getKind() == 8) {
                            this.eggCount++;
                            this.effects.spawn(1, columnX(col), rowY(row), 1);
                        } else if (this.grid[row][col].getKind() == 9) {
                            this.addTime(5);
                            this.effects.spawn(1, columnX(col), rowY(row), 2);
                        }
                    }
                    // A gem with a special value leaves only if canRemove allows it; otherwise its
                    // special is reset to -1 and the gem stays on the grid for now.
                    if (this.grid[row][col].getSpecial() != -1) {
                        if (this.canRemove(row, col)) {
                            this.addScore(this.grid[row][col].getPoints());
                            this.grid[row][col] = null;
                            boardFull = false;
                        } else {
                            this.grid[row][col].setSpecial((byte)-1);
                        }
                    } else {
                        this.addScore(this.grid[row][col].getPoints());
                        this.grid[row][col] = null;
                        boardFull = false;
                    }
                    // Whether removed or kept, a state-2 cell is never counted in upperCount.
                    continue;
                }
                // Gems in the bottom two rows are left out of the count, so upperCount is the number of
                // occupied cells above them.
                if (row >= this.rows - 2) continue;
                ++upperCount;
            }
        }
        // With no gems above the bottom two rows, add 15 time units and restart the countdown at
        // 5. It then runs 4, 3, 2, 1, 0 over five frames, with rows rising on 4, 2 and 0 whenever
        // advanceRows accepts. While the upper area stays empty, the restart happens every frame,
        // so a rise is tried each frame.
        if (upperCount < 1) {
            this.advanceTicks = 5;
            this.addTime(15);
        }
        if (this.advanceTicks > 0 && --this.advanceTicks % 2 == 0) {
            this.advanceRows();
        }
        this.refreshBoard();
        this.hasBonus = false;
        // clearedCells is rebuilt each pass from the members of every group marked for clearing.
        this.clearedCells.removeAllElements();
        Vector pending = new Vector();
        Vector group = new Vector();
        // Each idle, non-moving regular gem not yet claimed seeds a flood fill over the cells that
        // checkMatch accepts for its kind.
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                if (this.grid[row][col] == null || this.grid[row][col].getKind() >= 7 || this.grid[row][col].getState() != 0 || this.grid[row][col].isMoving()) continue;
                pending.removeAllElements();
                group.removeAllElements();
                this.hasBonus = false;
                pending.addElement(new int[]{row, col});
                this.groupType = this.grid[row][col].getKind();
                // floodFill handles only the entries pending when it is called, so it is repeated
                // until the frontier is empty.
                while (pending.size() != 0) {
                    this.floodFill(pending, group, this.groupType);
                }
                int[] groupCell = null;
                // Three or more cells form a clearing group. Each member is set to state 4, which
                // also keeps it from seeding another group in this pass.
                if (group.size() > 2) {
                    Enumeration e = group.elements();
                    while (e.hasMoreElements()) {
                        groupCell = (int[])e.nextElement();
                        if (!this.hasBonus && this.grid[groupCell[0]][groupCell[1]].getSpecial() != -1) {
                            this.hasBonus = true;
                        }
                        this.grid[groupCell[0]][groupCell[1]].setState((byte)4);
                        this.clearedCells.addElement(groupCell);
                    }
                    // A group of four or more with no existing special gets one on a random
                    // member: a group of 4 picks 0 or 1, and larger groups pick 2 or 3.
                    if (!this.hasBonus && group.size() > 3) {
                        groupCell = (int[])group.elementAt(Gfx.randomInt(0, group.size() - 1));
                        int special = 0;
                        if (group.size() == 4) {
                            special = Gfx.randomInt(0, 1) == 1 ? 0 : 1;
                        } else {
                            special = Gfx.randomInt(0, 1) == 1 ? 2 : 3;
                        }
                        this.grid[groupCell[0]][groupCell[1]].setSpecial((byte)special);
                        continue;
                    }
                    continue;
                }
                // Groups of one or two go back to state 0. Left at the visited state 1 set by
                // floodFill, they would be skipped as seeds for the rest of the pass.
                Enumeration e = group.elements();
                while (e.hasMoreElements()) {
                    groupCell = (int[])e.nextElement();
                    this.grid[groupCell[0]][groupCell[1]].setState((byte)0);
                }
                group.removeAllElements();
            }
        }
        // If nothing was removed, the round ends only when every cell is occupied and in state 0.
        if (boardFull) {
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.columns; col++) {
                    if (this.grid[row][col] == null) {
                        boardFull = false;
                        continue;
                    }
                    if (this.grid[row][col].getState() == 0) continue;
                    boardFull = false;
                }
            }
            if (boardFull) {
                this.displayScore = this.score;
                this.controller.scoreStore.addRecentScore(this.score, this.level, 0);
                this.controller.setState((byte)21);
            }
        }
        this.now = System.currentTimeMillis();
        // The timer steps once per second of wall-clock time, measured from lastTick rather than
        // by frame count.
        if (this.now - this.lastTick > 1000L) {
            this.lastTick = this.now;
            if (this.timer > 0) {
                --this.timer;
                this.timeDigits = GameText.splitTime(this.timer);
            } else {
                this.addScore(this.eggCount * 1000);
                this.displayScore = this.score;
                this.controller.scoreStore.addRecentScore(this.score, this.level, 0);
                this.controller.setState((byte)21);
            }
        }
    }

    /**
     * Adds points and raises the level by at most one per call, once score exceeds 500 + (500 +
     * 500*level)*level. That threshold is 500 at level 0, 1500 at level 1 and 3500 at level 2.
     */
    private void addScore(int points) {
        this.score += points;
        int threshold;
        if ((threshold = 500 + (500 + this.level * 500) * this.level) < this.score) {
            ++this.level;
            this.nextLevel(true);
        }
    }

    /**
     * Two key masks move the cursor column down or up by one with wrap-around, so column 0 goes to
     * 6 on the 7-wide board. The third drops nextGems[0] into the top cell of that column only
     * when the cell is empty, then shifts the queue and draws a fresh gem for slot 1.
     */
    @Override
    public final void onKey(int key) {
        if (GameScreen.isKey(key, 4112)) {
            this.cursorCol = (this.cursorCol - 1 + this.columns) % this.columns;
            return;
        }
        if (GameScreen.isKey(key, 8256)) {
            this.cursorCol = (this.cursorCol + 1) % this.columns;
            return;
        }
        if (GameScreen.isKey(key, 16416) && this.grid[0][this.cursorCol] == null) {
            this.grid[0][this.cursorCol] = this.nextGems[0];
            this.grid[0][this.cursorCol].freeze(true);
            this.nextGems[0] = this.nextGems[1];
            this.nextGems[1] = this.randomCell();
        }
    }

    @Override
    public final void paint(Graphics g) {
        Gfx.drawImage(g, Gfx.loadImage("/map1.png"), 0, 0, 0);
        if (this.nextGems[1] != null) this.nextGems[1].draw(g, 204, 65);
        Gfx.drawImage(g, Gfx.loadImage("/fangzi.png"), 186, 59, 3);
        if (this.nextGems[0] != null) this.nextGems[0].draw(g, 168, 65);
        this.drawGrid(g);
        this.drawGems(g);
        // The label image holds two labels stacked vertically. The top half goes at a quarter of
        // the width with level+1 beside it; the bottom half goes at three quarters with the shown
        // score.
        Image labels = Gfx.loadImage("/gank.png");
        int labelWidth = labels.getWidth();
        int labelHeight = labels.getHeight() >> 1;
        int labelX = this.width >> 2;
        Gfx.drawRegion(g, labels, 0, 0, labelWidth, labelHeight, 0, labelX, 10, 10);
        Gfx.drawNumber(g, Gfx.loadImage("/num3.png"), false, this.level + 1, labelX + 10, 10, 6);
        int scoreX = (labelX += this.width >> 1);
        Gfx.drawRegion(g, labels, 0, labelHeight, labelWidth, labelHeight, 0, scoreX, 10, 10);
        // displayScore climbs toward score by 20 per frame and is clamped, so a 50-point gain
        // shows as 20, 40, then 50.
        if (this.displayScore < this.score) {
            this.displayScore += 20;
            if (this.displayScore > this.score) {
                this.displayScore = this.score;
            }
        }
        Gfx.drawNumber(g, Gfx.loadImage("/num3.png"), false, this.displayScore, scoreX + 10, 10, 6);
        Gfx.drawImage(g, Gfx.loadImage("/mapdi1.png"), 0, this.barY, 36);
        int daiX = (this.width >> 2) - 30;
        int daiY = 65;
        for (int i = 0; i < this.eggCount; i++) {
            Gfx.drawImage(g, Gfx.loadImage("/dai.png"), daiX, daiY, 33);
            daiX += 10;
            if (i % 7 == 6) {
                daiX = (this.width >> 2) - 30;
                daiY += 5;
            }
        }
        Gfx.drawImage(g, Gfx.loadImage("/lanzi.png"), this.width >> 2, 85, 33);
        // Draw timer progress bar
        g.setColor(65496);
        int barMaxWidth = this.width - 10 - 10;
        // Scales timer over 0..100 to the width minus 20 pixels of margin, so width 240 with timer
        // 50 gives 110 pixels; the digits are drawn at the bar's end.
        int barWidth = this.timer * barMaxWidth / 100;
        g.fillRect(10, 87, barWidth, 2);
        // Draw timer remaining time overlaid
        Gfx.drawDigits(g, Gfx.loadImage("/timenum.png"), true, this.timeDigits, barWidth + 10, 87, 3);
        Gfx.drawImage(g, Gfx.loadImage("/foucepb.png"), columnX(this.cursorCol), rowY(this.cursorRow), 3);
        this.effects.draw(g);
        this.drawOverlay(g);
    }

    /**
     * Adds time units, capped at 100, and refreshes the digit array.
     */
    private void addTime(int units) {
        this.timer += units;
        if (this.timer > 100) {
            this.timer = 100;
        }
        this.timeDigits = GameText.splitTime(this.timer);
    }

    /**
     * State 10 starts a round on a 7x7 board with level 0, full time and a fresh grid. The
     * next-gem queue is filled only when it does not exist yet, so it carries over between rounds.
     * State 20 defers to nextLevel. State 90 raises three rows, which on an empty grid fills the
     * bottom three.
     */
    @Override
    public final void setStage(int state) {
        switch (state) {
            case 10: {
                this.eggCount = 0;
                this.level = 0;
                this.columns = 7;
                this.rows = 7;
                GameScreen.marginX = 10;
                GameScreen.marginY = GameScreen.cellHeight + 62;
                this.grid = new Gem[this.rows][this.columns];
                if (this.nextGems == null) {
                    this.nextGems = new Gem[2];
                    for (int i = 0; i < 2; i++) {
                        this.nextGems[i] = this.randomCell();
                    }
                }
                this.timer = 100;
                this.timeDigits = GameText.splitTime(this.timer);
                break;
            }
            case 20: {
                this.nextLevel(true);
                break;
            }
            case 90: {
                this.advanceRows();
                this.advanceRows();
                this.advanceRows();
                break;
            }
        }
    }

    /**
     * Raises the board by one row and refills the bottom row, but only when the top row is
     * entirely empty or entirely full. A partly filled top row makes it return false with nothing
     * changed.
     */
    private boolean advanceRows() {
        int count = 0;
        for (int col = 0; col < this.columns; col++) {
            if (this.grid[0][col] == null) continue;
            ++count;
        }
        if (count != this.columns && count != 0) {
            return false;
        }
        // Each occupied cell from row 1 down moves up one row. Walking top to bottom per column
        // means a moved gem is not moved twice.
        for (int col = 0; col < this.columns; col++) {
            for (int row = 1; row < this.rows; row++) {
                if (this.grid[row][col] == null) continue;
                this.grid[row - 1][col] = this.grid[row][col];
                this.grid[row][col] = null;
            }
        }
        // Each new bottom cell draws r from 0..99. Above a level-dependent cut of 60, 70 or 80 it
        // becomes kind 7 + r % 3; otherwise it becomes regular kind r % 5, 6 or 7. At level 0, r =
        // 75 gives kind 7 and r = 42 gives kind 2.
        for (int col = 0; col < this.columns; col++) {
            int r = Gfx.randomInt(0, 99);
            if (this.level < 3) {
                this.grid[this.rows - 1][col] = r > 60 ? new Gem(r % 3 + 7, this.level) : new Gem(r % 5, this.level);
            } else if (this.level < 5) {
                this.grid[this.rows - 1][col] = r > 70 ? new Gem(r % 3 + 7, this.level) : new Gem(r % 6, this.level);
            } else {
                this.grid[this.rows - 1][col] = r > 80 ? new Gem(r % 3 + 7, this.level) : new Gem(r % 7, this.level);
            }
            this.grid[this.rows - 1][col].freeze(true);
        }
        return true;
    }

    /**
     * Queued gems are only ever regular kinds: 5 kinds at levels 0 to 2, 6 at levels 3 and 4, and
     * 7 from level 5.
     */
    private Gem randomCell() {
        int rand = Gfx.randomInt(0, 99);
        if (this.level < 3) {
            return new Gem(rand % 5, this.level);
        }
        if (this.level < 5) {
            return new Gem(rand % 6, this.level);
        }
        return new Gem(rand % 7, this.level);
    }

    /**
     * Pixel centre of a column: margin plus half a cell plus 4, advancing one cell width per
     * column; rowY does the same for rows with an offset of 3.
     */
    public static int columnX(int col) {
        return 4 + GameScreen.cellWidth / 2 + GameScreen.marginX + col * GameScreen.cellWidth;
    }

    public static int rowY(int row) {
        return 3 + GameScreen.cellHeight / 2 + GameScreen.marginY + row * GameScreen.cellHeight;
    }

    /**
     * Works through the entries pending at call time, taking each from the front. A cell for which
     * checkMatch returns 0 or 1 is marked state 1 and added to result. Only a 1 pushes its filled
     * orthogonal neighbours onto pending, so 0-cells join the group without spreading it.
     */
    private void floodFill(Vector pending, Vector result, int type) {
        int[] coord = null;
        int size = pending.size();
        while (size > 0) {
            --size;
            coord = (int[])pending.elementAt(0);
            pending.removeElementAt(0);
            if (this.grid[coord[0]][coord[1]] == null) continue;
            int match = this.grid[coord[0]][coord[1]].checkMatch(type);
            if (match != 1 && match != 0) continue;
            this.grid[coord[0]][coord[1]].setState((byte)1);
            result.addElement(coord);
            if (match != 1) continue;
            if (this.isCellFilled(coord[0] - 1, coord[1])) {
                pending.addElement(new int[]{coord[0] - 1, coord[1]});
            }
            if (this.isCellFilled(coord[0] + 1, coord[1])) {
                pending.addElement(new int[]{coord[0] + 1, coord[1]});
            }
            if (this.isCellFilled(coord[0], coord[1] - 1)) {
                pending.addElement(new int[]{coord[0], coord[1] - 1});
            }
            if (!this.isCellFilled(coord[0], coord[1] + 1)) continue;
            pending.addElement(new int[]{coord[0], coord[1] + 1});
        }
    }
}
