import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the frame loop and draws the level table laid out by the layout interfaces, a shaded
 * line, the dimmed footer, and the screen fade, which FIRE starts.
 */
final class GameEngine extends GameCanvas implements Runnable {
    // Back buffer holding whole 64-pixel fade tiles, as MicroEmulator's drawRGB does not clip.
    final Image buffer = Image.createImage(getWidth(), (getHeight() + 63) & ~63);

    GameEngine(GloftFAR2 midlet, Display display) {
        super(display);
    }

    void initialize() {
        ScreenTransition.initBuffers();
        ScreenTransition.initDimBuffer();
        running = true;
        new Thread(this).start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Wall-clock time, so it includes the 40 ms sleep and the paint.
            frameTicks = (int) (now - last);
            last = now;
            // A paused loop still records frameTicks but neither advances the fade nor repaints.
            if (!paused) {
                ScreenTransition.update();
                repaint();
                // Waits for paint to finish, so an update is never drawn halfway.
                serviceRepaints();
            }
            try {
                // The sleep is added to the work, so there are at most 25 passes per second.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == FIRE) {
            ScreenTransition.start();
        }
    }

    protected void paint(Graphics screen) {
        // Everything is drawn off screen and copied in one drawImage; graphics points at the
        // buffer while the clip helpers run.
        Graphics g = graphics = buffer.getGraphics();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x203050);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("LEVELS", CenterLayout.halfWidth, Layout.smallGap >> 16, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(Panel.panelX, 45, Panel.panelInnerWidth, Panel.panelInnerHeight);
        // One cell per LevelTable row: a box of TileSizes.boxSize and the row's four values.
        for (int i = 0; i < LevelTable.levelConfig.length; i++) {
            // Five cells per row, e.g. cell 7 is column 2 of row 1.
            int x = Offsets.leftOffset + i % 5 * Layout.columnWidth;
            int y = Layout.upperMenuY + i / 5 * Layout.rowHeight;
            int[] row = LevelTable.levelConfig[i];
            // Each step of row[0] brightens the box by 0x202020; 0 gives 0x202020.
            g.setColor(row[0] * 0x202020 + 0x202020);
            g.fillRect(x, y - TileSizes.boxSize - TileSizes.boxPadding, TileSizes.boxSize, TileSizes.boxSize);
            g.setColor(0xFFFFFF);
            g.drawString("" + i, x + TileSizes.boxSize / 2, y - TileSizes.boxSize - TileSizes.boxPadding + 4,
                Graphics.TOP | Graphics.HCENTER);
            g.drawString(row[0] + " " + row[1] + " " + row[2] + " " + row[3], x, y - TileSizes.boxPadding + 2,
                Graphics.TOP | Graphics.LEFT);
        }
        ScreenTransition.drawShadedLine(g, Panel.panelX + LayoutMetrics.halfMargin, LayoutMetrics.barTopY,
            LayoutMetrics.rightMargin, LayoutMetrics.barBottomY, 0xFFFF00, 0, 255);
        // The 2400-pixel dim overlay is a 120x20 tile laid across the footer.
        for (int x = 0; x < ScreenSize.screenWidth; x += 120) {
            g.drawRGB(ScreenTransition.dimBuffer, 0, 120, x, Layout.footerY,
                Math.min(120, ScreenSize.screenWidth - x), 20, true);
        }
        g.drawString("FIRE: fade", Layout.centerX, Layout.footerY + 3, Graphics.TOP | Graphics.HCENTER);
        // The fade is drawn last so it covers the whole frame.
        ScreenTransition.paint(g);
        screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
