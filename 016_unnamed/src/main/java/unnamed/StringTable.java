/*
 * Holds a template with ten argument slots, written {0} to {9}, and fills it when turned into a
 * string. load builds an array of templates from a count-prefixed stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Text with numbered argument slots written {0} to {9}.
 */
public final class StringTable {
    private final String text;
    private final String[] args = new String[10];

    public StringTable(String text) {
        this.text = text;
    }

    /**
     * Layout: short count, then count UTF strings.
     */
    public static StringTable[] load(DataInputStream in) throws IOException {
        // The count is a signed short, so a negative value makes the array allocation throw.
        StringTable[] tables = new StringTable[in.readShort()];
        for (int i = 0; i < tables.length; ++i) {
            tables[i] = new StringTable(in.readUTF());
        }
        // The stream passed in is closed here, so callers cannot read further from it.
        in.close();
        return tables;
    }

    public final void setArgument(int slot, String value) {
        // The slot must be 0 to 9, or the array access throws.
        args[slot] = value;
    }

    public final void setArgument(int slot, int value) {
        args[slot] = String.valueOf(value);
    }

    /**
     * The text with each filled slot replaced; empty slots stay as written.
     */
    public final String toString() {
        StringBuffer out = new StringBuffer();
        int n = text.length();
        for (int i = 0; i < n; ++i) {
            char c = text.charAt(i);
            // For example, "{0}:{1} {2}" with slot 0 set to 2 and slot 1 set to "05" gives "2:05
            // {2}".
            if (('{' == c) && (i + 2 < n) && ('}' == text.charAt(i + 2))) {
                // A non-digit between the braces gives a slot outside 0 to 9, so the brace is
                // copied as written.
                int slot = text.charAt(i + 1) - '0';
                if ((0 <= slot) && (slot < 10) && (null != args[slot])) {
                    out.append(args[slot]);
                    i += 2;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
