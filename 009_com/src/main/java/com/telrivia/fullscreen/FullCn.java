/*
 * Canvas base that runs full-screen at a fixed 176 by 204 and passes key events to upper-case
 * hooks after turning negative key codes positive. Subclasses override the hooks instead of the
 * Canvas key methods.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	private int translateE398KeyToVxxxFull(int keyCode) {
		return keyCode < 0 ? -keyCode : keyCode;
	}

	public void KEYPRESSED(int keyCode) {
	}

	public void keyPressed(int keyCode) {
		keyCode = this.translateE398KeyToVxxxFull(keyCode);
		this.KEYPRESSED(keyCode);
	}

	public void KEYRELEASED(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		keyCode = this.translateE398KeyToVxxxFull(keyCode);
		this.KEYRELEASED(keyCode);
	}

	public void KEYREPEATED(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
		keyCode = this.translateE398KeyToVxxxFull(keyCode);
		this.KEYREPEATED(keyCode);
	}

	/**
	 * Hooks receive positive codes, so codes below 24 are negated back before the lookup; a device
	 * code of -20 reaches the hook as 20 and is looked up here as -20.
	 */
	public int getGameAction(int keyCode) {
		if(keyCode < 24) {
			keyCode = -keyCode;
		}

		return super.getGameAction(keyCode);
	}

	public int getWidth() {
		return 176;
	}

	public int getHeight() {
		return 204;
	}

	protected FullCn() {
		this.setFullScreenMode(true);
	}
}
