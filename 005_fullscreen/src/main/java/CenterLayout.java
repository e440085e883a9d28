/**
 * Half the screen width, and a row 60 pixels above the screen's bottom.
 */
interface CenterLayout {
    public static final int halfWidth = GameCanvas.getScreenWidth() >> 1;
    public static final int bottomMargin = GameCanvas.getScreenHeight() - 60;
}
