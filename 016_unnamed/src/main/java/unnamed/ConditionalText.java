/*
 * Text command that appends one of two strings to a base string, depending on a flag. The
 * constructor reads the flag and three byte indices after the superclass fields, and save writes
 * them back in the same order, so the two must stay in step. buildText takes strings[index] and
 * adds strings[trueIndex] when enabled, otherwise strings[falseIndex]. Within this class the flag
 * is only ever set by enable and never cleared.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConditionalText extends Command {
    private boolean enabled;
    public final int codeIndex;
    private int trueIndex;
    private int falseIndex;
    
    public ConditionalText(DataInputStream stream) throws IOException {
        super(stream);
        enabled = stream.readBoolean();
        codeIndex = stream.readByte();
        trueIndex = stream.readByte();
        falseIndex = stream.readByte();
    }
    
    public final void save(DataOutputStream archive) throws IOException {
        super.save(archive);
        archive.writeBoolean(enabled);
        archive.writeByte(codeIndex);
        archive.writeByte(trueIndex);
        archive.writeByte(falseIndex);
    }
    
    public final String buildText(Context context) {
        // The prefix comes from labels at the base index, not from codeIndex.
        StringBuffer output = new StringBuffer(context.strings[index].toString());
        if (enabled) {
            output.append(context.strings[trueIndex].toString());
        }
        else {
            output.append(context.strings[falseIndex].toString());
        }
        return output.toString();
    }
    
    public final boolean isEnabled() {
        return enabled;
    }
    
    public final void enable() {
        enabled = true;
    }
}
