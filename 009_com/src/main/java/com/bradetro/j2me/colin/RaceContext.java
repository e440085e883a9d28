package com.bradetro.j2me.colin;

public final class RaceContext {
	public final int size;
	public int stage;
	public int phase;
	public int half;

	public RaceContext(int size) {
		stage = -1;
		this.size = size;
	}

	public void setState(int stage, int phaseCount, int phase) {
		this.stage = stage;
		// Stores half the phase count, rounded down.
		half = phaseCount >> 1;
		this.phase = phase;
	}
}
