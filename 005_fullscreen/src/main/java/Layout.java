/**
 * Screen-relative layout constants, computed from the screen size or GameCanvas helpers when this
 * interface is first initialized, so later size changes never update them. The shift is applied
 * after the subtraction: innerCenterX is (width − centerX) >> 1, so a 240-pixel-wide screen gives
 * centerX 120 and innerCenterX 60. The menu rows sit around the vertical middle; on a
 * 320-pixel-tall screen, menuTopY is 125 and menuBottomY is 250.
 */
interface Layout {
    public static final int menuTopY = (GameCanvas.getScreenHeight() >> 1) - 35;
    public static final int menuBottomY = (GameCanvas.getScreenHeight() >> 1) + 90;
    public static final int centerX = GameCanvas.getScreenWidth() >> 1;
    public static final int innerCenterX = GameCanvas.getScreenWidth() - Layout.centerX >> 1;
    public static final int bottomRowY = GameCanvas.getScreenHeight() - 20;
    public static final int midRowY = (GameCanvas.getScreenHeight() >> 1) + 40;
    public static final int smallGap = GameCanvas.scaled(24);
    public static final int footerY = GameCanvas.getScreenHeight() - 20;
    public static final int mediumGap = GameCanvas.scaled(150);
    public static final int largeGap = GameCanvas.scaled(600);
    public static final int columnWidth = GameCanvas.getScreenWidth() / 6;
    public static final int rowHeight = GameCanvas.getScreenHeight() / 6;
    public static final int upperMenuY = (GameCanvas.getScreenHeight() >> 1) - 40;
    public static final int unitSize = GameCanvas.scaled(125);
    public static final int iconX = GameCanvas.multiply(Layout.unitSize, GameCanvas.inverse(GameCanvas.scaled(2)));
    public static final int panelSize = GameCanvas.scaled(200);
    public static final int iconY = GameCanvas.multiply(Layout.panelSize, GameCanvas.inverse(GameCanvas.scaled(2)));
    public static final int boxSize = Layout.unitSize;
    public static final int boxSpacing = Layout.unitSize;
}
