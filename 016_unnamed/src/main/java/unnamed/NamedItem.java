/*
 * Command whose text is the context's string entry at this command's index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NamedItem extends Command {

    public NamedItem(DataInputStream in) throws IOException {
        super(in);
    }

    public final String buildText(Context context) {
        return context.strings[index].toString();
    }
}
