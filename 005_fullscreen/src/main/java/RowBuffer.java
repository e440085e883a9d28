// Shared pixel buffer for the two-pixel pairs of ScreenTransition.drawShadedLine.
final class RowBuffer {
    /**
     * Holds only the latest pair; every drawShadedLine call overwrites it.
     */
    static int[] pixels = new int[2];
}
