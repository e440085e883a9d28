import java.io.DataInputStream;

public final class PixelLoader {

    /**
     * Row 0 holds piece widths and row 1 piece heights, kept for drawFrame's pieceDimensions.
     */
    static byte[][] pixelData;

    /** Read piece pixel data from a binary stream */
    public static final byte[][] readPixelRows(final DataInputStream stream) throws Exception {
        // The count is a signed byte, so it must be at most 127 or allocation fails.
        final int total = stream.readByte();

        pixelData = new byte[2][total];

        
        final byte[][] returnData = new byte[total][];
        
        byte i;

        for (i = 0; i < 2; i++) {
            stream.readFully(pixelData[i]);
        }
         
        for (i = 0; i < total; i++) {
            // Each piece holds width times height one-byte palette indices, with widths and
            // heights read as unsigned.
            returnData[i] = new byte[(pixelData[0][i] & 0xFF) * (pixelData[1][i] & 0xFF)];
            stream.readFully(returnData[i]);
        }
        
        return returnData;
    }

    /** Grab piece pixel data */
    public static final byte[][] getPixelData() {
        return pixelData;
    }

    /** Clear */
    public static final void clearPixelData() {
        pixelData = new byte[0][0]; 
        pixelData = null;
        System.gc();
    }

    private static short[] convertColors(final byte[] rgbBytes, final byte transparentIndex) {
        final short[] palette;
        final int l;
        
        // Three bytes per colour; leftover bytes that do not form a full triplet are ignored.
        palette = new short[rgbBytes.length / 3]; // Convert RGB triplets to 12bit RGB.
        l = palette.length; // Cache length

        short alpha;
        short redColour;
        short greenColour;
        short blueColour;

        for (int i = 0; i < l; i++) {
            alpha = 0; // Alpha nibble (0 marks the transparent colour).
            redColour = 0; // Red.
            greenColour = 0; // Green.
            blueColour = 0; // Blue.

            // Build an ARGB 4444 colour.
            alpha = (short) (i == transparentIndex ? 0 : 255);
            // Keeps the top four bits of each 8-bit channel; for example 0xC8 becomes 0xC.
            redColour = (short) ((rgbBytes[i * 3] & 0xFF) >> 4);
            greenColour = (short) (((rgbBytes[i * 3 + 1]) & 0xFF) >> 4);
            blueColour = (short) (((rgbBytes[i * 3 + 2]) & 0xFF) >> 4);

            palette[i] = (short) (alpha << 12 | redColour << 8 | greenColour << 4 | blueColour);
        }

        return palette;
    }

    public static final short[] readPaletteBlock(final DataInputStream stream) throws Exception {

        // Index of the colour to make transparent; a value of 128 or more reads negative and
        // matches no entry.
        final byte paletteIndex = stream.readByte();
        // The byte count is signed, so a length above 32767 makes the array size negative and
        // throws.
        final byte[] rgbBytes = new byte[stream.readShort()];

        stream.readFully(rgbBytes);

        // Convert RGB palette to two byte RGB
        return convertColors(rgbBytes, paletteIndex);
    }

    
    /**
     * Read the palette block.
     * 
     * @param stream source of the transparent index, byte count and RGB triplets
     * @return the ARGB 4444 palette
     * @throws Exception on read errors
     */
    public static final short[] readPaletteData(final DataInputStream stream) throws Exception {

        final byte paletteIndex = stream.readByte();
        final byte[] rgbBytes = new byte[stream.readShort()];

        stream.readFully(rgbBytes);

        // Convert RGB palette to two byte RGB
        return convertColors(rgbBytes, paletteIndex);
    }
}
