/*
 * Models one gem: its kind, a state machine (0 idle, 1 grouped, 4 clearing, 2 finished), optional
 * special and frozen effects, a slide offset, and the drawing of all of these. The board calls
 * update each tick to step the state and ease the slide offset. It calls draw on each paint, which
 * also advances the idle animation and clears the initial hover flag. Grouping and clearing each
 * last the 10-step FRAME_INDEX sequence. At the end of clearing, a gem with a pending special
 * returns to idle and every other gem finishes, a state setState never leaves.
 */
package com.valroto.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Gfx;

public final class Gem {
    /**
     * -1 means no special. Board matches create 0 to 3, and 4 locks the gem against moves.
     */
    private byte special = -1;
    /**
     * Sprite column for each step of the grouped and clearing animations; its length sets how long
     * those states last.
     */
    private static int[] FRAME_INDEX;
    private boolean exploding = false;
    private boolean burning = false;
    private boolean selected = false;
    /**
     * True from construction until the first draw. checkMatch refuses hovering gems, so a new gem
     * cannot join a match before it has been painted once.
     */
    private boolean hovering = false;
    private boolean frozen = false;
    private byte kind = 0;
    private int frame = 0;
    private byte state = 0;
    /**
     * Pixel offset from the cell position while sliding; a nonzero offset makes isMoving true.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private static Image sheet;
    public static final int TILE_W;
    public static final int TILE_H;
    private int animFrame = 0;
    private int animLength = 20;
    private int points = 0;
    /**
     * Armed by setSpecial; at the end of clearing it returns the gem to idle instead of finishing
     * it.
     */
    private boolean pendingClear = false;

    /**
     * animLength is 10 more than the random start frame, so gems cycle at different lengths and
     * phases.
     */
    public Gem(int kind, int level) {
        this.animFrame = Gfx.randomInt(0, 9);
        this.animLength = 10 + this.animFrame;
        this.hovering = true;
        this.kind = (byte)kind;
        this.setState((byte)0);
        // Above level 7 a gem is created locked when randomInt(level, 100) exceeds 98.
        if(level > 7) {
            this.special = Gfx.randomInt(level, 100) > 98?(byte)4:(byte)-1;
        }

        // Base points grow 5 per level: level 0 gives 10 and level 4 gives 30. Each effect method
        // below doubles them.
        this.points = 10 + level * 5;
    }

