/**
 * Screen width and height, read once when this interface is initialized.
 */
interface ScreenSize {
    public static final int screenWidth = GameCanvas.getScreenWidth();
    public static final int screenHeight = GameCanvas.getScreenHeight();
}
