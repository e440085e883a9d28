/*
 * Runs a gem-matching board: a rows-by-columns grid of Gem objects fed by a one-row preview, with
 * cursor-driven moves, flood-fill matching and timed row pushes. Each update ages every gem and
 * removes finished ones for points. It then finds same-kind groups of three or more, marks them to
 * clear, and checks for a packed grid that ends the game. Two wall-clock timers shift the grid up
 * and drop preview gems into empty top cells, both faster at higher levels. setStage(10) creates
 * the grid and preview that the other methods index.
 */
package com.valroto.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Gfx;

public final class Board extends GameScreen {
    private long spawnTimer = 0L;
    /**
     * Starts at 0, so the first update finds the spawn interval passed and calls spawnRow at once.
     */
    private long lastSpawnTime = 0L;
    private long dropTimer = 0L;
    /**
     * Also starts at 0, so the first update also runs advanceRows.
     */
    private long lastDropTime = 0L;
    private int advanceTicks = 0;
    /**
     * Kind of the gem that seeded the current flood fill; collectGroup matches neighbours against
     * it.
     */
    private int chainKind = -1;
    /**
     * Set while marking a matched group if any member already carries a special, which blocks
     * creating another one.
     */
    private boolean hasBonus = false;

    public Board(GameController controller) {
        super(controller);
    }

    /**
     * Command 10 builds a 7-column by 8-row grid and calls spawnRow, which fills the preview row
     * if none exists yet. Command 20 defers to nextLevel. Command 90 pushes the grid up twice, but
     * the second push shifts only if the top row is still empty. Other values do nothing.
     */
    public final void setStage(int command) {
        switch(command) {
        case 10:
            this.columns = 7;
            this.rows = 8;
            marginX = 10;
            marginY = 62;
            this.grid = new Gem[this.rows][this.columns];
            this.spawnRow();
            return;
        case 20:
            this.nextLevel(true);
            return;
        case 90:
            this.advanceRows();
            this.advanceRows();
            return;
        default:
        }
    }

