/*
 * A full-screen base canvas that reports a fixed 128 by 96 size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	public int getWidth() {
		return 128;
	}

	public int getHeight() {
		return 96;
	}

	protected FullCn() {
		super();
		setFullScreenMode(true);
	}
}