    public final void draw(Graphics graphics, int x, int y) {
        int drawX = x + this.offsetX;
        int drawY = y + this.offsetY;
        Image image = null;
        int frameWidth = 0;
        int frameHeight = 0;
        // The tile column is the kind; the sheet's second row shows only while animFrame is 1,
        // once per cycle.
        Gfx.drawRegion(graphics, sheet, TILE_W * this.kind, this.animFrame == 1?TILE_H:0, TILE_W, TILE_H, 0, drawX, drawY, 3);
        switch(this.state) {
        case 0:
            if(this.selected) {
                image = Gfx.loadImage("/select.png");
                frameWidth = image.getWidth() / 2;
                frameHeight = image.getHeight();
                // The selection frame flips every two update steps: frames 0-1 show image frame 0,
                // frames 2-3 show image frame 1.
                int selectFrame = this.frame / 2;
                selectFrame %= 2;
                Gfx.drawRegion(graphics, image, frameWidth * selectFrame, 0, frameWidth, frameHeight, 0, drawX, drawY, 3);
            }

            if(this.special != -1) {
                int overlayWidth = 0;
                int overlayHeight = 0;
                int overlayFrame = -1;
                Image overlay = null;
                switch(this.special) {
                case 0:
                    overlay = Gfx.loadImage("/dj/caoneng.png");
                    overlayWidth = overlay.getWidth() / 2;
                    overlayHeight = overlay.getHeight();
                    overlayFrame = this.animFrame % 2;
                    break;
                case 1:
                    overlay = Gfx.loadImage("/dj/liehuo.png");
                    overlayWidth = overlay.getWidth() / 5;
                    overlayHeight = overlay.getHeight();
                    if(this.burning) {
                        overlayFrame = this.animFrame % 5;
                    } else {
                        overlayFrame = this.animFrame % 2;
                    }
                    break;
                case 2:
                    overlay = Gfx.loadImage("/dj/sdian.png");
                    overlayWidth = overlay.getWidth() / 2;
                    overlayHeight = overlay.getHeight();
                    overlayFrame = this.animFrame % 2;
                    break;
                case 3:
                    overlay = Gfx.loadImage("/dj/xuanguo.png");
                    overlayWidth = overlay.getWidth() / 4;
                    overlayHeight = overlay.getHeight();
                    overlayFrame = this.animFrame % 4;
                    break;
                case 4:
                    overlay = Gfx.loadImage("/dj/suo.png");
                    overlayWidth = overlay.getWidth() / 3;
                    overlayHeight = overlay.getHeight();
                    overlayFrame = 0;
                }

                // other special values have no overlay
                if(overlayFrame != -1) {
                    Gfx.drawRegion(graphics, overlay, overlayWidth * overlayFrame, 0, overlayWidth, overlayHeight, 0, drawX, drawY, 3);
                }
            }

            if(this.frozen) {
                image = Gfx.loadImage("/dj/bing.png");
                frameWidth = image.getWidth() / 3;
                frameHeight = image.getHeight();
                Gfx.drawRegion(graphics, image, 0, 0, frameWidth, frameHeight, 0, drawX, drawY, 3);
            }
            break;
        case 4:
            image = Gfx.loadImage("/clear0.png");
            frameWidth = image.getWidth() / 3;
            frameHeight = image.getHeight();
            Gfx.drawRegion(graphics, image, frameWidth * FRAME_INDEX[this.frame], 0, frameWidth, frameHeight, 0, drawX, drawY, 3);
            if(this.special != 4) {
                image = Gfx.loadImage("/shuzi2.png");
                // The points value rises 5 pixels per animation step; locked gems show none.
                Gfx.drawNumber(graphics, image, true, -this.points, drawX, drawY - this.frame * 5, 3);
            }

            if(this.frozen) {
                image = Gfx.loadImage("/dj/bing.png");
                frameWidth = image.getWidth() / 3;
                frameHeight = image.getHeight();
                Gfx.drawRegion(graphics, image, this.animFrame % 3 * frameWidth, 0, frameWidth, frameHeight, 0, drawX, drawY, 3);
            }
        }

        // Advancing here ties the idle cycle to paint calls rather than to update calls.
        if(++this.animFrame >= this.animLength) {
            this.animFrame = 0;
        }

        if(this.exploding) {
            image = Gfx.loadImage("/dj/xuanguo.png");
            frameWidth = image.getWidth() / 4;
            frameHeight = image.getHeight();
            Gfx.drawRegion(graphics, image, this.animFrame % 4 * frameWidth, 0, frameWidth, frameHeight, 0, drawX, drawY, 3);
        } else if(this.burning) {
            image = Gfx.loadImage("/dj/liehuo.png");
            frameWidth = image.getWidth() / 5;
            frameHeight = image.getHeight();
            Gfx.drawRegion(graphics, image, this.animFrame % 5 * frameWidth, 0, frameWidth, frameHeight, 0, drawX, drawY, 3);
        }

        if(this.hovering) {
            this.setHover(false, false);
        }

    }

    /**
     * Steps the state machine, then eases the slide offset.
     */
    public final void update() {
        switch(this.state) {
        case 0:
            if(this.frame < 100) {
                ++this.frame;
            } else {
                this.frame = 0;
            }
            break;
        case 1:
            // Counting from setState's frame 0, the ninth update reaches frame 9 and the tenth
            // starts clearing.
            if(this.frame < FRAME_INDEX.length - 1) {
                ++this.frame;
            } else {
                this.setState((byte)4);
            }
            break;
        case 4:
            if(this.frame < FRAME_INDEX.length - 1) {
                ++this.frame;
            } else if(this.pendingClear && this.special != -1) {
                this.setState((byte)0);
                this.pendingClear = false;
            } else {
                this.setState((byte)2);
            }
        }

        // Each update divides the offset by 3 until it is under 5 pixels, then zeroes it: -60 goes
        // to -20, -6, -2 and then 0 over four updates.
        if(this.offsetX != 0) {
            if(Math.abs(this.offsetX) < 5) {
                this.offsetX = 0;
            } else {
                this.offsetX /= 3;
            }
        }

        if(this.offsetY != 0) {
            if(Math.abs(this.offsetY) < 5) {
                this.offsetY = 0;
            } else {
                this.offsetY /= 3;
            }
        }

    }