    /**
     * Order matters. Gems are aged and finished ones removed before matching, so the match scan
     * sees only live cells. The full-board test reuses the emptiness flag from this first pass.
     */
    public final void update() {
        if(!this.isGameOver()) {
            super.update();
            int activeCount = 0;
            boolean boardFull = true;

            int[] cell;
            Vector group;
            Enumeration cells;
            int row;
            int col;
            // First pass: advance each gem, count gems not yet finished (state 2), and remove
            // finished gems, adding their points.
            for(row = 0; row < this.rows; ++row) {
                for(col = 0; col < this.columns; ++col) {
                    if(this.grid[row][col] != null) {
                        this.grid[row][col].update();
                        if(this.grid[row][col].getState() != 2) {
                            ++activeCount;
                            continue;
                        } else if(this.grid[row][col].getSpecial() != -1) {
                            // A finished gem holding a special stays in place with its special
                            // dropped when canRemove refuses it; the cell stays occupied, so the
                            // continue also leaves boardFull unchanged.
                            if(!this.canRemove(row, col)) {
                                this.grid[row][col].setSpecial((byte)-1);
                                continue;
                            } else {
                                this.addScore(this.grid[row][col].getPoints());
                                this.grid[row][col] = null;
                            }
                        } else {
                            this.addScore(this.grid[row][col].getPoints());
                            this.grid[row][col] = null;
                        }
                    }

                    // an empty or just cleared cell means the board is not full
                    boardFull = false;
                }
            }

            // With fewer than five unfinished gems the countdown restarts at 5, and advanceRows runs
            // on counts 4, 2 and 0, so a sparse board keeps shifting while it stays sparse.
            if(activeCount < 5) {
                this.advanceTicks = 5;
            }

            if(this.advanceTicks > 0 && --this.advanceTicks % 2 == 0) {
                this.advanceRows();
            }

            this.refreshBoard();
            this.hasBonus = false;
            // Rebuilt each tick so it lists only the cells marked for clearing in this scan.
            this.clearedCells.removeAllElements();
            Vector pending = new Vector();
            group = new Vector();

            for(row = 0; row < this.rows; ++row) {
                for(col = 0; col < this.columns; ++col) {
                    // Seed a flood fill only from idle gems that have stopped sliding; cells
                    // already claimed this tick are in state 1 or 4 and are skipped.
                    if(this.grid[row][col] != null && this.grid[row][col].getState() == 0 && !this.grid[row][col].isMoving()) {
                        pending.removeAllElements();
                        group.removeAllElements();
                        this.hasBonus = false;
                        cell = new int[]{row, col};
                        pending.addElement(cell);
                        this.chainKind = this.grid[row][col].getKind();

                        // collectGroup drains one breadth-first layer per call and queues the
                        // next, so it is called until the queue is empty.
                        while(pending.size() != 0) {
                            this.collectGroup(pending, group, this.chainKind);
                        }

                        // Three or more connected same-kind gems clear: each is set to state 4 and
                        // recorded. For example, an L of four gems clears all four.
                        if(group.size() > 2) {
                            cells = group.elements();

                            while(cells.hasMoreElements()) {
                                cell = (int[])cells.nextElement();
                                if(!this.hasBonus && this.grid[cell[0]][cell[1]].getSpecial() != -1) {
                                    this.hasBonus = true;
                                }

                                this.grid[cell[0]][cell[1]].setState((byte)4);
                                this.clearedCells.addElement(cell);
                            }

                            // a group of four or more without a special gem turns one random member into one
                            if(!this.hasBonus && group.size() > 3) {
                                // The chosen gem is already in state 4, but setSpecial arms its
                                // pendingClear flag. Gem.update therefore returns it to idle at
                                // the end of the clearing animation, and it stays on the board as
                                // a special.
                                cell = (int[])group.elementAt(Gfx.randomInt(0, group.size() - 1));
                                int special;
                                // Exactly four gems give special 0 or 1; five or more give 2 or 3.
                                if(group.size() == 4) {
                                    if(Gfx.randomInt(0, 1) == 1) {
                                        special = 0;
                                    } else {
                                        special = 1;
                                    }
                                } else if(Gfx.randomInt(0, 1) == 1) {
                                    special = 2;
                                } else {
                                    special = 3;
                                }

                                this.grid[cell[0]][cell[1]].setSpecial((byte)special);
                            }
                        } else {
                            // Groups of one or two go back from the visited state 1 to idle, so
                            // later seeds and the next tick can use them again.
                            cells = group.elements();

                            while(cells.hasMoreElements()) {
                                cell = (int[])cells.nextElement();
                                this.grid[cell[0]][cell[1]].setState((byte)0);
                            }

                            group.removeAllElements();
                        }
                    }
                }
            }

            // The first pass found no empty cell. Every gem must also be idle, since gems clearing
            // this tick will open space. Only then does the game end, recording the top score and
            // switching the controller to state 21.
            if(boardFull) {
                for(row = 0; row < this.rows; ++row) {
                    for(col = 0; col < this.columns; ++col) {
                        if(this.grid[row][col] == null) {
                            boardFull = false;
                        } else if(this.grid[row][col].getState() != 0) {
                            boardFull = false;
                        }
                    }
                }

                if(boardFull) {
                    displayScore = score;
                    controller.scoreStore.addTopScore(score, this.level, 0);
                    this.controller.setState((byte)21);
                }
            }

            this.dropTimer = System.currentTimeMillis();
            // The push interval shrinks 200 ms per level down to a 5000 ms floor: level 0 waits
            // 30000 ms, level 10 waits 28000 ms.
            int interval = 30000 - this.level * 200;
            if(interval < 5000) {
                interval = 5000;
            }

            if(this.dropTimer - this.lastDropTime > interval) {
                this.advanceRows();
                this.lastDropTime = this.dropTimer;
            }

            this.spawnTimer = System.currentTimeMillis();
            // The spawn interval shrinks 2000 ms per level: level 5 waits 20000 ms, and from level
            // 13 the 5000 ms floor applies.
            interval = 30000 - this.level * 2000;
            if(interval < 5000) {
                interval = 5000;
            }

            if(this.spawnTimer - this.lastSpawnTime > interval) {
                this.spawnRow();
                this.lastSpawnTime = this.spawnTimer;
            }
        }
    }

    /**
     * Raises the level by at most one per call once the score passes 500 + (500 +
     * 500*level)*level. That limit is 500 at level 0, 1500 at level 1 and 3500 at level 2.
     */
    private void addScore(int points) {
        score += points;
        int threshold = 500 + (500 + this.level * 500) * this.level;
        if(threshold < score) {
            this.level++;
            this.nextLevel(true);
        }
    }

