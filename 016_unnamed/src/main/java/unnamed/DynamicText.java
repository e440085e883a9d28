/*
 * Builds its text by filling argument 0 of string table 0 with the text of table index, so the
 * shared template is changed in place on every call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DynamicText extends Command {

    public DynamicText(DataInputStream stream) throws IOException {
        super(stream);
    }
    
    public final String buildText(Context context) {
        StringTable template = context.strings[0];
        StringTable selected = context.strings[index];
        template.setArgument(0, selected.toString());
        return template.toString();
    }
}
