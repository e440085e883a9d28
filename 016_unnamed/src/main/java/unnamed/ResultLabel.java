package unnamed;

/**
 * Result line: hidden until showLabel picks the success or the failure text.
 */
public final class ResultLabel extends TextWidget {
    private String okText;
    private String failText;

    public ResultLabel(Container holder, int x, int y, int width, int height, int align, int slots) {
        super(holder, x, y, width, height, align, slots);
        // Hidden until showLabel; setLabels alone neither shows nor repaints it.
        visible = false;
    }

    public final void setLabels(String ok, String fail) {
        okText = ok;
        failText = fail;
    }

    public final void showLabel(boolean ok) {
        // Uses whatever setLabels stored last.
        setText(ok ? okText : failText);
        visible = true;
        repaint();
    }
}