    /**
     * Acts on the first matching mask only. Horizontal moves wrap around the columns, vertical
     * moves stop at the first and last rows, and the last mask selects or moves a gem.
     */
    public final void onKey(int keys) {
        if(isKey(keys, 4112)) {
            this.cursorCol = (this.cursorCol - 1 + this.columns) % this.columns;
        } else if(isKey(keys, 8256)) {
            this.cursorCol = (this.cursorCol + 1) % this.columns;
        } else if(isKey(keys, 2304)) {
            if(this.cursorRow == this.rows - 1) {
                return;
            }

            ++this.cursorRow;
        } else if(isKey(keys, 1028)) {
            if(this.cursorRow <= 0) {
                return;
            }

            --this.cursorRow;
        } else if(isKey(keys, 16416)) {
            int[] selected = null;

            // Find the first selected gem in row-major order; the labelled break leaves both
            // loops.
            search:
            for(int row = 0; row < this.rows; ++row) {
                for(int col = 0; col < this.columns; ++col) {
                    if(this.grid[row][col] != null && this.grid[row][col].isSelected()) {
                        selected = new int[]{row, col};
                        break search;
                    }
                }
            }

            // Nothing is selected: select the gem under the cursor only if it can move.
            if(selected == null) {
                if(this.isCellFilled(this.cursorRow, this.cursorCol) && this.isMovable(this.cursorRow, this.cursorCol)) {
                    this.grid[this.cursorRow][this.cursorCol].setSelected(true);
                }
            } else {
                // The cursor is on a gem: drop the old selection and select the new gem if it can
                // move. Pressing on the selected gem again keeps it selected only while it can
                // move.
                if(this.isCellFilled(this.cursorRow, this.cursorCol)) {
                    if(this.isCellFilled(selected[0], selected[1])) {
                        this.grid[selected[0]][selected[1]].setSelected(false);
                    }

                    if(this.isMovable(this.cursorRow, this.cursorCol)) {
                        this.grid[this.cursorRow][this.cursorCol].setSelected(true);
                        return;
                    }
                } else {
                    // The cursor is on an empty cell and the selected gem cannot move: deselect it
                    // and do nothing else.
                    if(!this.isMovable(selected[0], selected[1])) {
                        if(this.isCellFilled(selected[0], selected[1])) {
                            this.grid[selected[0]][selected[1]].setSelected(false);
                            return;
                        }

                        return;
                    }

                    // Move the selected gem into the empty cursor cell, at any distance on the
                    // grid.
                    if(this.grid[this.cursorRow][this.cursorCol] == null) {
                        this.grid[selected[0]][selected[1]].setSelected(false);
                        this.grid[this.cursorRow][this.cursorCol] = this.grid[selected[0]][selected[1]];
                        // startSlide stores the negated pixel move, so the gem is first drawn at
                        // its old cell and Gem.update eases it into the new one.
                        this.grid[this.cursorRow][this.cursorCol].startSlide((this.cursorCol - selected[1]) * cellWidth, (this.cursorRow - selected[0]) * cellHeight);
                        this.grid[selected[0]][selected[1]] = null;
                        return;
                    }
                }
            }
        }

    }

    /**
     * A gem can move when it is not locked (special 4) and has an open side: it is in the top row,
     * or the cell above, left or right of it is empty. The cell below is not checked, so a gem
     * whose only empty neighbour is below stays put.
     */
    private boolean isMovable(int row, int col) {
        if(this.isCellFilled(row, col)) {
            if(this.grid[row][col].getSpecial() == 4) {
                return false;
            }

            if(row == 0) {
                return true;
            }

            if(this.grid[row - 1][col] == null) {
                return true;
            }

            if(col > 0 && this.grid[row][col - 1] == null) {
                return true;
            }

            if(col < this.columns - 1 && this.grid[row][col + 1] == null) {
                return true;
            }
        }

        return false;
    }

