/*
 * Loads a menu preview image on a background thread into the screen's previewImage. If imageId
 * changes during a load, the loop loads again, so the final image matches the last request.
 */
package com.bradetro.j2me.colin;

public class ImageLoaderThread extends Thread {
	public int imageId;
	public MenuScreen screen;
	private final MenuScreen outer;

	public ImageLoaderThread(MenuScreen outer, MenuScreen screen) {
		this.outer = outer;
		this.screen = screen;
	}

	public void run() {
		int requested;
		// Load again if the requested image changed while loading.
		do {
			this.screen.previewImage = null;
			requested = this.imageId;
			this.screen.previewImage = GameScreen.loadImage(this.imageId);
		} while(requested != this.imageId);

	}
}
