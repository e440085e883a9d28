/**
 * Two mutable static ints: box size 25 and padding 10.
 */
final class TileSizes {
    public static int boxSize = 25;
    public static int boxPadding = 10;
}
