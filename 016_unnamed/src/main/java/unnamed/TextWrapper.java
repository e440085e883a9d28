package unnamed;

/**
 * Cuts a text into lines that fit a width, breaking at spaces and at '\n'.
 */
public final class TextWrapper {
    private final String text;
    private int pos;

    public TextWrapper(String text) {
        // null becomes empty, so the first nextLine returns null.
        this.text = (null != text) ? text : "";
    }

    /**
     * The next line no wider than maxWidth (a single over-long word is cut), or null when used up.
     */
    public final String nextLine(TextStyle font, int colorIndex, int maxWidth) {
        int n = text.length();
        if (pos >= n) {
            return null;
        }
        int end = pos;
        int lastBreak = -1;
        while (end < n) {
            char c = text.charAt(end);
            if ('\n' == c) {
                lastBreak = end;
                break;
            }
            // The first character always goes on the line, so each call advances even when
            // maxWidth is narrower than one character.
            if ((end > pos) && (font.getTextWidth(text.substring(pos, end + 1), colorIndex) > maxWidth)) {
                if (-1 == lastBreak) {
                    lastBreak = end;
                }
                break;
            }
            if (' ' == c) {
                // Breaking at the space leaves it off the line; it is skipped below.
                lastBreak = end;
            }
            ++end;
        }
        if (end >= n) {
            // Text that fits to the end is taken whole, even after an earlier space.
            lastBreak = n;
        }
        String line = text.substring(pos, lastBreak);
        pos = lastBreak;
        // Only one separator is skipped, so a double space starts the next line with a space.
        if ((pos < n) && ((' ' == text.charAt(pos)) || ('\n' == text.charAt(pos)))) {
            ++pos;
        }
        return line;
    }
}
