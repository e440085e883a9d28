package com.valroto.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Config;
import unnamed.Gfx;

/**
 * Base of the two game modes: the grid of gems, score and level, cursor, gravity and what a
 * super-bird does when it clears.
 */
public abstract class GameScreen {
    public static int cellWidth = 30;
    public static int cellHeight = 30;
    // top left of the grid, set by the mode when it builds its grid
    public static int marginX;
    public static int marginY;
    protected GameController controller;
    protected Gem[][] grid;
    protected int rows;
    protected int columns;
    protected int level;
    protected int score;
    protected int displayScore;
    int cursorCol;
    int cursorRow;
    protected Gem[] nextGems;
    protected Vector clearedCells = new Vector();
    protected int width = Config.getInstance().getWidth();
    // bottom edge of the bottom strip
    protected int barY = Config.getInstance().getHeight();
    protected EffectManager effects = EffectManager.getInstance();
    private int difficulty;
    // frames the level banner is still shown
    private int overlayTicks;

    public GameScreen(GameController controller) {
        this.controller = controller;
    }

    public abstract void onKey(int keys);

    /**
     * Setup step, called with each value of the loading bar (0 to 100).
     */
    public abstract void setStage(int stage);

    public abstract void paint(Graphics g);

    public void update() {
        if (this.overlayTicks > 0) {
            this.overlayTicks--;
        }
    }

    public int getScore() {
        return this.score;
    }

    public int getLevel() {
        return this.level;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public boolean isPaused() {
        return this.controller.isPaused();
    }

    // the controller stops ticking the mode once it leaves play
    public boolean isGameOver() {
        return false;
    }

    public static boolean isKey(int keys, int mask) {
        return Gfx.keyMatches(keys, mask);
    }

    protected final boolean isCellFilled(int row, int col) {
        if(row >= 0 && row < this.rows && col >= 0 && col < this.columns) {
            if(this.grid[row][col] != null) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Cell outlines under the gems.
     */
    protected void drawGrid(Graphics g) {
        g.setColor(0x6688AA);
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                g.drawRect(Board.columnX(col) - cellWidth / 2, Board.rowY(row) - cellHeight / 2, cellWidth - 1, cellHeight - 1);
            }
        }
    }

    /**
     * Draws every gem at its cell centre; a gem is matched only once it has been drawn.
     */
    protected void drawGems(Graphics g) {
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                if (this.grid[row][col] != null) {
                    this.grid[row][col].draw(g, Board.columnX(col), Board.rowY(row));
                }
            }
        }
    }

    /**
     * Shows the level banner for a second.
     */
    protected void nextLevel(boolean show) {
        if (show) {
            this.overlayTicks = 16;
        }
    }

    protected void drawOverlay(Graphics g) {
        if (this.overlayTicks > 0) {
            int centerX = this.width >> 1;
            Gfx.drawImage(g, Gfx.loadImage("/gat.png"), centerX - 5, 200, 24);
            Gfx.drawNumber(g, Gfx.loadImage("/score.png"), true, this.level + 1, centerX, 200, 0);
        }
    }

    /**
     * Gravity: each idle gem over an empty cell falls one row per tick; it cannot match until it
     * has been drawn in its new cell.
     */
    protected void refreshBoard() {
        for (int row = this.rows - 2; row >= 0; row--) {
            for (int col = 0; col < this.columns; col++) {
                Gem gem = this.grid[row][col];
                if (gem != null && this.grid[row + 1][col] == null && gem.getState() == 0) {
                    this.grid[row + 1][col] = gem;
                    this.grid[row][col] = null;
                    gem.setHover(true, true);
                }
            }
        }
    }

    /**
     * Called when a super-bird at (row, col) has cleared. Its special strikes other birds: 0 all
     * birds of its kind, 1 the 3x3 block around it (fire), 2 its row and column (lightning), 3 the
     * cells within two steps (vortex). Returns true when the bird is to be scored and removed;
     * a lock (4) is only broken, and the bird stays.
     */
    protected boolean canRemove(int row, int col) {
        Gem bird = this.grid[row][col];
        int special = bird.getSpecial();
        if (special == 4) {
            bird.reset();
            return false;
        }
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.columns; c++) {
                Gem gem = this.grid[r][c];
                if (gem == null || gem == bird || gem.getState() != 0) {
                    continue;
                }
                int dr = Math.abs(r - row);
                int dc = Math.abs(c - col);
                if (special == 0 && gem.getKind() == bird.getKind()) {
                    gem.fade();
                } else if (special == 1 && dr <= 1 && dc <= 1) {
                    gem.burn();
                } else if (special == 2 && (dr == 0 || dc == 0)) {
                    gem.vanish();
                } else if (special == 3 && dr + dc <= 2) {
                    gem.burst(true);
                }
            }
        }
        return true;
    }
}
