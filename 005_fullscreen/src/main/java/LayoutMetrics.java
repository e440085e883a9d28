// Shared layout constants derived from the screen size.
interface LayoutMetrics {
    /**
     * Evaluated once, when the interface is first initialized, so GameCanvas must report the real
     * screen size before any of these fields is first read; later size changes are not picked up.
     */
    public static final int thirdWidth = GameCanvas.getScreenWidth() / 3;
    /**
     * Multiplying before dividing keeps precision: for a 240-pixel height this is 720 / 4 - 16 =
     * 164, and barBottomY is 10 pixels lower at 174.
     */
    public static final int barTopY = 3 * GameCanvas.getScreenHeight() / 4 -
        16;
    public static final int barBottomY = 3 * GameCanvas.getScreenHeight() / 4 -
        6;
    public static final int halfHeightOffset =
        (GameCanvas.getScreenHeight() >> 1) + 33;
    public static final int rightMargin = GameCanvas.getScreenWidth() - 20;
    public static final int bottomMargin = GameCanvas.getScreenHeight() - 120;
    public static final int footerY = GameCanvas.getScreenHeight() - 20;
    /**
     * The width cancels out, so this is always (W - (W - 20)) >> 1 = 10 on any screen.
     */
    public static final int halfMargin =
        (GameCanvas.getScreenWidth() - rightMargin) >> 1;
    /**
     * Always 98, whatever the height: footerY - bottomMargin is (H - 20) - (H - 120) = 100, minus
     * 2.
     */
    public static final int gapHeight =
        (footerY - bottomMargin) - 2;
    /**
     * Always 73 by the same cancellation: 100 - 10 - 20 + 3.
     */
    public static final int innerGapHeight =
        (footerY - bottomMargin - 10) - 20 + 3;
    public static final int centerYOffset =
        (GameCanvas.getScreenHeight() >> 1) - 4;
    public static final int rightInset = GameCanvas.getScreenWidth() - 30;
    public static final int halfHeight =
        GameCanvas.getScreenHeight() >> 1;
    /**
     * Always 15 on any width, as (W - (W - 30)) >> 1.
     */
    public static final int halfInset =
        (GameCanvas.getScreenWidth() - rightInset) >> 1;
    public static final int wideInset = GameCanvas.getScreenWidth() - 40;
    /**
     * Always 20, as (W - (W - 40)) >> 1.
     */
    public static final int halfWideInset =
        (GameCanvas.getScreenWidth() - wideInset) >> 1;
    public static final int centerXOffset =
        (GameCanvas.getScreenWidth() >> 1) - 69;
    public static final int centerYOffsetLarge =
        (GameCanvas.getScreenHeight() >> 1) - 52;
    public static final int centerYOffsetWide =
        (GameCanvas.getScreenHeight() >> 1) + 45;
    public static final int rightEdgeX =
        GameCanvas.getScreenWidth() - 30;
    public static final int bottomEdgeY =
        GameCanvas.getScreenHeight() - 37;
    public static final int rightEdgeInset =
        GameCanvas.getScreenWidth() - 17;
    public static final int scaled250 = GameCanvas.scaled(250);
    public static final int scaled70 = GameCanvas.scaled(70);
    public static final int leftWideX = GameCanvas.getScreenWidth() - 22;
}
