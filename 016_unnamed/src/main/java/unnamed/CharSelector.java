/*
 * Shows one character from a supplied array over a slot icon and lets keys 2 and 8 step through
 * it. setChars and setFont must both have run before paint draws anything. The font must also be
 * set before the selector turns active, because every handled key press measures the new character
 * with it. Keys are registered with the screen only while the selector is both visible and active:
 * whichever flag turns on last registers them, and either flag turning off unregisters them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Single character picker cycled with keys 2 and 8, wrapping at both ends.
 */
public final class CharSelector extends InputControl {
    /**
     * Taken once by setChars; later calls leave it unchanged.
     */
    private char[] chars;
    /**
     * Stays -1 until setChars sets it to 0; after that it stays within 0..chars.length-1.
     */
    private int charIndex;
    /**
     * Boxed copy of chars[charIndex], used for painting and measuring; null until setChars runs.
     */
    private Character currentChar;
    private boolean active;
    private TextStyle font;
    
    public CharSelector(Container owner, int x, int y, int w, int h, int hAlign, int vAlign) {
        super(owner, x, y, w, h, hAlign, vAlign);
        active = false;
        font = null;
        charIndex = -1;
        chars = null;
        currentChar = null;
    }
    
    public final void hide() {
        setVisible(false);
    }
    
    public final void paint(Graphics GC) {
        if (visible && null != font && null != currentChar) {
            if (active) {
                // The cursor is drawn first, at the control's own corner and without alignment,
                // and only while active.
                PasswordPanel.cursorIcon.drawFrame(GC, 0, x, y);
            }
            // The slot icon uses a fixed horizontal alignment code instead of hAlign, while the
            // character follows both hAlign and vAlign.
            int iconX = Widget.align(width, PasswordPanel.slotIcon.getWidth(), 8, true);
            int iconY = Widget.align(height, PasswordPanel.slotIcon.getHeight(), vAlign, false);
            PasswordPanel.slotIcon.drawFrame(GC, 0, x + iconX, y + iconY);
            int textX = Widget.align(width, contentWidth, hAlign, true);
            int textY = Widget.align(height, contentHeight, vAlign, false);
            font.drawText(GC, x + textX, y + textY, currentChar.toString(), 0);
        }
    }
    
    public final void handleKey(int code, int kind) throws Exception {
        if (visible && active && null != chars) {
            switch (kind) {
                case GameScreen.KEY_PRESSED:
                    // 2 steps forward and 8 back; after the last character comes the first.
                    if (Canvas.KEY_NUM2 == code) {
                        charIndex++;
                        // Example with three characters: index 2 plus one gives 3, which equals
                        // the length, so it wraps to 0; pressing 8 at 0 gives -1, which wraps to
                        // 2.
                        if (chars.length <= charIndex) {
                            charIndex = 0;
                        }
                        repaint();
                    } else if (Canvas.KEY_NUM8 == code) {
                        charIndex--;
                        if (0 > charIndex) {
                            charIndex = chars.length - 1;
                        }
                        repaint();
                    }
                    // Runs for every pressed key, so the shown character and its width always
                    // follow charIndex.
                    currentChar = new Character(chars[charIndex]);
                    contentWidth = font.getTextWidth(currentChar.toString(), 0);
                    break;
            }
        }
    }
    
    public final void setVisible(boolean visible) {
        // Acting only on a change means keys are never registered or unregistered twice for the
        // same state.
        if (this.visible != visible) {
            super.setVisible(visible);
            if (this.visible) {
                if (active) {
                    registerKeys();
                }
            } else {
                unregisterKeys();
            }
        }
    }
    
    public final void update() throws Exception {}
    
    public final void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            if (this.active) {
                if (visible) {
                    registerKeys();
                }
            } else {
                unregisterKeys();
            }
        }
    }

    public final void setFont(TextStyle font) {
        // An equal font needs no new measuring or repaint.
        if (null != this.font && this.font.equals(font)) {
            return;
        }
        this.font = font;
        contentHeight = this.font.getHeight();
        // currentChar exists only once chars is set, so the width is measured here only then;
        // otherwise setChars measures it.
        if (null != chars) {
            contentWidth = this.font.getTextWidth(currentChar.toString(), 0);
        }
        repaint();
    }
    
    public final void setChars(char[] chars) {
        // Only the first non-null array is taken; charIndex restarts at 0, and the width is
        // measured if a font is already present.
        if (null != this.chars || null == chars) {
            return;
        }
        this.chars = chars;
        charIndex = 0;
        currentChar = new Character(this.chars[charIndex]);
        if (null != font) {
            contentWidth = font.getTextWidth(currentChar.toString(), 0);
        }
    }
    
    public final char getCurrentChar() {
        if (null != chars) {
            return chars[charIndex];
        }
        // '\0' signals that no characters have been supplied yet.
        return '\0';
    }

    private void registerKeys() {
        screen.register(Canvas.KEY_NUM2, this);
        screen.register(Canvas.KEY_NUM8, this);
    }

    private void unregisterKeys() {
        screen.unregister(Canvas.KEY_NUM2, this);
        screen.unregister(Canvas.KEY_NUM8, this);
    }
}
