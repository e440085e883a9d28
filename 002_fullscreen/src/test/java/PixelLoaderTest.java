/*
 * Feeds byte arrays that are built by hand to PixelLoader's two readers and checks what they
 * decode. The palette check gives the same bytes to both palette readers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class PixelLoaderTest
{
  /**
   * Each int is cut to its low byte, so values such as 0xC8 fit.
   */
  static DataInputStream in(int... b)
  {
    byte[] a = new byte[b.length];
    for (int i = 0; i < b.length; i++) {
      a[i] = (byte) b[i];
    }
    return new DataInputStream(new ByteArrayInputStream(a));
  }

  @Test
  public void paletteIsArgb4444WithOneTransparentIndex() throws Exception
  {
    // transparent index 1, 7 bytes: two triplets and one leftover byte
    int[] data = {1, 0, 7, 0xC8, 0x10, 0xFF, 0x00, 0x7F, 0x80, 0x55};
    for (short[] p : new short[][] {PixelLoader.readPaletteBlock(in(data)),
        PixelLoader.readPaletteData(in(data))}) {
      // C8 10 FF keep their high nibbles C, 1, F under alpha F, giving 0xFC1F; index 1 is
      // transparent, so its 00 7F 80 becomes 0x0078.
      assertArrayEquals(new short[] {(short) 0xFC1F, 0x0078}, p);
    }
    // an index of 128 or more reads negative and leaves every colour opaque
    assertArrayEquals(new short[] {(short) 0xF123},
        PixelLoader.readPaletteBlock(in(0x80, 0, 3, 0x10, 0x20, 0x30)));
  }

  @Test
  public void piecesAreReadInOrderWithUnsignedSizes() throws Exception
  {
    // The count, four header bytes, then 130 and 6 bytes of pixel data, with the second piece
    // starting at index 1 + 4 + 130 = 135.
    int[] data = new int[1 + 4 + 130 + 6];
    data[0] = 2;
    data[1] = 130;
    data[2] = 2;
    data[3] = 1;
    data[4] = 3;
    for (int i = 0; i < 6; i++) {
      data[135 + i] = i + 1;
    }
    byte[][] pieces = PixelLoader.readPixelRows(in(data));
    // The header byte 0x82 is -126 when signed, yet the piece gets 130 bytes.
    assertEquals(130, pieces[0].length);
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, pieces[1]);
    assertArrayEquals(new byte[][] {{(byte) 130, 2}, {1, 3}}, PixelLoader.getPixelData());
  }
}