    public final void paint(Graphics graphics) {
        // Draws in layers, with later calls on top: background, preview row, grid, gems, labels,
        // bottom bar, cursor frame, effects and overlay.
        Gfx.drawImage(graphics, Gfx.loadImage("/map0.png"), 0, 0, 0);

        for(int col = 0; col < this.columns; ++col) {
            if(this.nextGems[col] != null) {
                // The preview row sits one row above row 0, lifted a further 10 pixels.
                this.nextGems[col].draw(graphics, columnX(col), rowY(-1) - 10);
            }
        }

        this.drawGrid(graphics);
        this.drawGems(graphics);
        Image labels = Gfx.loadImage("/gank.png");
        // The label image holds two labels stacked vertically. The top half goes before the level
        // at a quarter of the width, the bottom half before the score at three quarters.
        int labelHeight = labels.getHeight() >> 1;
        int labelWidth = labels.getWidth();
        int labelX = this.width >> 2;
        Gfx.drawRegion(graphics, labels, 0, 0, labelWidth, labelHeight, 0, labelX, 10, 10);
        // Levels count from 0 internally, so level 0 shows as 1.
        Gfx.drawNumber(graphics, Gfx.loadImage("/num3.png"), false, this.level + 1, labelX + 10, 10, 6);
        labelX += this.width >> 1;
        Gfx.drawRegion(graphics, labels, 0, labelHeight, labelWidth, labelHeight, 0, labelX, 10, 10);
        // The shown score climbs 20 per paint and stops at the real score: counting from 0 toward
        // 50 it shows 20, 40, then 50.
        if(this.displayScore < score) {
            this.displayScore += 20;
            if(this.displayScore > score) {
                this.displayScore = score;
            }
        }

        Gfx.drawNumber(graphics, Gfx.loadImage("/num3.png"), false, this.displayScore, labelX + 10, 10, 6);
        Gfx.drawImage(graphics, Gfx.loadImage("/mapdi0.png"), 0, this.barY, 36);
        Gfx.drawImage(graphics, Gfx.loadImage("/fouce.png"), columnX(this.cursorCol), rowY(this.cursorRow), 20);
        this.effects.draw(graphics);
        this.drawOverlay(graphics);
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getScore() {
        return score;
    }

    /**
     * The first call only fills the preview row. Later calls drop each preview gem into its
     * column's top cell when that cell is empty, then make a fresh preview gem for that column;
     * occupied columns keep their preview. Both paths return true.
     */
    private boolean spawnRow() {
        if(this.nextGems == null) {
            this.nextGems = new Gem[this.columns];

            for(int col = 0; col < this.columns; ++col) {
                this.nextGems[col] = this.newGem();
            }

            return true;
        } else {
            for(int col = 0; col < this.columns; ++col) {
                if(this.grid[0][col] == null) {
                    this.grid[0][col] = this.nextGems[col];
                    this.nextGems[col] = this.newGem();
                }
            }

            return true;
        }
    }

    /**
     * Shifts every gem up one row and fills a new bottom row, but only when the top row is
     * completely empty. With any top cell filled, it changes nothing and returns false.
     */
    private boolean advanceRows() {
        int col = 0;

        int filled;
        for(filled = 0; col < this.columns; ++col) {
            if(this.grid[0][col] != null) {
                ++filled;
            }
        }

        if(filled == this.columns) {
            return false;
        } else if(filled != 0) {
            return false;
        } else {
            for(col = 0; col < this.columns; ++col) {
                // Rows are walked top down, so row - 1 is always empty when a gem moves into it,
                // either from the start or just vacated.
                for(int row = 1; row < this.rows; ++row) {
                    if(this.grid[row][col] != null) {
                        this.grid[row - 1][col] = this.grid[row][col];
                        this.grid[row][col] = null;
                    }
                }
            }

            for(col = 0; col < this.columns; ++col) {
                this.grid[this.rows - 1][col] = this.newGem();
            }

            return true;
        }
    }

    /**
     * The range of gem kinds passed to randomInt widens at levels 3 and 6.
     */
    private Gem newGem() {
        return this.level < 3?new Gem(Gfx.randomInt(0, 4), this.level):(this.level < 6?new Gem(Gfx.randomInt(0, 5), this.level):new Gem(Gfx.randomInt(0, 6), this.level));
    }

    /**
     * Gives the pixel centre of a column: with marginX 10 from setStage, column 0 lies at
     * cellWidth/2 + 14 and each further column adds cellWidth.
     */
    public static int columnX(int col) {
        return cellWidth / 2 + 4 + marginX + col * cellWidth;
    }

    public static int rowY(int row) {
        return marginY + 3 + cellHeight / 2 + row * cellHeight;
    }

    /**
     * Handles exactly the cells queued when called, one breadth-first layer. A matching cell is
     * set to state 1 and added to the group. Only cells for which checkMatch returns 1 queue those
     * of their four neighbours that isCellFilled accepts. Visited gems are no longer idle, so
     * checkMatch rejects them and cells queued twice are skipped.
     */
    private void collectGroup(Vector pending, Vector group, int kind) {
        int[] cell = null;

        for(int remaining = pending.size(); remaining > 0; --remaining) {
            cell = (int[])pending.elementAt(0);
            pending.removeElementAt(0);
            int match;
            if(this.grid[cell[0]][cell[1]] != null && ((match = this.grid[cell[0]][cell[1]].checkMatch(kind)) == 1 || match == 0)) {
                this.grid[cell[0]][cell[1]].setState((byte)1);
                group.addElement(cell);
                if(match == 1) {
                    if(this.isCellFilled(cell[0] - 1, cell[1])) {
                        pending.addElement(new int[]{cell[0] - 1, cell[1]});
                    }

                    if(this.isCellFilled(cell[0] + 1, cell[1])) {
                        pending.addElement(new int[]{cell[0] + 1, cell[1]});
                    }

                    if(this.isCellFilled(cell[0], cell[1] - 1)) {
                        pending.addElement(new int[]{cell[0], cell[1] - 1});
                    }

                    if(this.isCellFilled(cell[0], cell[1] + 1)) {
                        pending.addElement(new int[]{cell[0], cell[1] + 1});
                    }
                }
            }
        }

    }
}
