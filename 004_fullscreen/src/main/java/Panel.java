/*
 * Draws and animates the game's on-screen boxes: menus, a unit purchase grid, unit and terrain
 * readouts, a gold box, message labels, a minimap and dialogs. The kind byte chosen at
 * construction selects each one's branch in the constructor, update and paint. A panel is
 * positioned by place, which calls open to slide it in from the side named by anchor or to grow it
 * in place. After that the game calls update each tick to read keys, run timers and advance the
 * slide, and paint to draw the border and the kind-specific content. open and close keep the
 * shared GameScreen counters disableInput, settledPanels and blockingPanels in step, and add the
 * panel to or remove it from game.panels.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Panel {
    public GameScreen game;
    public MainCanvas canvas;
    /**
     * Chooses the branch taken in the constructor, update and paint; createDialog makes kind 9 and
     * createLabel makes kind 6.
     */
    public byte kind;
    /**
     * Bits 1, 2, 4 and 8 each drop one border (top, bottom, left, right) in drawFrame and in
     * paint's inner-area sums; kind 6 also compares the whole value to 2, 4 or 8.
     */
    public int flags;
    /**
     * Side that open starts the slide from: 1 above, 2 below, 4 left edge, 8 right edge; 0 grows
     * an outline at the target instead of sliding.
     */
    public byte anchor = (byte)8;
    public Unit unit;
    public byte icon;
    /**
     * Set whenever something changed; paint clears it and draws nothing while it stays false.
     */
    public boolean dirty = false;
    /**
     * For kind 0, false means paint redraws only the pointer column, not the text rows.
     */
    public boolean redraw = true;
    /**
     * Highlighted row or grid cell; kinds 1 and 4 use it as the unit type whose stats and strings
     * are shown.
     */
    public int selected;
    /**
     * Index of the first visible row.
     */
    public int scroll;
    /**
     * Pixel offset that toggles between 0 and 2; it makes pointers and arrows bob and makes
     * minimap unit markers flash.
     */
    public int blink;
    public long lastBlinkTime;
    /**
     * Lifecycle: 0 arriving, 2 settled and reading input, 1 leaving, 3 hidden; starting at 3 makes
     * update and paint skip a panel that has not been opened.
     */
    public byte state = 3;
    public int targetY;
    public int targetX;
    public int curY;
    /**
     * speedX and speedY are the per-update displacement; each update reduces them by stepX and
     * stepY.
     */
    public int speedY;
    public int stepY;
    public int curX;
    public int speedX;
    public int stepX;
    /**
     * Font baseline plus padding: the distance from one text row to the next.
     */
    public int lineHeight;
    public int visibleRows;
    public int padding;
    public int width;
    public int height;
    /**
     * Top of the description area in kinds 1 and 4; the stats sit above it.
     */
    public int headerY;
    public int descriptionHeight;
    public String[] titleLines;
    public String[] lines;
    /**
     * Width of the pointer image, reserved at the left of menu rows.
     */
    public int indent;
    public int itemCount;
    public boolean selectable = false;
    public boolean visible = true;
    public boolean tracked = true;
    /**
     * Kind 1 detail panel that follows the grid's selection; it is opened and closed together with
     * the grid.
     */
    public Panel infoPanel;
    public int rows;
    public int columns = 1;
    /**
     * Unit type ids in grid order; selected indexes into this table, not into types directly.
     */
    public byte[] ids;
    public byte side;
    public boolean animated = true;
    /**
     * Panel reopened when this one closes through the auxiliary key or through a dialog timeout.
     */
    public Panel parent;
    /**
     * Counted down by 50 per update for dialogs; -1 leaves the dialog open until a key closes it.
     */
    public int timeout;
    public boolean focusable;
    public boolean hasAux = false;
    public int textWidth;
    /**
     * Dialog scroll offset in pixels, set to plus or minus lineHeight on a scroll and eased back
     * to 0.
     */
    public int slide;
    public int innerWidth;
    public Font font = MainCanvas.font;
    /**
     * Counts the three update steps of the anchor-0 grow animation.
     */
    public int frame;
    /**
     * Blocking panels are counted in game.blockingPanels while open.
     */
    public boolean blocking = true;
    /**
     * A disabled panel ignores close and keeps its anchor in open.
     */
    public boolean enabled = true;
    /**
     * Vertical gap between grid rows.
     */
    public int rowGap;

    /**
     * Builds a kind 9 dialog sized to fit its wrapped text. The width is the wider of title and
     * message, capped so that the 24-pixel margin and frame still fit on screen. When show is
     * true, the dialog is placed with anchor 0, so it grows in the screen centre that open
     * computes for kind 9. It becomes game.activePanel whether or not it is shown.
     */
    public static Panel createDialog(GameScreen game, String title, String message, int timeout, boolean show) {
        Panel panel = new Panel(game, (byte)9, 0);
        panel.padding = 4;
        panel.timeout = timeout;
        // A timeout of -1 makes the dialog wait for a key; other values are counted down by update
        // and close it at zero.
        if (timeout == -1) {
            panel.focusable = true;
        }
        Font font = panel.font;
        // With padding 4 this is screenWidth minus 24, the same margin that is added back when
        // width is set below.
        int maxWidth = (MainCanvas.screenWidth - ((panel.padding * 4) + 8));
        int textWidth = font.stringWidth(message);
        int contentWidth = 0;
        if (title != null) {
            int titleWidth = font.stringWidth(title);
            if (titleWidth > textWidth) {
                textWidth = titleWidth;
            }
        }
        // Since contentWidth starts at 0, it becomes the larger of the message and title widths,
        // then is clamped to maxWidth; wrapText breaks longer text at that width.
        if (textWidth > contentWidth) {
            contentWidth = textWidth;
        }
        if (contentWidth > maxWidth) {
            contentWidth = maxWidth;
        }
        if (title != null) {
            panel.titleLines = MainCanvas.wrapText(title, contentWidth, panel.font);
        }
        panel.lines = MainCanvas.wrapText(message, contentWidth, panel.font);
        // Every message row starts out visible; only the overflow branch below reduces this.
        panel.visibleRows = panel.lines.length;
        panel.lineHeight = (panel.font.getBaselinePosition() + panel.padding);
        int contentHeight = (panel.lineHeight * panel.visibleRows);
        contentHeight = (contentHeight + panel.padding);
        if (title != null) {
            // Title rows plus one padding gap for the divider that paint draws beneath them.
            contentHeight = (contentHeight + (((panel.titleLines.length * panel.lineHeight) + panel.padding)));
        }
        panel.width = (contentWidth + ((panel.padding * 4) + 8));
        panel.height = (contentHeight + 8);
        // A box taller than the screen is refitted: computeLayout finds how many rows fit in the
        // screen height less the 8-pixel frame, and spreads the leftover space as padding.
        if (panel.height > MainCanvas.screenHeight) {
            int availableHeight = (MainCanvas.screenHeight - 8);
            if (title != null) {
                availableHeight = (availableHeight - panel.padding);
            }
            computeLayout(panel, panel.font.getBaselinePosition(), availableHeight, 4);
            // Height is rebuilt from the refitted rows. At this point visibleRows counts title
            // rows as well, so the title's share is subtracted to leave the scrollable message
            // rows.
            panel.height = ((8 + (panel.lineHeight * panel.visibleRows)) + panel.padding);
            if (title != null) {
                panel.height = (panel.height + panel.padding);
                panel.visibleRows = (panel.visibleRows - panel.titleLines.length);
            }
        }
        if (show) {
            // Target 0,0 is a placeholder here, because open replaces it with the centred position
            // for kind 9.
            panel.place(((byte)0), 0, 0, null, 0);
        }
        game.activePanel = panel;
        return panel;
    }

    /**
     * Builds a full-width kind 6 text box; placement serves both as its border flags and as its
     * slide-in anchor. With an icon, the wrap width leaves room for the portrait plus 16 pixels;
     * without one (icon -1), 20 pixels are reserved. textWidth is kept because paint also uses it
     * to place the page arrow.
     */
    public static Panel createLabel(GameScreen game, String text, byte icon, byte placement) {
        Panel panel = new Panel(game, ((byte)6), placement);
        panel.icon = icon;
        if (icon != -1) {
            panel.textWidth = ((panel.width - ((game.portraitSprite.getWidth() + 4) + 12)));
            panel.lines = MainCanvas.wrapText(text, panel.textWidth, panel.font);
        } else {
            panel.textWidth = ((panel.width - 20));
            panel.lines = MainCanvas.wrapText(text, panel.textWidth, panel.font);
        }
        panel.place(placement, 0, 0, null, 0);
        return panel;
    }

    /**
     * Fits as many rows as possible into availableHeight, then spreads the leftover space evenly
     * over the rows+1 gaps. Example: fontHeight 10, availableHeight 100, padding 4 gives
     * lineHeight 14, visibleRows 96/14 = 6, padding (100-60)/7 = 5 and lineHeight 15, so 6 rows
     * use 6*15+5 = 95 pixels.
     */
    public static void computeLayout(Panel panel, int fontHeight, int availableHeight, int padding) {
        panel.padding = padding;
        panel.lineHeight = (fontHeight + panel.padding);
        panel.visibleRows = ((availableHeight - panel.padding) / panel.lineHeight);
        panel.padding = (((availableHeight - (panel.visibleRows * fontHeight))) / (panel.visibleRows + 1));
        panel.lineHeight = (fontHeight + panel.padding);
        return;
    }

    /**
     * Sets kind-specific size and behaviour. The panel stays hidden in state 3 until place or open
     * runs, and dirty is set so that its first paint draws it.
     */
    public Panel(GameScreen game, byte kind, int flags) {
        this.game = game;
        this.canvas = GameScreen.display;
        this.kind = kind;
        this.flags = flags;
        this.indent = game.pointerImage.width;
        // Menus show both the confirm and the auxiliary key hints; their size is not set here.
        if (kind == 0) {
            this.hasAux = true;
            this.focusable = true;
        } else if (kind == 2) {
            this.hasAux = true;
            this.focusable = true;
            // The grid lists the types from Unit.buildIndexTable, one 16-pixel sprite per cell in
            // 18-pixel slots.
            this.ids = Unit.buildIndexTable();
            this.itemCount = this.ids.length;
            this.width = 48;
            this.height = (MainCanvas.screenHeight - 24);
            // With width 48 this gives (48-6)/18 = 2 columns, and horizontal padding (44-32)/3 = 4
            // around and between them.
            this.columns = (((this.width - 4) - 2) / 18);
            this.rows = (((this.height - 8) - 2) / 18);
            this.padding = ((this.width - 4) - (16 * this.columns)) / (this.columns + 1);
            // The row gap normally equals the horizontal padding; when this size test exceeds the
            // inner height, the spare vertical space is spread over rows+1 gaps instead.
            if (((this.rows + this.padding) * 16) + this.padding > (this.height - 4)) {
                this.rowGap = (((this.height - 8) - (16 * this.rows)) / (this.rows + 1));
            } else {
                this.rowGap = this.padding;
            }
            // Flags 4 leaves the detail panel without a left border; open places it with anchor 4,
            // against the left edge.
            this.infoPanel = new Panel(game, (byte)1, 4);
        } else if (kind != 1 && kind != 4) {
            if (kind == 3) {
                // The gold box does not blink, is left out of disableInput and settledPanels, and
                // does not count as blocking.
                this.animated = false;
                this.tracked = false;
                this.blocking = false;
                this.width = 48;
                this.height = 24;
            } else if (kind == 5) {
                this.animated = false;
                this.tracked = false;
                this.blocking = false;
                // The terrain box gets its size and edge position from layoutSlot.
                this.layoutSlot();
            } else if (kind == 6) {
                // The label is as tall as a portrait. Its text area is that height less 4, less a
                // further 2 when flags is exactly 2 and 4 otherwise; computeLayout then fits rows
                // with padding 1.
                this.height = (game.portraitSprite.getHeight() + 0);
                this.width = MainCanvas.screenWidth;
                int availableHeight = (this.height - 4);
                if (flags == 2) {
                    availableHeight -= 2;
                } else {
                    availableHeight -= 4;
                }
                computeLayout(this, this.font.getBaselinePosition(), availableHeight, 1);
            } else if (kind == 7) {
                this.focusable = true;
                // One tile frame per map cell plus 8 pixels of border.
                this.width = ((game.mapCols * game.tileFrames[0].width) + 8);
                this.height = ((game.mapRows * game.tileFrames[0].height) + 8);
            }
        } else {
            // Kinds 1 and 4 show unit stats above a scrollable description; kind 1's height is the
            // full screen.
            this.height = MainCanvas.screenHeight;
            if (kind == 4) {
                this.focusable = true;
                this.headerY = 56;
                // Kind 4 describes the unit under the cursor. The result is dereferenced at once,
                // so a unit must stand there.
                this.unit = game.findUnit(game.cursorCol, game.cursorRow, ((byte)0));
                this.selected = this.unit.type;
                this.side = this.unit.side;
                this.width = MainCanvas.screenWidth;
                this.height = 128;
            } else {
                this.headerY = 56;
                this.side = game.activeSide;
                this.width = (MainCanvas.screenWidth - 48);
                this.descriptionHeight = ((((this.height - this.headerY) - 8) - 4) - game.arrowSprite.getHeight());
            }
            this.innerWidth = (this.width - 12);
            this.descriptionHeight = ((((this.height - this.headerY) - 8) - 4) - game.arrowSprite.getHeight());
            // Rows with a 2-pixel gap, then leftover height spread as padding, as in
            // computeLayout. Example: descriptionHeight 60 and baseline 10 give 58/12 = 4 rows and
            // padding (60-40)/5 = 4.
            this.visibleRows = ((this.descriptionHeight - 2) / (this.font.getBaselinePosition() + 2));
            this.padding = ((this.descriptionHeight - (this.visibleRows * this.font.getBaselinePosition())) / (this.visibleRows + 1));
            // The description is string 75 plus the unit type, wrapped to the inner width.
            this.lines = MainCanvas.wrapText(MainCanvas.getString(75 + this.selected), this.innerWidth, this.font);
        }
        this.dirty = true;
        return;
    }

    /**
     * Swaps between right anchor 8 and left anchor 4, moving the matching missing-border bit
     * along, so that the side flush with the screen edge stays borderless. Other anchors are left
     * unchanged.
     */
    public void flipAnchor() {
        if (this.anchor == 8) {
            this.flags = (this.flags & -9);
            this.flags = (this.flags | 4);
            this.anchor = 4;
        } else if (this.anchor == 4) {
            this.flags = (this.flags & -5);
            this.flags = (this.flags | 8);
            this.anchor = 8;
        }
        return;
    }

    /**
     * For kind 5 only: the box is 30 wide, or 48 when a unit stands at the cursor. It is put flush
     * against the anchored side, and curX is set as well as targetX so the box is in place
     * straight away.
     */
    public void layoutSlot() {
        if (this.kind == 5) {
            this.width = 30;
            this.height = 40;
            this.unit = this.game.findUnit(this.game.cursorCol, this.game.cursorRow, ((byte)0));
            if (this.unit != null) {
                this.width = 48;
            }
            if (this.anchor == 4) {
                this.curX = 0;
                this.targetX = 0;
            } else {
                this.targetX = (MainCanvas.screenWidth - this.width);
                this.curX = this.targetX;
            }
        }
        return;
    }

    /**
     * True when the cursor has moved close to the map edge on the side where the box rests.
     * Example: screenWidth 176 gives 176/16/2 = 5, so a right-anchored box flips once cursorCol is
     * at least mapCols-5, and a left-anchored box flips once cursorCol is below 5.
     */
    public boolean needsFlip() {
        if ((this.anchor == 8) && (this.game.cursorCol >= (this.game.mapCols - (MainCanvas.screenWidth / 16 / 2)))) {
            return true;
        }
        if ((this.anchor == 4) && (this.game.cursorCol < (MainCanvas.screenWidth / 16 / 2))) {
            return true;
        }
        return false;
    }

    /**
     * Sizes a text list to its lines, with every row visible unless maxHeight is exceeded.
     */
    public void setLines(String[] newLines, int maxHeight) {
        int maxWidth = 0;
        this.lines = newLines;
        this.itemCount = newLines.length;
        this.visibleRows = this.itemCount;
        this.width = 0;
        this.height = 0;
        this.padding = 4;
        this.lineHeight = (this.font.getBaselinePosition() + this.padding);
        int index = 0;
        while (index < newLines.length) {
            int lineWidth = this.font.stringWidth(newLines[index]);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
            index++;
        }
        this.width = (maxWidth + (this.padding * 5));
        this.width = (this.width + this.indent);
        if ((this.flags & 8) == 0) {
            this.width = (this.width + (4 + this.indent));
        }
        if ((this.flags & 4) == 0) {
            this.width = (this.width + 4);
        }
        if (this.width > MainCanvas.screenWidth) {
            this.width = MainCanvas.screenWidth;
        }
        // The 8 covers the top and bottom borders. If the result exceeds maxHeight, the height is
        // pinned and computeLayout picks fewer visibleRows, so the list scrolls.
        this.height = (((this.lineHeight * newLines.length) + this.padding) + 8);
        if (this.height > maxHeight) {
            this.height = maxHeight;
            computeLayout(this, this.font.getBaselinePosition(), (this.height - 8), this.padding);
        }
        return;
    }

    /**
     * setLines with the whole screen height as the limit.
     */
    public void setLinesInHeight(String[] newLines) {
        this.setLines(newLines, MainCanvas.screenHeight);
        return;
    }

    /**
     * Starts the arrival: raises the shared counters, sets kind-specific targets, puts the start
     * point off screen on the anchor side, derives the slide steps, and adds the panel to
     * game.panels once. Each call raises the counters again, so every open needs a matching close
     * to bring them back.
     */
    public void open() {
        this.redraw = true;
        if (this.tracked) {
            this.game.disableInput = (this.game.disableInput + 1);
            this.canvas.requestRepaint();
        }
        if (this.blocking) {
            this.game.blockingPanels = (this.game.blockingPanels + 1);
        }
        // Opening the unit grid also opens its info panel and forces the gold panel to the right
        // side, disabled, until the grid closes.
        if (this.kind == 2) {
            this.infoPanel.place(((byte)4), 0, 0, null, 0);
            this.game.goldPanel.enabled = false;
            if (this.game.goldPanel.anchor != 8) {
                this.game.goldPanel.flipAnchor();
            }
            this.game.goldPanel.place(((byte)8), 0, 0, null, 0);
        }
        // These kinds rest against the bottom of the screen.
        if (((this.kind == 6) || (this.kind == 4)) || (this.kind == 5)) {
            this.targetY = (MainCanvas.screenHeight - this.height);
        }
        // The gold box, terrain box and menus move to the other side first if the cursor is
        // already near their edge.
        if ((((this.kind == 3) || (this.kind == 5)) || (this.kind == 0)) && (this.enabled && this.needsFlip())) {
            this.flipAnchor();
        }
        // The minimap and dialogs are centred; for dialogs this overrides whatever target place
        // was given.
        if ((this.kind == 7) || (this.kind == 9)) {
            this.targetX = ((MainCanvas.screenWidth - this.width) / 2);
            this.targetY = ((MainCanvas.screenHeight - this.height) / 2);
        }
        if (this.kind == 9) {
            this.game.activeDialog = this;
        }
        // Starting on the target means anchor 0 does not slide. The switch moves the start off
        // screen for the sliding anchors, and anchors 4 and 8 also force targetX onto the screen
        // edge.
        this.curY = this.targetY;
        this.curX = this.targetX;
        this.state = 0;
        switch (this.anchor) {
            case 1:
                this.curY = (-this.height);
                break;
            case 2:
                this.curY = MainCanvas.screenHeight;
                break;
            case 4:
                this.curX = (-this.width);
                this.targetX = 0;
                break;
            case 8:
                this.targetX = (MainCanvas.screenWidth - this.width);
                this.curX = MainCanvas.screenWidth;
                break;
        }
        // Each update subtracts step from a speed that starts at three steps. Example: anchor 4,
        // width 48, target 0: step 96/9 = 10 and speed 30; curX goes -28, -18, then speed hits 0
        // and update snaps it to 0.
        this.stepX = (((this.targetX - this.curX) * 2) / 9);
        this.stepY = (((this.targetY - this.curY) * 2) / 9);
        this.speedX = (this.stepX * 3);
        this.speedY = (this.stepY * 3);
        this.frame = 0;
        // The contains check stops a reopened panel, such as a parent, from being listed twice.
        if (!this.game.panels.contains(this)) {
            this.game.panels.addElement(this);
        }
        return;
    }

    /**
     * Options bit 16 centres the panel horizontally on x and bit 32 vertically on y; otherwise x
     * and y are the top-left corner. Example: x 88 and width 40 with bit 16 give targetX 68.
     */
    public void place(byte anchor, int x, int y, Panel parent, int options) {
        if ((options & 16) != 0) {
            this.targetX = (x - (this.width / 2));
        } else {
            this.targetX = x;
        }
        if ((options & 32) != 0) {
            this.targetY = (y - (this.height / 2));
        } else {
            this.targetY = y;
        }
        this.parent = parent;
        this.anchor = anchor;
        this.open();
        return;
    }

    /**
     * Undoes open's counters. The minimap, unit details and dialogs, or any panel when immediate
     * is true, are removed at once; other panels slide back out through update.
     */
    public void close(boolean immediate) throws Exception {
        if (!this.enabled) {
            return;
        }
        if (this.tracked) {
            this.game.disableInput = (this.game.disableInput - 1);
            // settledPanels was raised when the panel settled; it is lowered here even if the panel
            // never got there.
            this.game.settledPanels = (this.game.settledPanels - 1);
            this.canvas.requestRepaint();
        }
        if (this.blocking) {
            this.game.blockingPanels = (this.game.blockingPanels - 1);
        }
        if (this.kind == 9) {
            this.game.activeDialog = null;
        }
        // Closing the grid also sends its detail panel away and stops sound 15, which started when
        // the grid settled.
        if (this.kind == 2) {
            this.infoPanel.close(false);
            MainCanvas.stopSound(15);
            MainCanvas.playSound(4, 0);
        }
        if (((this.kind == 7) || (this.kind == 4)) || ((this.kind == 9) || immediate)) {
            this.state = 3;
            this.game.redrawRequested = true;
            this.game.panels.removeElement(this);
            // goldPanel was disabled in open, and is re-enabled here on the immediate path.
            if (this.kind == 2) {
                this.game.goldPanel.enabled = true;
            }
        } else {
            // The exit starts at rest on the target. update keeps subtracting the step stored by
            // open, so the panel accelerates back toward where it came from. Example: step 10
            // moves curX to -10, -30, -60.
            this.state = 1;
            this.curY = this.targetY;
            this.curX = this.targetX;
            this.speedX = 0;
            this.speedY = 0;
        }
        return;
    }

    /**
     * Runs once per tick. It reads the keys this kind uses, handles confirm and the auxiliary key,
     * toggles blink, and then advances the arrival or exit animation. Menus and the grid read
     * navigation keys only once settled.
     */
    public void update() throws Exception {
        if (this.state == 3) {
            return;
        }
        boolean confirmed = false;
        // Both codes are cleared so that the same press is not read twice.
        if ((this.focusable) && ((this.canvas.isKeyDown(1024)) || (this.canvas.isKeyDown(16)))) {
            confirmed = true;
            this.canvas.clearKey(1024);
            this.canvas.clearKey(16);
        }
        if ((this.kind != 2) && (this.kind != 0)) {
            if (this.kind == 6) {
                // Each press of key -1 pages by visibleRows, and the press after the last page
                // closes the label.
                if ((this.state == 2) && (this.canvas.isKeyDown(-1))) {
                    if ((this.scroll + this.visibleRows) >= this.lines.length) {
                        this.close(false);
                    } else {
                        this.scroll = (this.scroll + this.visibleRows);
                    }
                    this.canvas.requestRepaint();
                    this.dirty = true;
                }
            } else if (this.kind == 9) {
                // Example: timeout 500 closes the dialog on the tenth update, and timeout 0 closes
                // it on the first; the parent, if any, is then reopened.
                if (this.timeout != -1) {
                    if (this.timeout > 0) {
                        this.timeout = (this.timeout - 50);
                    }
                    if (this.timeout <= 0) {
                        this.close(true);
                        if (this.parent != null) {
                            this.parent.open();
                        }
                    }
                }
                // slide moves 2 pixels toward 0 per update. Example: lineHeight 14 takes 7 updates
                // to settle.
                if (this.slide > 0) {
                    this.slide = (this.slide - 2);
                    if (this.slide < 0) {
                        this.slide = 0;
                    }
                    this.dirty = true;
                } else if (this.slide < 0) {
                    this.slide = (this.slide + 2);
                    if (this.slide > 0) {
                        this.slide = 0;
                    }
                    this.dirty = true;
                }
                // A new scroll is accepted only after the previous slide has finished. scroll
                // moves one row and slide starts one lineHeight away, so that paint can glide the
                // text into place.
                if (this.slide == 0) {
                    if ((this.canvas.isKeyDown(1)) && (this.scroll > 0)) {
                        this.slide = (-this.lineHeight);
                        this.scroll = (this.scroll - 1);
                        this.dirty = true;
                    }
                    if ((this.canvas.isKeyDown(2)) && ((this.scroll + this.visibleRows) < this.lines.length)) {
                        this.slide = this.lineHeight;
                        this.scroll = (this.scroll + 1);
                        this.dirty = true;
                    }
                }
            } else if ((this.kind == 1) || (this.kind == 4)) {
                // Key 64 scrolls the description up one row and key 256 scrolls it down one row,
                // within the line count; both keys are consumed.
                if (this.canvas.isKeyDown(64)) {
                    if (this.scroll > 0) {
                        this.scroll = (this.scroll - 1);
                        this.dirty = true;
                    }
                    this.canvas.clearKey(64);
                }
                if (this.canvas.isKeyDown(256)) {
                    if ((this.scroll + this.visibleRows) < this.lines.length) {
                        this.scroll = (this.scroll + 1);
                        this.dirty = true;
                    }
                    this.canvas.clearKey(256);
                }
            } else if ((this.kind == 3) || (this.kind == 5)) {
                // The gold and terrain boxes leave when the cursor nears their side. This is
                // skipped while already leaving, so close is not called twice.
                if ((this.state != 1) && (this.needsFlip())) {
                    this.close(false);
                }
                this.dirty = true;
            }
        } else if (this.state == 2) {
            // Moves one row forward (columns cells in the grid), wrapping to the top. Example for
            // a menu: itemCount 5, visibleRows 3, selected 4 becomes 5, wraps to 0 and resets
            // scroll to 0.
            if ((this.canvas.isKeyDown(2)) || (this.canvas.isKeyRepeated(2))) {
                this.selected = (this.selected + this.columns);
                if (this.selected >= this.itemCount) {
                    this.selected = (this.selected - this.itemCount);
                    if (this.scroll != 0) {
                        this.scroll = 0;
                        this.redraw = true;
                    }
                }
                if ((this.selected - this.scroll) >= this.visibleRows) {
                    this.scroll = (this.scroll + 1);
                    this.redraw = true;
                }
                this.dirty = true;
            } else {
                // Moves back one row; wrapping from the top selects the end and scrolls so the
                // last visibleRows items show. Example: itemCount 5, visibleRows 3 gives selected
                // 4 and scroll 2.
                if ((this.canvas.isKeyDown(1)) || (this.canvas.isKeyRepeated(1))) {
                    this.selected = (this.selected - this.columns);
                    if (this.selected < 0) {
                        this.selected = (this.itemCount + this.selected);
                        if (this.scroll != (this.itemCount - this.visibleRows)) {
                            this.scroll = (this.itemCount - this.visibleRows);
                            this.redraw = true;
                        }
                    }
                    if (this.selected < this.scroll) {
                        this.scroll = (this.scroll - 1);
                        this.redraw = true;
                    }
                    this.dirty = true;
                } else {
                    // Keys 4 and 8 step one cell sideways with wrap-around, and only in the grid.
                    if ((this.canvas.isKeyDown(4)) || (this.canvas.isKeyRepeated(4))) {
                        if (this.kind == 2) {
                            this.selected = (this.selected - 1);
                            if (this.selected < 0) {
                                this.selected = (this.itemCount - 1);
                            }
                            this.dirty = true;
                        }
                    } else {
                        if ((this.canvas.isKeyDown(8)) && (this.kind == 2)) {
                            this.selected = (this.selected + 1);
                            if (this.selected >= this.itemCount) {
                                this.selected = 0;
                            }
                            this.dirty = true;
                        }
                    }
                }
            }
            if (confirmed) {
                confirmed = false;
                // In the grid only entries accepted by canBuy can be picked; a refused
                // confirm falls through and leaves the panel open.
                if ((this.kind != 2) || (this.game.canBuy(this.ids[this.selected]))) {
                    if (this.kind == 2) {
                        this.game.handleMenuItem(this.ids[this.selected], "", this);
                    } else {
                        // Menus report the row index together with its text.
                        this.game.handleMenuItem(this.selected, this.lines[this.selected], this);
                    }
                    return;
                }
            }
            // Any change in the grid refreshes the detail panel's type and description, and resets
            // its scroll.
            if ((this.kind == 2) && (this.dirty)) {
                this.infoPanel.dirty = true;
                this.infoPanel.selected = this.ids[this.selected];
                this.infoPanel.lines = MainCanvas.wrapText(MainCanvas.getString(75 + this.ids[this.selected]), this.infoPanel.innerWidth, this.font);
                this.infoPanel.scroll = 0;
            }
        }
        // toggle the blink offset every 150 ms
        if ((this.animated) && ((this.game.time - this.lastBlinkTime) >= 150L)) {
            if (this.blink == 0) {
                this.blink = 2;
            } else {
                this.blink = 0;
            }
            this.lastBlinkTime = this.game.time;
            this.dirty = true;
        }
        // A settled panel closes at once on confirm (menus and the grid have cleared it by this
        // point) or, when it shows the auxiliary hint, on key 2048; confirmMove then runs. The
        // parent is reopened only for the auxiliary key.
        if ((this.state == 2) && ((confirmed) || ((this.hasAux) && (this.canvas.isKeyDown(2048))))) {
            this.canvas.clearKey(2048);
            this.close(true);
            this.game.confirmMove();
            if ((!confirmed) && (this.parent != null)) {
                this.parent.open();
            }
            return;
        }
        switch (this.state) {
            case 0:
                // The grow animation takes three updates, which paint shows as an outline frame/3
                // of full size.
                if (this.anchor == 0) {
                    this.frame = (this.frame + 1);
                    if (this.frame >= 3) {
                        this.state = 2;
                        if (this.tracked) {
                            this.game.settledPanels = (this.game.settledPanels + 1);
                            this.canvas.requestRepaint();
                        }
                    }
                } else {
                    // The panel settles when speed reaches 0 or it passes the target along its
                    // anchor's axis, and is then snapped exactly onto the target.
                    this.speedX = (this.speedX - this.stepX);
                    this.speedY = (this.speedY - this.stepY);
                    this.curX = (this.curX + this.speedX);
                    this.curY = (this.curY + this.speedY);
                    if (((((this.anchor == 4) && ((this.speedX == 0) || (this.curX > this.targetX))) || ((this.anchor == 8) && ((this.speedX == 0) || (this.curX <= this.targetX)))) || ((this.anchor == 1) && ((this.speedY == 0) || (this.curY > this.targetY)))) || ((this.anchor == 2) && ((this.speedY == 0) || (this.curY < this.targetY)))) {
                        this.curX = this.targetX;
                        this.curY = this.targetY;
                        this.state = 2;
                        if (this.tracked) {
                            this.game.settledPanels = (this.game.settledPanels + 1);
                            this.canvas.requestRepaint();
                        }
                        if (this.kind == 2) {
                            MainCanvas.playSound(15, 0);
                        }
                    }
                }
                // Each arrival step marks this panel and the whole game for repainting.
                this.dirty = true;
                this.game.redrawRequested = true;
                break;
            case 1:
                // The exit continues until the panel is entirely off screen; then it is hidden and
                // removed from game.panels.
                this.speedX = (this.speedX - this.stepX);
                this.speedY = (this.speedY - this.stepY);
                this.curX = (this.curX + this.speedX);
                this.curY = (this.curY + this.speedY);
                if ((this.curX > (-this.width)) && (this.curX < MainCanvas.screenWidth) && (this.curY > (-this.height)) && (this.curY < MainCanvas.screenHeight)) {
                    this.dirty = true;
                    break;
                }
                this.state = 3;
                this.game.redrawRequested = true;
                this.game.panels.removeElement(this);
                return;
        }
        return;
    }

    /**
     * Draws nothing unless dirty, or unless the game has requested a full redraw. The border comes
     * first, then the content in coordinates translated past the borders. Content is drawn only
     * once the panel is settled, except for the gold and terrain boxes, which draw while moving.
     */
    public void paint(Graphics g) {
        if (this.state == 3) {
            return;
        }
        if (this.game.redrawRequested) {
            this.dirty = true;
            this.redraw = true;
        }
        if (!this.dirty) {
            return;
        } else {
            this.dirty = false;
            // A menu without redraw repaints only the pointer column, which is indent plus three
            // paddings wide, so its text rows are left as drawn.
            if ((this.kind == 0) && (!this.redraw)) {
                g.setClip(this.curX, this.curY, (this.indent + (this.padding * 3)), this.height);
            } else {
                g.setClip(this.curX, this.curY, this.width, this.height);
            }
            // While growing or leaving with anchor 0, only a centred outline is drawn. Example:
            // width 90 at frame 1 gives a rectangle 30 wide, offset (90-30)/2 = 30 from targetX.
            if ((this.anchor == 0) && ((this.state == 0) || (this.state == 1))) {
                g.setColor(0xffffff);
                g.drawRect((this.targetX + ((this.width - ((this.width * this.frame) / 3)) / 2)), (this.targetY + ((this.height - ((this.height * this.frame) / 3)) / 2)), ((this.width * this.frame) / 3), ((this.height * this.frame) / 3));
                return;
            }
            this.drawFrame(g, this.curX, this.curY, this.width, this.height, this.flags);
            int areaWidth = this.width;
            int areaHeight = this.height;
            int areaY = this.curY;
            int areaX = this.curX;
            // Same insets as drawFrame: 4 pixels for each side whose border is present.
            if ((this.flags & 1) == 0) {
                areaHeight = (areaHeight - 4);
                areaY = (areaY + 4);
            }
            if ((this.flags & 2) == 0) {
                areaHeight = (areaHeight - 4);
            }
            if ((this.flags & 4) == 0) {
                areaX = (areaX + 4);
                areaWidth = (areaWidth - 4);
            }
            if ((this.flags & 8) == 0) {
                areaWidth = (areaWidth - 4);
            }
            // The clip is widened to the full screen before translating, so the content is clipped
            // only where a branch sets its own clip.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.translate(areaX, areaY);
            g.setFont(this.font);
            if (((this.state == 2) || (this.kind == 3)) || (this.kind == 5)) {
                switch (this.kind) {
                    case 0: {
                        g.setColor(0xff000000);
                        if (this.redraw) {
                            this.redraw = false;
                            // Rows start right of the pointer column; anchor 20 is TOP|LEFT.
                            int textX = (this.indent + (this.padding * 3));
                            int textY = (this.padding - 2);
                            int row = this.scroll;
                            while (row < (this.scroll + this.visibleRows)) {
                                g.drawString(this.lines[row], textX, textY, 20);
                                textY = (textY + this.lineHeight);
                                row++;
                            }
                        }
                        // The pointer sits on the selected row's offset from scroll. Example:
                        // selected 4, scroll 2, lineHeight 14, padding 4 gives y 32.
                        this.game.pointerImage.draw(g, (this.blink + this.padding), ((((this.selected - this.scroll) * this.lineHeight) + this.padding)));
                        if (this.scroll != 0) {
                            // Up and down arrows appear only when rows are hidden above or below.
                            int arrowX = ((areaWidth - this.game.arrowSprite.getWidth()) / 2);
                            this.game.arrowSprite.drawFrame(g, 0, arrowX, (1 - this.game.arrowSprite.getHeight()));
                        }
                        if ((this.scroll + this.visibleRows) < this.lines.length) {
                            int arrowX = ((areaWidth - this.game.arrowSprite.getWidth()) / 2);
                            this.game.arrowSprite.drawFrame(g, 1, arrowX, (areaHeight - 1));
                        }
                        break;
                    }
                    case 1:
                    case 4: {
                        int textX = 2;
                        int textY = 2;
                        // Sprite at the top-left, then the name: the unit's own name for kind 4
                        // when it has one, otherwise string 64 plus the type.
                        this.game.getUnitSprite(this.side, ((byte)this.selected)).draw(g, textX, textY);
                        textX = (textX + 18);
                        g.setColor(0);
                        if ((this.kind == 4) && (this.unit.name != null)) {
                            g.drawString(this.unit.name, textX, (textY - 2), 20);
                        } else {
                            g.drawString(MainCanvas.getString(64 + this.selected), textX, (textY - 2), 20);
                        }
                        g.setColor(0);
                        StringBuffer moveText = new StringBuffer();
                        // Kind 1 shows the gold cost of the type under its name. Kind 4 instead
                        // draws dividers, a status column with icons for statusFlags bits 1 and 2,
                        // the health value, and one level icon per unit level.
                        if (this.kind == 1) {
                            int costY = (textY + (this.font.getBaselinePosition() + 2));
                            this.game.goldImage.draw(g, textX, costY);
                            int costX = (textX + (this.game.goldImage.width + 2));
                            MainCanvas.drawText(g, String.valueOf(Unit.cost[this.selected]), costX, costY, 0);
                        } else {
                            g.setColor(0x9e8e75);
                            textY = (textY + 18);
                            g.drawLine(0, textX, (areaWidth - 1), textY);
                            int statusX = (areaWidth / 2);
                            g.drawLine(statusX, textY, statusX, this.headerY);
                            g.setColor(0);
                            statusX = (statusX + 3);
                            textY = (textY + 3);
                            MainCanvas.drawText(g, "STATUS", (statusX + 6), textY, 0);
                            int statusY = (textY + (MainCanvas.fontHeight(((byte)0)) + 2));
                            if ((this.unit.statusFlags & 1) != 0) {
                                this.game.statusSprite.drawFrame(g, 0, statusX, statusY);
                                g.drawString(MainCanvas.getString(47), ((statusX + this.game.statusSprite.getWidth()) + 2), (statusY - 2), 0);
                                statusY += (this.game.statusSprite.getHeight() + 2);
                            }
                            if ((this.unit.statusFlags & 2) != 0) {
                                this.game.statusSprite.drawFrame(g, 1, statusX, statusY);
                                g.drawString(MainCanvas.getString(48), ((statusX + this.game.statusSprite.getWidth()) + 2), (statusY - 2), 0);
                            }
                            MainCanvas.drawText(g, String.valueOf(this.unit.health), (this.width - 35), 2, 1);
                            g.setFont(this.font);
                            int level = 0;
                            while (level < this.unit.level) {
                                this.game.statusSprite.drawFrame(g, 2, textX, this.font.getBaselinePosition());
                                textX = (textX + this.game.statusSprite.getWidth());
                                level++;
                            }
                        }
                        g.setColor(0xff0000);
                        MainCanvas.drawText(g, "MOV", 2, 45, 0);
                        moveText.append(Unit.moveRange[this.selected]);
                        int valueX;
                        // Kind 4 prints each stat as base plus bonus. A positive bonus gets a plus
                        // sign, a negative one carries its own minus, and zero is omitted.
                        // Example: base 3 with bonus 2 shows 3+2, and with bonus -1 shows 3-1.
                        if (this.kind == 4) {
                            if (this.unit.moveBonus > 0) {
                                moveText.append("+");
                            }
                            if (this.unit.moveBonus != 0) {
                                moveText.append(this.unit.moveBonus);
                            }
                            // Kind 4 keeps the values in the left half, beside the status column;
                            // kind 1 aligns them at the right edge.
                            valueX = ((areaWidth / 2) - 2);
                        } else {
                            valueX = ((areaWidth - 2) - 2);
                        }
                        MainCanvas.drawTextAligned(g, moveText.toString(), valueX, 45, ((byte)0), Graphics.RIGHT);
                        MainCanvas.drawText(g, "ATK", 2, 25, 0);
                        StringBuffer attackText = new StringBuffer();
                        attackText.append(Unit.attack[this.selected]);
                        if (this.kind == 4) {
                            if (this.unit.attackBonus > 0) {
                                attackText.append("+");
                            }
                            if (this.unit.attackBonus != 0) {
                                attackText.append(this.unit.attackBonus);
                            }
                        }
                        MainCanvas.drawTextAligned(g, attackText.toString(), valueX, 25, ((byte)0), Graphics.RIGHT);
                        MainCanvas.drawText(g, "DEF", 2, 35, 0);
                        StringBuffer defenseText = new StringBuffer();
                        defenseText.append(Unit.defense[this.selected]);
                        if (this.kind == 4) {
                            if (this.unit.defenseBonus > 0) {
                                defenseText.append("+");
                            }
                            if (this.unit.defenseBonus != 0) {
                                defenseText.append(this.unit.defenseBonus);
                            }
                        }
                        MainCanvas.drawTextAligned(g, defenseText.toString(), valueX, 35, ((byte)0), Graphics.RIGHT);
                        int lineTop = this.headerY;
                        int centerX = (areaWidth / 2);
                        g.setColor(0xff9e8e75);
                        g.drawLine(0, lineTop, (areaWidth - 1), lineTop);
                        g.drawLine(0, (lineTop + this.descriptionHeight), (areaWidth - 1), (lineTop + this.descriptionHeight));
                        g.setColor(0);
                        // Description rows are centred (anchor 17 is TOP|HCENTER) between the two
                        // divider lines, stepping by baseline plus padding.
                        int lineY = (lineTop + (this.padding - 2));
                        int row = this.scroll;
                        while ((row < (this.scroll + this.visibleRows)) && (row < this.lines.length)) {
                            g.drawString(this.lines[row], centerX, lineY, 17);
                            lineY = (lineY + (this.font.getBaselinePosition() + this.padding));
                            row++;
                        }
                        // The scroll arrows bob with blink and are labelled with the strings 1 and
                        // 7.
                        if (this.scroll != 0) {
                            int arrowX = ((areaWidth - this.game.arrowSprite.getWidth()) / 2);
                            int arrowY = (this.headerY - (this.game.arrowSprite.getHeight() / 2));
                            this.game.arrowSprite.drawFrame(g, 0, arrowX, (arrowY - this.blink));
                            MainCanvas.drawText(g, "1", (arrowX + this.game.arrowSprite.getWidth()), arrowY, 0);
                        }
                        if ((this.scroll + this.visibleRows) < this.lines.length) {
                            int arrowX = ((areaWidth - this.game.arrowSprite.getWidth()) / 2);
                            int arrowY = ((this.headerY + this.descriptionHeight) - (this.game.arrowSprite.getHeight() / 2));
                            this.game.arrowSprite.drawFrame(g, 1, arrowX, (arrowY + this.blink));
                            MainCanvas.drawText(g, "7", (arrowX + this.game.arrowSprite.getWidth()), arrowY, 0);
                        }
                        break;
                    }
                    case 2: {
                        // Fills rows of columns cells from ids in order, and breaks out of both
                        // loops after the last id, so a partial last row is allowed.
                        int index = 0;
                        int cellX = this.padding;
                        int cellY = this.rowGap;
                        int row = 0;
                        while (row < this.rows) {
                            int column = 0;
                            while (column < this.columns) {
                                Sprite unitSprite = this.game.unitFrames[this.game.activeSide][this.ids[index]];
                                unitSprite.draw(g, cellX, cellY);
                                // Types that cost more than the active side's gold are covered by
                                // a shade.
                                if (this.game.gold[this.game.activeSide] < Unit.cost[this.ids[index]]) {
                                    this.canvas.drawShade(g, cellX, cellY, unitSprite.getWidth(), unitSprite.getHeight(), 0xb0cebea5);
                                }
                                if (index == this.selected) {
                                    // The pointer sits just left of the selected cell, in the
                                    // padding gap.
                                    this.game.pointerImage.draw(g, ((cellX - this.game.pointerImage.width) + this.blink), cellY);
                                }
                                index++;
                                if (index >= this.ids.length) {
                                    break;
                                }
                                cellX = ((cellX + this.padding) + 16);
                                column++;
                            }
                            if (index >= this.ids.length) {
                                break;
                            }
                            cellX = this.padding;
                            cellY = ((cellY + this.rowGap) + 16);
                            row++;
                        }
                        break;
                    }
                    case 3: {
                        // Gold icon with the amount on the right; below the divider, the box is
                        // filled with the active side's team colour and its portrait.
                        this.game.goldImage.draw(g, 2, 2);
                        // On a computer side's turn a hint frame replaces the funds figure.
                        if (this.game.sideControl[this.game.activeSide] == 0) {
                            this.game.buttonBar.drawFrame(g, 2, ((areaWidth - 2) - this.game.buttonBar.getWidth()), 2);
                        } else {
                            MainCanvas.drawTextAligned(g, String.valueOf(this.game.gold[this.game.turnIndex]), (areaWidth - 2), 2, ((byte)0), Graphics.RIGHT);
                        }
                        g.setColor(0xff9e8e75);
                        int lineY = 11;
                        g.drawLine(0, lineY, (areaWidth - 1), lineY);
                        int fillHeight = ((this.height - lineY) - 4);
                        g.setClip(0, lineY, areaWidth, fillHeight);
                        g.setColor(GameScreen.teamColors[this.game.activeSide]);
                        g.fillRect(0, (lineY + 1), areaWidth, fillHeight);
                        int iconX = 0;
                        // Side 1's portrait is drawn on the right, other sides' on the left.
                        if (this.game.activeSide == 1) {
                            iconX = (areaWidth - this.game.portraitSprite.getWidth());
                        }
                        this.game.portraitSprite.drawFrame(g, this.game.activeSide, iconX, (lineY - 10));
                        break;
                    }
                    case 5: {
                        // Map values at or above tileCount are drawn as they are; lower values are
                        // drawn with the terrain type's standard tile.
                        byte terrain = this.game.tileTypeAt(this.game.cursorCol, this.game.cursorRow);
                        byte tile;
                        if (this.game.mapTiles[this.game.cursorCol][this.game.cursorRow] >= this.game.tileCount) {
                            tile = this.game.mapTiles[this.game.cursorCol][this.game.cursorRow];
                        } else {
                            tile = GameScreen.terrainTiles[terrain];
                        }
                        int tileX = 6;
                        this.game.tileImages[tile].draw(g, tileX, 2);
                        g.setColor(0);
                        // A 15 by 15 outline frames the tile drawn at the same corner.
                        g.drawRect(tileX, 2, 15, 15);
                        int textY = 20;
                        MainCanvas.drawText(g, "DEF", 3, textY, 0);
                        textY = (textY + 9);
                        // Under the DEF label, the figure printed is terrainCost for the cursor's
                        // terrain type.
                        MainCanvas.drawText(g, String.valueOf(GameScreen.terrainCost[terrain]), 10, textY, 0);
                        if (this.unit != null) {
                            // With a unit at the cursor, its sprite is drawn with level icons
                            // overlapping by 4 pixels, and status icons for flags 1 and 2 below
                            // them.
                            this.game.getUnitSprite(this.unit.side, this.unit.type).draw(g, 27, 2);
                            int levelY = 18;
                            int levelX = 25;
                            int level = 0;
                            while (level < this.unit.level) {
                                this.game.statusSprite.drawFrame(g, 2, levelX, levelY);
                                levelX = (levelX + (this.game.statusSprite.getWidth() - 4));
                                level++;
                            }
                            int statusY = (levelY + (this.game.statusSprite.getHeight() - 2));
                            int statusX = 25;
                            if ((this.unit.statusFlags & 1) != 0) {
                                this.game.statusSprite.drawFrame(g, 0, statusX, statusY);
                                statusX = (statusX + this.game.statusSprite.getWidth());
                            }
                            if ((this.unit.statusFlags & 2) != 0) {
                                this.game.statusSprite.drawFrame(g, 1, statusX, statusY);
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Without a left-flag portrait the text is indented 8; with flags 4 it
                        // starts after the portrait.
                        g.setFont(this.font);
                        int textY = (this.padding - 2);
                        int textX = 4;
                        if (this.flags == 4) {
                            textX = (textX + this.game.portraitSprite.getWidth());
                        } else {
                            textX = (textX + 4);
                        }
                        g.setColor(0);
                        int row = this.scroll;
                        while ((row < (this.scroll + this.visibleRows)) && (row < this.lines.length)) {
                            g.drawString(this.lines[row], textX, textY, 20);
                            textY = (textY + this.lineHeight);
                            row++;
                        }
                        // The portrait is drawn at the left for flags 4 and at the right for flags
                        // 8; other flag values show none.
                        if (this.icon != -1) {
                            if (this.flags == 4) {
                                this.game.portraitSprite.drawFrame(g, this.icon, 0, -4);
                            } else if (this.flags == 8) {
                                this.game.portraitSprite.drawFrame(g, this.icon, ((this.width - 4) - this.game.portraitSprite.getWidth()), -4);
                            }
                        }
                        // The page arrow sits at the right end of the text width, near the bottom,
                        // and bobs with blink.
                        this.game.arrowSprite.drawFrame(g, 1, ((textX + this.textWidth) - this.game.arrowSprite.getWidth()), (((this.height - 4) - this.game.arrowSprite.getHeight()) + this.blink));
                        break;
                    }
                    case 7: {
                        // One tile frame per map cell, laid out at the frame size that the
                        // constructor used for width and height.
                        short tileWidth = this.game.tileFrames[0].width;
                        short tileHeight = this.game.tileFrames[0].height;
                        int tileY = 0;
                        int row = 0;
                        while (row < this.game.mapRows) {
                            int tileX = 0;
                            int column = 0;
                            while (column < this.game.mapCols) {
                                int tile = this.game.tileTypeAt(column, row);
                                int overlay = this.game.buildingOwner(column, row);
                                // overlaid tiles follow the plain terrain frames, two per overlay
                                if (overlay >= 0) {
                                    // Example: overlay 0 on tile 3 gives frame 2*1+3 = 5, and
                                    // overlay 1 on the same tile gives 7.
                                    tile = 2 * (overlay + 1) + 7 + tile - 7;
                                }
                                this.game.tileFrames[tile].draw(g, tileX, tileY);
                                tileX = (tileX + tileWidth);
                                column++;
                            }
                            tileY = (tileY + tileHeight);
                            row++;
                        }
                        // Unit markers are team-coloured squares, drawn only while blink is 0, so
                        // they flash.
                        if (this.blink == 0) {
                            int count = this.game.units.size();
                            int index = 0;
                            while (index < count) {
                                Unit mapUnit = ((Unit) this.game.units.elementAt(index));
                                g.setColor(GameScreen.teamColors[mapUnit.side]);
                                g.fillRect((mapUnit.tileX * tileWidth), (mapUnit.tileY * tileHeight), (tileWidth - 1), (tileHeight - 1));
                                index++;
                            }
                        }
                        break;
                    }
                    case 9: {
                        // Title rows are centred, with a divider under them; message rows are
                        // clipped to the area between the divider and the bottom.
                        g.setClip(0, 0, areaWidth, (this.height - 8));
                        int dividerY = 0;
                        int textY = this.padding;
                        if (this.titleLines != null) {
                            g.setColor(0);
                            int index = 0;
                            while (index < this.titleLines.length) {
                                g.drawString(this.titleLines[index], (areaWidth / 2), (textY - 2), 17);
                                textY = (textY + this.lineHeight);
                                index++;
                            }
                            g.setColor(0x9e8e75);
                            g.drawLine(0, textY, (areaWidth - 1), textY);
                            dividerY = textY;
                            textY = (textY + this.padding);
                        }
                        g.setColor(0);
                        // After a forward scroll (slide > 0) the row above is drawn too, one
                        // lineHeight higher, so the picture first matches the old position and
                        // then rises as slide shrinks. After a backward scroll one extra row is
                        // drawn at the bottom instead.
                        int first = this.scroll;
                        int last = (this.scroll + this.visibleRows);
                        if (this.slide > 0) {
                            first--;
                            textY = (textY - this.lineHeight);
                        } else if (this.slide < 0) {
                            last++;
                        }
                        int lineY = (textY + (this.slide - 2));
                        g.setClip(0, dividerY, areaWidth, (areaHeight - dividerY));
                        int row = first;
                        while (row < last) {
                            g.drawString(this.lines[row], (areaWidth / 2), lineY, 17);
                            lineY = (lineY + this.lineHeight);
                            row++;
                        }
                        // In translated coordinates this clip covers the whole panel, so the
                        // arrows can overlap the divider and the frame.
                        g.setClip(-4, -4, this.width, this.height);
                        if (this.scroll > 0) {
                            int arrowX = ((areaWidth - this.game.arrowSprite.getWidth()) / 2);
                            this.game.arrowSprite.drawFrame(g, 0, arrowX, ((dividerY + this.blink) - this.game.arrowSprite.getHeight()));
                        }
                        if ((this.scroll + this.visibleRows) < this.lines.length) {
                            int arrowX = ((areaWidth - this.game.arrowSprite.getWidth()) / 2);
                            int arrowY = (this.height - 8);
                            this.game.arrowSprite.drawFrame(g, 1, arrowX, (arrowY - this.blink));
                        }
                        break;
                    }
                }
            }
            g.translate((-areaX), (-areaY));
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Settled panels show the hint frames from buttonBar in the bottom corners: frame 0 at
            // the left if focusable, frame 1 at the right if the auxiliary key applies.
            if (this.state == 2) {
                if (this.focusable) {
                    this.game.buttonBar.drawFrame(g, 0, 0, (MainCanvas.screenHeight - this.game.buttonBar.getHeight()));
                }
                if (this.hasAux) {
                    this.game.buttonBar.drawFrame(g, 1, (MainCanvas.screenWidth - this.game.buttonBar.getWidth()), (MainCanvas.screenHeight - this.game.buttonBar.getHeight()));
                }
            }
            return;
        }
    }

    /**
     * Fills the inside, inset 4 on each bordered side, then tiles the border from menuSprite:
     * frames 4 and 5 for top and bottom, 6 and 7 for left and right, and 0 to 3 for the corners. A
     * set bit in flags drops that side's border.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h, int flags) {
        Sprite border = this.game.menuSprite;
        g.setColor(0xcebea5);
        int fillWidth = w;
        int fillHeight = h;
        int fillX = x;
        int fillY = y;
        int edgeWidth = w;
        if ((flags & 4) == 0) {
            edgeWidth = (edgeWidth - border.getWidth());
            fillWidth -= 4;
            fillX += 4;
        }
        if ((flags & 8) == 0) {
            edgeWidth = (edgeWidth - border.getWidth());
            fillWidth -= 4;
        }
        int edgeHeight = h;
        if ((flags & 1) == 0) {
            edgeHeight = (edgeHeight - border.getHeight());
            fillHeight -= 4;
            fillY += 4;
        }
        if ((flags & 2) == 0) {
            edgeHeight = (edgeHeight - border.getHeight());
            fillHeight -= 4;
        }
        g.fillRect(fillX, fillY, fillWidth, fillHeight);
        // Tile counts round up, so a partial last tile still covers the edge. Example: edgeWidth
        // 40 with 16-pixel tiles needs 3 tiles.
        int tilesAcross = (edgeWidth / border.getWidth());
        int tilesDown = (edgeHeight / border.getHeight());
        if ((edgeWidth % border.getWidth()) > 0) {
            tilesAcross++;
        }
        if ((edgeHeight % border.getHeight()) > 0) {
            tilesDown++;
        }
        // top and bottom edges
        int tileX = (x + border.getWidth());
        int bottomY = ((y + h) - border.getHeight());
        int index = 0;
        while (index < tilesAcross) {
            if ((flags & 1) == 0) {
                border.drawFrame(g, 4, tileX, y);
            }
            if ((flags & 2) == 0) {
                border.drawFrame(g, 5, tileX, bottomY);
            }
            tileX = (tileX + border.getWidth());
            index++;
        }
        // left and right edges
        int rightX = ((x + w) - border.getWidth());
        int tileY = (y + border.getHeight());
        index = 0;
        while (index < tilesDown) {
            if ((flags & 4) == 0) {
                border.drawFrame(g, 6, x, tileY);
            }
            if ((flags & 8) == 0) {
                border.drawFrame(g, 7, rightX, tileY);
            }
            tileY = (tileY + border.getHeight());
            index++;
        }
        // Corners are drawn after the edges so that they cover the overlap. With the top border
        // dropped, the corner cells get side-edge frames 6 and 7 instead, so the side borders run
        // to the top; the corner cells are placed assuming 16-pixel tiles.
        if ((flags & 1) == 0) {
            if ((flags & 4) == 0) {
                border.drawFrame(g, 0, x, y);
            } else {
                border.drawFrame(g, 4, x, y);
            }
            if ((flags & 8) == 0) {
                border.drawFrame(g, 1, ((x + w) - 16), y);
            } else {
                border.drawFrame(g, 4, ((x + w) - 16), y);
            }
        } else {
            if ((flags & 4) == 0) {
                border.drawFrame(g, 6, x, y);
            }
            if ((flags & 8) == 0) {
                border.drawFrame(g, 7, ((x + w) - 16), y);
            }
        }
        // The bottom corners follow the same rule as the top ones, with frame 5 where a side
        // border is missing and frames 6 and 7 where the bottom border is.
        int cornerY = ((y + h) - 16);
        if ((flags & 2) == 0) {
            if ((flags & 4) == 0) {
                border.drawFrame(g, 2, x, cornerY);
            } else {
                border.drawFrame(g, 5, x, cornerY);
            }
            if ((flags & 8) == 0) {
                border.drawFrame(g, 3, ((x + w) - 16), cornerY);
            } else {
                border.drawFrame(g, 5, ((x + w) - 16), cornerY);
            }
        } else {
            if ((flags & 4) == 0) {
                border.drawFrame(g, 6, x, cornerY);
            }
            if ((flags & 8) == 0) {
                border.drawFrame(g, 7, ((x + w) - 16), cornerY);
            }
        }
        return;
    }
}
