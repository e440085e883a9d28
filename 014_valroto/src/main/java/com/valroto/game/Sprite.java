/*
 * Declares the per-frame draw and update calls for an animated object.
 */
package com.valroto.game;

import javax.microedition.lcdui.Graphics;

interface Sprite {
	void draw(Graphics graphics);

	boolean update();
}
