/*
 * Keeps one shared list of short-lived sprites. spawn appends a sprite chosen by its type
 * argument. draw paints every sprite each frame and removes the ones whose update reports they are
 * finished.
 */
package com.valroto.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    private static EffectManager instance;
    private Vector effects;

    static {
        instance = new EffectManager();
    }

    public static EffectManager getInstance() {
        return instance;
    }

    private EffectManager() {
    }

    public final void spawn(int effectId, int x, int y, int type) {
        // The list is built on the first spawn, so draw does nothing until something has been
        // spawned.
        if (this.effects == null) {
            this.effects = new Vector(1);
        }
        switch (type) {
            case 1:
                System.out.println("金蛋金蛋金蛋");
                for (int i = 0; i < 1; i++) {
                    this.effects.addElement(new DaiSprite(x, y, 0, -5));
                }
                break;
            case 2:
                System.out.println("时间 时间");
                for (int i = 0; i < 1; i++) {
                    this.effects.addElement(new ShalSprite(x, y, 0, -5));
                }
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics g) {
        if (this.effects == null) return;
        int count = this.effects.size();
        for (int i = 0; i < count; i++) {
            Sprite effect = (Sprite) this.effects.elementAt(i);
            effect.draw(g);
            // A true result from update drops the sprite. Stepping i and count back keeps the
            // element that slides into slot i from being skipped.
            if (effect.update()) {
                this.effects.removeElement(effect);
                i--;
                count--;
            }
        }
    }
}
