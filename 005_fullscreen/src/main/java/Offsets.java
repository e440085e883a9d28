/**
 * Margins derived from the screen size; leftOffset centers a 220-pixel span, so a 240-pixel width
 * gives (240 − 220) >> 1 = 10.
 */
interface Offsets {
    public static final int leftOffset = GameCanvas.getScreenWidth() - 220 >> 1;
    public static final int bottomOffset = GameCanvas.getScreenHeight() - 56 - 10;
    public static final int sharedLeftOffset = Offsets.leftOffset;
    public static final int rightMargin = GameCanvas.getScreenWidth() - 30;
}
