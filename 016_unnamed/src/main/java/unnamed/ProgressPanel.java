/*
 * Panel that shows a status message made of an optional icon and a title, a wrapped text body, and
 * a bottom row with a hint and a progress bar. tick and onEvent synchronize on the callback
 * object. tick builds widgets lazily over successive visible ticks: first the header, then the
 * body and the key-binding buttons. After that, each tick applies a pending caption or appends one
 * wrapped line. showMessage queues a message only when no text is being wrapped. setState picks
 * the hint text, and setMaxProgress and step drive the bar upward.
 */
package unnamed;

public final class ProgressPanel extends Component {
    // widgets
    private Button icon;
    private TextWidget titleField;
    private ListBox body;
    private TextWidget hintField;

    private ProgressBar progressBar;
    private TextStyle font;

    /**
     * Steps left; the bar shows maxProgress minus this value.
     */
    private int progress;
    private int maxProgress;
    private final Callback lock;

    // data
    private int state;
    private TextWrapper wrappedText;
    /**
     * Caption queued by showMessage and applied on the next tick, before any text line.
     */
    private String pendingMessage;
    /**
     * Message code; the icon frame is code / 100 - 1.
     */
    private int pendingCode;

    // layout
    private int rowHeight;
    private int headerHeight;


    public ProgressPanel(GameScreen root, int x, int y, int w, int h, Callback lock) {
        super(root, x, y, w, h);
        this.lock = lock;
        wrappedText = null;
        pendingMessage = null;
        font = (TextStyle) GameSave.resourceTable.get(GameSave.TEXT_FONT);
        final GameSave gameSave = (GameSave) GameSave.resourceTable.get(GameSave.GAME);
        final TextStyle labelFont = (TextStyle) GameSave.resourceTable.get(GameSave.LABEL_FONT);
        // The bottom row holds the black strip, the progress bar and the hint text, all overlaid
        // in the same space.
        this.rowHeight = labelFont.getHeight() + 3;

        gameSave.addFrame(this, x, y, w, h - rowHeight);
        final ColorBox row = new ColorBox(this, x, y + h - rowHeight, w, rowHeight, 1, 2);
        row.setColor(0);
        add(row);

        // The bar is inset one pixel inside the row and stays hidden until setMaxProgress.
        progressBar = new ProgressBar(this, x + 1, y + h - rowHeight + 1, w - 2, rowHeight - 2,
                1, 2);
        progressBar.setColor(0x7700);
        progressBar.setVisible(false);
        add(progressBar);

        hintField = new TextWidget(this, x, y + h - rowHeight, w, rowHeight, 1, 2);
        hintField.setFont(labelFont);
        hintField.setColorIndex(0);
        add(hintField);

        progress = 0;

        setBounds(originX, originY, width, height);
    }

