/*
 * Timer task that calls the given screen's tick each time the timer fires.
 */
package com.bradetro.j2me.colin;

import java.util.TimerTask;

public class MenuRefreshTask extends TimerTask {
	MenuScreen screen;
	private final MenuScreen outer;

	public MenuRefreshTask(MenuScreen outer, MenuScreen screen) {
		this.outer = outer;
		this.screen = screen;
	}

	public void run() {
		this.screen.tick();
	}
}
