/*
 * Plays the start-up sequence: a car image moves along a curved path over a background, then a
 * loading image is shown, then control passes to the main menu. A PeriodicTask with a period of 50
 * calls run. Phase 0 counts down 50 ticks while scrolling, phase 1 counts down another 50, and
 * phase 2 stops the timer, drops the images and calls showMainMenu. A key press zeroes the
 * countdown to skip ahead.
 */
package com.bradetro.j2me.colin;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.IndexedResourceReader;

public class SplashScreen extends GameScreen implements Runnable {
	private PeriodicTask timer;
	private static int[][] stopPoints;
	public ColinMidlet midlet;
	public Image carImage;
	public Image loadingImage;
	public Image background;
	public int[] stops;
	public int[] stopsY;
	/**
	 * 0 means car intro, 1 means loading image, 2 means finished.
	 */
	int phase;
	public int phaseTicks;
	public boolean holdScroll;
	public int baseY;
	public int scrollX;
	public int scrollY;
	public int scrollStep;
	public int segment;

	static {
		stopPoints = new int[][]{{19, 24}, {105, 82}, {200, 82}, {240, 32}};
	}

	public SplashScreen(ColinMidlet midlet) {
		super(true, midlet);
		this.midlet = midlet;

		try {
			IndexedResourceReader reader = new IndexedResourceReader("/res/f");
			reader.readRecordAt(0);
			this.background = Image.createImage(reader.buffer, 0, reader.buffer.length);
			reader.readRecord();
			this.carImage = Image.createImage(reader.buffer, 0, reader.buffer.length);
			reader.readRecord();
			this.loadingImage = Image.createImage(reader.buffer, 0, reader.buffer.length);
			int width = this.background.getWidth();
			int height = this.background.getHeight();
			// Centres the background vertically on the 204-pixel screen.
			this.baseY = (this.getHeight() >> 1) - (height >> 1);
			this.stops = new int[4];
			this.stopsY = new int[4];
			// The car moves width / 25 pixels per tick.
			this.scrollStep = width / 25;

			// Stop points are given in 1/256ths of the background size.
			for(int i = 0; i < this.stops.length; ++i) {
				// With a width of 176, stop 1 lies at 176 * 105 >> 8 = 72 pixels.
				this.stops[i] = width * stopPoints[i][0] >> 8;
				this.stopsY[i] = height * stopPoints[i][1] >> 8;
			}

			this.segment = 0;
			this.scrollX = this.stops[0];
			this.scrollY = this.stopsY[0];
			this.phaseTicks = 50;
		} catch (Throwable e) {
			;
		}

	}

	void paintIntro(Graphics g) {
		g.setColor(-1);
		g.fillRect(0, 0, 176, 204);
		g.drawImage(this.background, 0, this.baseY, 20);
		g.drawImage(this.carImage, this.scrollX - (this.carImage.getWidth() >> 1), this.baseY + this.scrollY - (this.carImage.getHeight() >> 1), 20);
	}

	/**
	 * Advances to the next segment when this step would reach its stop, clamps x to the last stop,
	 * and requests a repaint. It does nothing once the last segment is reached.
	 */
	void advanceScroll() {
		if(this.segment < this.stops.length - 1) {
			if(this.scrollX + this.scrollStep >= this.stops[this.segment + 1]) {
				++this.segment;
			}

			this.scrollX = Math.min(this.scrollX + this.scrollStep, this.stops[this.stops.length - 1]);
			this.scrollY = this.computeScrollY(this.scrollX, this.segment == 1, this.segment == 2);
			this.repaint(0, 0, 176, 204);
		}
	}

	void releaseImages() {
		this.background = null;
		this.carImage = null;
		this.loadingImage = null;
		this.stops = null;
		this.stopsY = null;
		stopPoints = null;
	}

	/**
	 * Eases y quadratically within the current segment, capped at rise. In segment 0, y goes from
	 * stopsY[0] to stopsY[1]. In segment 1, the offset is centred, so y starts at stopsY[1], dips
	 * to stopsY[0] at the midpoint and returns. In segment 2, the offset counts back from the end,
	 * so y falls from stopsY[2] to stopsY[3].
	 */
	int computeScrollY(int x, boolean firstCurve, boolean secondCurve) {
		if(this.segment >= this.stopsY.length - 1) {
			return this.stopsY[this.stopsY.length - 1];
		} else {
			int length = this.stops[this.segment + 1] - this.stops[this.segment];
			int offset = Math.min(length, x - this.stops[this.segment]);
			int rise;
			int startY;
			int divisor;
			if(firstCurve) {
				rise = this.stopsY[1] - this.stopsY[0];
				startY = this.stopsY[1] - rise;
				divisor = (length >> 1) * (length >> 1);
				offset -= length >> 1;
			} else if(secondCurve) {
				rise = this.stopsY[2] - this.stopsY[3];
				startY = this.stopsY[3];
				divisor = length * length;
				offset -= length;
			} else {
				rise = this.stopsY[1] - this.stopsY[0];
				startY = this.stopsY[0];
				divisor = length * length;
			}

			return startY + Math.min(rise, offset * offset * rise / divisor);
		}
	}

	/**
	 * Without a running timer, only a white screen is drawn; in phase 2, nothing is drawn.
	 */
	public void paint(Graphics g) {
		if(this.timer != null) {
			if(this.phase == 0) {
				this.paintIntro(g);
				return;
			}

			if(this.phase == 1) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
				g.drawImage(this.loadingImage, 88, 102, 3);
				return;
			}
		} else {
			g.setColor(-1);
			g.fillRect(0, 0, 176, 204);
		}

	}

	/**
	 * Calling this again while the timer runs does not create a second timer.
	 */
	public void startTimer() {
		if(this.timer == null) {
			this.timer = new PeriodicTask(this, 50);
		}

	}

	public void stopTimer() {
		if(this.timer != null) {
			this.timer.cancelTimer();
		}

		this.timer = null;
	}

	/**
	 * Each tick drives the phase machine; moving to phase 1 also starts music and repaints the
	 * whole screen.
	 */
	public void run() {
		if(this.phase == 2) {
			this.stopTimer();
			this.releaseImages();
			this.midlet.showMainMenu();
		} else if(this.phase == 0) {
			if(--this.phaseTicks <= 0) {
				this.phase = 1;
				this.playMusic(0);
				this.phaseTicks = 50;
				this.repaint(0, 0, 176, 204);
			} else if(!this.holdScroll) {
				this.advanceScroll();
			}
		} else if(this.phase == 1 && --this.phaseTicks <= 0) {
			this.phase = 2;
		}

	}

	/**
	 * Zeroing phaseTicks makes the next tick end the current phase.
	 */
	public void KEYPRESSED(int keyCode) {
		this.phaseTicks = 0;
		if(this.phase == 1) {
			this.onIdle();
		}

	}
}
