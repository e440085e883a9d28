/*
 * Builds a message panel with a title, a caption picked by state, a bottom action label bound to
 * keys, and a body text that is wrapped a little at a time. The constructor lays out the fixed
 * widgets and prepares the wrapper. tick creates the list box and footer arrow on the first
 * visible tick. Each later tick then appends one wrapped line and marks the whole panel dirty,
 * until the text runs out. State 8 fills two arguments into the body text and gets a different
 * action command.
 */
package unnamed;

public final class DialogPanel extends Component {
    // widgets
    private ListBox body;

    // data
    private TextWrapper wrappedText;
    private TextWidget label;
    private ColorBox footer;
    /**
     * Height returned by drawTitle; the caption and the body are placed directly below it.
     */
    private int titleHeight;

    public DialogPanel(
            GameScreen root, final int x, final int y, final int w, final int h, final int state,
                    StringTable[] texts, String first, String second) {
        super(root, x, y, w, h);

        final TextStyle captionFont = (TextStyle) GameSave.resourceTable.get(GameSave.HEADING_FONT);
        final TextStyle titleStyle = (TextStyle) GameSave.resourceTable.get(GameSave.TITLE_FONT);
        final TextStyle textFont = (TextStyle) GameSave.resourceTable.get(GameSave.TEXT_FONT);
        final TextStyle labelFont = (TextStyle) GameSave.resourceTable.get(GameSave.LABEL_FONT);
        final StringTable[] resources =
                (StringTable[]) GameSave.resourceTable.get(GameSave.MENU_TEXTS);
        final GameSave gameSave = (GameSave) GameSave.resourceTable.get(GameSave.GAME);
        // Bottom strip height is one text line plus 3 pixels; the frame stops above it and the
        // footer fills it.
        int actionRow = textFont.getHeight() + 3;

        gameSave.addFrame(this, 0, 0, w, h - actionRow);
        titleHeight = ScreenBuilder.drawTitle(this, titleStyle, w, resources[0].toString());
        int barHeight = textFont.getHeight() + 5;

        // The caption bar sits right under the title and is one text line plus 5 pixels tall.
        final TextWidget caption = new TextWidget(this, 0, titleHeight, w, barHeight, 1, 2);
        this.label = caption;
        // Captions start at state 4, so state 4 uses texts[0]; the body string is texts[state + 1].
        caption.setText(texts[state - 4].toString());
        caption.setFont(captionFont);
        add(caption);

        footer = new ColorBox(this, 0, h - actionRow, w, actionRow, 1, 32);
        footer.setColor(0);
        add(footer);
        StringTable slot = texts[state + 1];

        // State 8 fills two slots of the body string with the first and second values before it is
        // wrapped.
        if (8 == state) {
            slot.setArgument(0, first);
            slot.setArgument(1, second);
        }

        wrappedText = new TextWrapper(slot.toString());
        final int actionLabelWidth = labelFont.getTextWidth(resources[1].toString(), 0);

        barHeight = labelFont.getHeight() + 3;

        // Right-aligned with a 6-pixel margin; e.g. a 40-pixel label in a 176-wide panel starts at
        // x 130.
        final TextLabel action = new TextLabel(this, w - (actionLabelWidth + 6), h - barHeight,
                actionLabelWidth, barHeight, 4, 2);
        action.setFont(labelFont);
        action.setText(resources[1].toString());
        // State 8 reports command 1020 and every other state reports 1021; keys -7 and -8 trigger
        // the same label.
        action.key = (8 == state) ? 1020 : 1021;
        action.addKey(-7);
        action.addKey(-8);
        add(action);
    }

    public final Rect tick() throws Exception {
        Rect dirty = super.tick();

        if (visible) {
            // The first visible tick only builds the body; text lines are added from the next tick
            // on.
            if (null == body) {
                // The arrow lies inside the footer, inset one pixel top and bottom, and is also
                // added to the list box.
                final ArrowIndicator indicator = new ArrowIndicator(this, originX, footer.y + 1,
                        width, footer.height - 2, 1, 2);
                indicator.color = 0xFF9F00;
                add(indicator);

                // The body fills what is left below the caption and above the footer, less 3
                // pixels; e.g. height 200, caption 20, title 30 and footer 18 give 129.
                int h = height - (label.height + titleHeight + footer.height + 3);
                final ListBox box = new ListBox(this, 6, label.height + titleHeight, width - 12,
                        h, 4, 16);
                body = box;
                box.spacing = 6;
                box.add(indicator);
                add(box);

                // sync
                box.setVisible(visible);
                indicator.setVisible(visible);
            } else {
                if (null != wrappedText) {
                    final TextStyle font = (TextStyle) GameSave.resourceTable.get(
                            GameSave.TEXT_FONT);
                    // One wrapped line per tick, measured against the body width; null means the
                    // text is used up, and wrapping then stops for good.
                    final String chunk = wrappedText.nextLine(font, 0, body.width);

                    if (null != chunk) {
                        final TextLine segment = new TextLine(font, 0, 3);
                        segment.text = chunk;
                        body.add(segment);
                    } else {
                        wrappedText = null;
                    }

                    // The whole panel is marked dirty on every wrapping tick, including the last
                    // one that finds no more text.
                    if (visible) {
                        if (null == dirty) {
                            dirty = new Rect(originX, originY, width, height);
                        } else {
                            dirty.expandTo(originX, originY, width, height);
                        }
                    }
                }
            }
        }

        return dirty;
    }
}
