/*
 * Canvas base that turns on full-screen mode when built and reports a fixed 128 by 149 size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	public int getWidth() {
		return 128;
	}
	public int getHeight() {
		return 149;
	}
	protected FullCn() {
		setFullScreenMode(true);
	}
}