    public final Rect tick() throws Exception {
        synchronized (lock) {
            Rect dirty = super.tick();

            if (visible) {
                // Widgets are built over successive visible ticks: the header first, then the body
                // and key bindings, then the content.
                if (null == titleField) {
                    final Sprite image = (Sprite) GameSave.resourceTable.get(
                            GameSave.ROOM_ICONS);
                    final TextStyle labelStyle =
                            (TextStyle) GameSave.resourceTable.get(GameSave.HEADING_FONT);
                    // An icon 16 wide gives iconSpan 20, so the title starts 26 pixels right of
                    // originX; without an icon the header is one heading line plus 3.
                    final int iconSpan = (null != image) ? (image.getWidth() + 4) : 0;
                    headerHeight = (null != image) ? image.getHeight() : (labelStyle.getHeight() + 3);

                    if (null != image) {
                        final Button icon = new Button(this, originX + 6,
                                originY + ScreenBuilder.borderWidth, iconSpan, headerHeight, 1, 2);
                        this.icon = icon;
                        icon.setSprite(image);

                        // sync
                        icon.setVisible(visible);
                        add(icon);
                    }

                    final TextWidget title = new TextWidget(this, originX + 6 + iconSpan,
                            originY + ScreenBuilder.borderWidth, width - iconSpan, headerHeight, 4, 2);
                    titleField = title;
                    title.setFont(labelStyle);
                    title.setColorIndex(0);

                    // sync
                    title.setVisible(visible);
                    add(title);
                } else {
                    if (null == body) {
                        // The body fills the space between the header and the bottom row, less
                        // both borders; e.g. height 160, header 16, row 15 and borderHeight 4 give
                        // 121.
                        final ListBox input = new ListBox(this, originX + 6,
                                originY + headerHeight + ScreenBuilder.borderWidth, width - 12,
                                height - (headerHeight + rowHeight + (ScreenBuilder.borderHeight << 1)),
                                4, 16);
                        body = input;
                        input.spacing = 6;

                        // sync
                        input.setVisible(visible);
                        add(input);

                        // Zero-size buttons draw nothing and only turn key presses into commands
                        // 1100 and 1020 for onEvent.
                        ActionButton label = new ActionButton(this, originX, originY, 0, 0, 0, 0);
                        label.key = 1100;
                        label.addKey(8);
                        label.addKey(53);
                        label.setActive(visible);
                        add(label);

                        label = new ActionButton(this, originX, originY, 0, 0, 0, 0);
                        label.key = 1020;
                        label.addKey(35);
                        label.addKey(42);
                        label.addKey(-8);
                        label.setActive(visible);
                        add(label);
                    } else {
                        // A pending caption is applied in a tick of its own, so text wrapping
                        // starts on the next one.
                        if (null != pendingMessage) {
                            if (null != icon) {
                                // E.g. code 300 selects frame 2.
                                icon.setFrame(pendingCode / 100 - 1);
                            }

                            titleField.setText(pendingMessage);
                            pendingMessage = null;

                            if (visible) {
                                if (null == dirty) {
                                    dirty = new Rect(originX, originY, width, height);
                                } else {
                                    dirty.expandTo(originX, originY, width, height);
                                }
                            }
                        } else {
                            if (null != wrappedText) {
                                // Wraps at width - 12, the body's width, one line per tick until
                                // null ends the text.
                                final String chunk = wrappedText.nextLine(font, 0, width - 12);

                                if (null != chunk) {
                                    final TextLine segment = new TextLine(font, 0, 3);
                                    segment.text = chunk;
                                    body.add(segment);
                                } else {
                                    wrappedText = null;
                                }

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
                }
            }

            return dirty;
        }
    }

    public final void onEvent(int cmd, Object data) {
        synchronized (lock) {
            // 1100 counts only in state 5, where it confirms through the callback and drops any
            // unwrapped text. 1020 drops the text and passes the command to the parent. All other
            // commands are ignored.
            if ((1100 == cmd) && (5 == state)) {
                if (null != lock) {
                    lock.onConfirm();
                }

                wrappedText = null;
            } else {
                if (1020 == cmd) {
                    wrappedText = null;
                    super.onEvent(cmd, data);
                }
            }
        }
    }

    public final void setVisible(boolean v) {
        super.setVisible(v);

        // Hiding clears the body, so old lines are not shown when the panel opens again.
        if (!visible && (null != this.body)) {
            body.reset();
        }
    }

    public final void showMessage(int code, String caption, String text) {
        // While an earlier text is still being wrapped, a new message is dropped.
        if (null == wrappedText) {
            if (null != body) {
                body.reset();
            }

            pendingCode = code;
            pendingMessage = caption;
            wrappedText = new TextWrapper(text);
        }
    }

    public final void setState(int value, StringTable[] resources) {
        state = value;
        // Hint strings start at resource 15, so state 5 reads resources[20]; state 5 also hides
        // the bar.
        final StringTable hint = resources[15 + state];
        hintField.setText(hint.toString());

        if (5 == state) {
            progressBar.setVisible(false);
        }
    }

    public final void setMaxProgress(int max) {
        this.maxProgress = max;
        // Progress counts down from max; e.g. max 4 and two step calls leave progress at 2 and the
        // bar at 2.
        this.progress = max;
        progressBar.setMax(this.maxProgress);
        progressBar.setValue(0);
        progressBar.setVisible(true);
    }

    public final void step() {
        progress--;
        progressBar.setValue(this.maxProgress - this.progress);
    }
}