    public final byte getState() {
        return this.state;
    }

    /**
     * Every accepted change restarts the animation frame; a finished gem (state 2) keeps both its
     * state and its frame.
     */
    public final void setState(byte state) {
        if(this.state != 2) {
            this.state = state;
            this.frame = 0;
        }

    }

    public final byte getKind() {
        return this.kind;
    }

    /**
     * Returns 1 only for an idle, settled gem of the given kind that has been drawn once; every
     * other case returns -1.
     */
    public final int checkMatch(int kind) {
        return !this.hovering && !this.isMoving() && this.state != 4?(this.state == 0 && this.kind == kind?1:-1):-1;
    }

    public final byte getSpecial() {
        return this.special;
    }

    /**
     * Any special other than -1 arms pendingClear, and -1 disarms it.
     */
    public final void setSpecial(byte special) {
        this.special = special;
        if(special != -1) {
            this.pendingClear = true;
        } else {
            this.pendingClear = false;
        }

    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * With lift set on a frozen gem, the gem is offset one cell upward so it slides down into
     * place.
     */
    public final void setHover(boolean hovering, boolean lift) {
        this.hovering = hovering;
        if(lift) {
            if(this.frozen) {
                this.offsetY = -GameScreen.cellHeight;
            }
        }

    }

    /**
     * Drops the special as clearing starts, so the end of the animation finishes the gem instead
     * of keeping it; points double.
     */
    public final void burst(boolean flag) {
        this.exploding = true;
        this.setState((byte)4);
        this.special = -1;
        this.points <<= 1;
    }

    public final void fade() {
        if(this.state != 2) {
            this.setState((byte)4);
        }

        this.points <<= 1;
    }

    /**
     * Disarms pendingClear so the gem finishes even while holding a special; points double.
     */
    public final void burn() {
        this.burning = true;
        this.setState((byte)4);
        this.pendingClear = false;
        this.points <<= 1;
    }

    public final int getPoints() {
        return this.points;
    }

    public final void vanish() {
        this.setState((byte)4);
        this.points <<= 1;
    }

    /**
     * Writes state 0 directly rather than through setState, so it also applies to a finished gem.
     * The special is dropped and points double.
     */
    public final void reset() {
        this.setSpecial((byte)-1);
        this.points <<= 1;
        this.state = 0;
        this.frame = 0;
    }

    public final void freeze(boolean flag) {
        this.frozen = true;
    }

    /**
     * Starts clearing only idle gems whose kind is above 6.
     */
    public final void shatterIfBig() {
        if(this.kind > 6) {
            if(this.state == 0) {
                this.setState((byte)4);
            }
        }

    }

    public final void startSlide(int dx, int dy) {
        this.offsetX = -dx;
        this.offsetY = -dy;
    }

    public final boolean isMoving() {
        return this.offsetX != 0 || this.offsetY != 0;
    }

    static {
        // Builds the 10-step frame sequence: columns 0 and 1 alternate for eight steps, then
        // column 2 holds for the last two.
        int[] frames = new int[10];
        frames[1] = 1;
        frames[3] = 1;
        frames[5] = 1;
        frames[7] = 1;
        frames[8] = 2;
        frames[9] = 2;
        FRAME_INDEX = frames;
        // The sheet holds 10 tile columns and 2 rows; the tile size is derived from it once, at
        // class load.
        TILE_W = (sheet = Gfx.loadImage("/zi.png")).getWidth() / 10;
        TILE_H = sheet.getHeight() / 2;
    }
}
