/**
 * Panel dimensions inset from the screen edges; panelX always comes to 38 >> 1 = 19, whatever the
 * width.
 */
interface Panel {
    public static final int panelInnerWidth = GameCanvas.getScreenWidth() - 22 - 16;
    public static final int panelX = GameCanvas.getScreenWidth() - Panel.panelInnerWidth >> 1;
    public static final int panelInnerHeight = GameCanvas.getScreenHeight() - 45 - 12;
    public static final int panelMaxWidth = GameCanvas.scaled(400);
}
