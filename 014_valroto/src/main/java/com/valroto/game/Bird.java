/*
 * Stores a position, step deltas and lifetime scale, and reports expiry by age or once it is over
 * 20 pixels beyond the left, right or bottom edge.
 */
package com.valroto.game;

import unnamed.Config;

final class Bird {
	int x = 0;
	int y = 0;
	int lifeScale = 0;
	int dx = 0;
	int dy = 0;
	private int age = 0;

	Bird(BirdPool pool, int lifeScale, int x, int spawnY, int dx, int dy) {
		this.x = x;
		this.y = spawnY;
		this.lifeScale = lifeScale;
		this.dx = dx;
		this.dy = dy;
	}

	/**
	 * Ages by one per call, so a lifeScale of 2 expires on the 37th call.
	 */
	final boolean isExpired() {
		++this.age;
		return this.age > 30 + this.lifeScale * 3 || this.x < -20
				|| this.x > Config.getInstance().getWidth() + 20
				|| this.y > Config.getInstance().getHeight() + 20;
	}
}
