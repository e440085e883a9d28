package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Text step of a card or trigger. Layout: byte index (room text), byte cardLevel.
 */
public class Command {
    public final int index;
    public final int cardLevel;

    public Command(DataInputStream in) throws IOException {
        // Signed bytes; index must be a valid position in context.strings, or buildText throws.
        index = in.readByte();
        cardLevel = in.readByte();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeByte(index);
        out.writeByte(cardLevel);
    }

    public String buildText(Context context) {
        return context.strings[index].toString();
    }

    /** A plain command has no condition. */
    public boolean isEnabled() {
        return true;
    }
}
