/*
 * Holds a fixed kind plus an image set index, height and half width that setState replaces
 * together; imageSet stays -1 until then.
 */
package com.bradetro.j2me.colin;

public final class RaceContext {
	public final int kind;
	public int imageSet;
	public int height;
	public int halfWidth;

	public RaceContext(int kind) {
		imageSet = -1;
		this.kind = kind;
	}

	public void setState(int imageSet, int width, int height) {
		this.imageSet = imageSet;
		// Stores half the width, rounded down.
		halfWidth = width >> 1;
		this.height = height;
	}
}
