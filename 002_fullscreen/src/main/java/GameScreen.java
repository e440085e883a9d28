/*
 * Shows one sprite animation on a full-screen canvas. The constructor reads the palette and the
 * pixel rows once and builds two animations from the same file, one looping and one not. A thread
 * that it starts then repaints every 50 ms until the running flag is cleared. Each paint clears
 * the screen to white and renders the current animation at a fixed spot, facing the stored
 * direction.
 */
import com.telrivia.fullscreen.FullCn;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the animation on the full screen: left/right face it either way, fire restarts it, up
 * switches between the looping and the one-shot animation, a soft key quits.
 */
final class GameScreen extends FullCn implements Runnable {

    private final GameMidlet midlet;
    final short[] palette;
    final byte[][] pixels;
    final SpriteAnimation looping, oneShot;
    SpriteAnimation animation;
    byte direction;
    /**
     * Written by the key handler and read by the repaint thread, hence volatile.
     */
    private volatile boolean running = true;

    GameScreen(final GameMidlet midlet) {
        this.midlet = midlet;
        try {
            palette = PixelLoader.readPaletteBlock(open("/palette.bin"));
            pixels = PixelLoader.readPixelRows(open("/pixels.bin"));
            animation = looping = new SpriteAnimation("/anim.bin", true);
            oneShot = new SpriteAnimation("/anim.bin", false);
        } catch (Exception e) {
            // A failed load stops the constructor, so no screen is built with null fields.
            throw new RuntimeException(e.toString());
        }
        // Started only after every field is set, so the first repaint has an animation to draw.
        new Thread(this).start();
    }

    private DataInputStream open(final String name) {
        return new DataInputStream(getClass().getResourceAsStream(name));
    }

    public void run() {
        while (running) {
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        animation.render(g, 104, 125, null, pixels, palette, PixelLoader.getPixelData(), direction);
    }

    protected void keyPressed(final int keyCode) {
        // The soft keys are matched as raw key codes, before they are mapped to game actions.
        if (keyCode == -6 || keyCode == -7) {
            running = false;
            midlet.exitApp();
            return;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                direction = 1;
                break;
            case RIGHT:
                direction = 0;
                break;
            case FIRE:
                animation.setFrame(0);
                break;
            case UP:
                // The animation switched to always starts again from its first frame.
                animation = animation == looping ? oneShot : looping;
                animation.setFrame(0);
                break;
        }
    }
}
