package com.valroto.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Gfx;

/**
 * Soft-key buttons: /bt.png with the label of the button id.
 */
public final class Hud {
    // ids: 0 confirm, 1 back, 2 pause, 3 sound on, 4 sound off, 5 unused, 6 next
    private static final String[] LABELS = { "ОК", "Назад", "Пауза", "Вкл", "Выкл", "", "Далее" };

    public static void drawButton(Graphics g, byte id, int x, int y) {
        Image bt = Gfx.loadImage("/bt.png");
        Gfx.drawImage(g, bt, x, y, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(Gfx.smallFont);
        g.setColor(0xFFFFFF);
        // The text top is lifted half a font height so the label sits centred on the button. The
        // id must be 0 to 6 or the array index throws.
        g.drawString(LABELS[id], x, y - Gfx.smallFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
