import javax.microedition.lcdui.Canvas;

/**
 * The engine: a rider moving along a course of straight segments between points SEG metres
 * apart, one 20 ms step per call, in FixedMath's 16.16 (metres, seconds, radians). Right/up
 * drive, left/down brake, fire held at the line throws the rider across it (100 ms off).
 * Taking a crest too fast (speed squared times the turn above CRASH) crashes.
 */
public class Engine {
	public static final int	SEG		= 4;
	/**
	 * 1311 / 65536 is about 0.02 s, one 20 ms step.
	 */
	static final int		DT		= 1311;
	/**
	 * 642253 / 65536 is about 9.8.
	 */
	static final int		G		= 642253;
	static final int		ACCEL	= 5 << 16;
	static final int		BRAKE	= 8 << 16;
	/**
	 * 19661 / 65536 is about 0.3.
	 */
	static final int		DRAG	= 19661;
	static final int		CRASH	= 100 << 16;
	/**
	 * 0.25 m/s.
	 */
	static final int		STOPPED	= 1 << 14;
	static final int		WAIT	= 0, RUN = 1, GOAL = 2, CRASHED = 3;

	public byte[][]			courses;
	public byte[]			course;
	public int				selection, mode;
	/** Bit 1 << game action for each key held, set by the canvas. */
	public int				keys;
	public int				x, speed, angle, state;
	public boolean			thrown;
	/** Position in pixels (8 per metre) as last drawn. */
	public int				drawX, drawY;

	public Engine(Assets assets) {
		courses = assets.courses;
		selectCourse(0);
	}

	/** Back to the start; with hold the timer waits (status 4) until the rider drives off. */
	public void reset(boolean hold) {
		x = speed = 0;
		angle = slope(0);
		thrown = false;
		state = hold ? WAIT : RUN;
	}

	/** Engine power: mode times ACCEL. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getSelection() {
		return selection;
	}

	/** Selects a course and starts it afresh. */
	public void selectCourse(int n) {
		selection = n;
		course = courses[n];
		reset(true);
	}

	private int slope(int seg) {
		if (seg + 1 >= course.length) {
			return 0;
		}
		// Heights are quarter metres, so << 14 makes 16.16 metres. A rise of 4 over 4 m gives 45
		// degrees.
		return FixedMath.atan2((course[seg + 1] - course[seg]) << 14, SEG << 16);
	}

	/**
	 * One step. 0 running, 1 goal, 2 goal thrown across the line, 3 crashed and sliding, 4 waiting
	 * to start, 5 at rest after a crash or the goal.
	 */
	public int step() {
		if (state == WAIT) {
			// Waits until the first drive key; braking alone does not start the run.
			if ((keys & (1 << Canvas.RIGHT | 1 << Canvas.UP)) == 0) {
				return 4;
			}
			state = RUN;
		}
		if (state != RUN) {
			// After a crash or the goal the rider slides to a stop and the run is over.
			speed -= speed / 10;
			if (Math.abs(speed) < STOPPED) {
				speed = 0;
				return 5;
			}
			move();
			return state == CRASHED ? 3 : 0;
		}
		// Gravity along the slope minus drag.
		int a = -FixedMath.fixedMul(G, FixedMath.sin(angle)) - FixedMath.fixedMul(DRAG, speed);
		if ((keys & (1 << Canvas.RIGHT | 1 << Canvas.UP)) != 0) {
			a += mode * ACCEL;
		}
		// Brakes only while moving forward, so braking never drives the rider backwards.
		if ((keys & (1 << Canvas.LEFT | 1 << Canvas.DOWN)) != 0 && speed > 0) {
			a -= BRAKE;
		}
		speed += FixedMath.fixedMul(a, DT);
		// The angle before the move, compared with the new segment's.
		int turn = angle;
		int seg = (x >> 16) / SEG;
		move();
		// Checked only on entering a new segment. The turn is positive where the slope drops, as
		// at a crest.
		if ((x >> 16) / SEG > seg
				&& FixedMath.fixedMul(FixedMath.fixedMul(speed, speed), turn - angle) > CRASH) {
			state = CRASHED;
			return 3;
		}
		// The goal is the last point, (length - 1) * SEG metres.
		if (x >= (course.length - 1) * SEG << 16) {
			state = GOAL;
			thrown = (keys & 1 << Canvas.FIRE) != 0;
			return thrown ? 2 : 1;
		}
		return 0;
	}

	private void move() {
		x += FixedMath.fixedMul(FixedMath.fixedMul(speed, FixedMath.cos(angle)), DT);
		if (x < 0) {
			// The rider cannot roll back past the start.
			x = speed = 0;
		}
		angle = slope((x >> 16) / SEG);
	}

	/** Takes the position for the next repaint. */
	public void updateDrawPosition() {
		// 16.16 metres to pixels at 8 per metre: >> 16, then * 8.
		drawX = x >> 13;
		// Clamped so a rider past the goal uses the last point.
		int seg = Math.min(drawX / (SEG * 8), course.length - 1);
		int next = Math.min(seg + 1, course.length - 1);
		// A quarter metre is 2 px, and a segment is 32 px. A rise of d quarters over dx px gives d
		// * 2 * dx / 32 = d * dx / 16.
		drawY = course[seg] * 2 + (course[next] - course[seg]) * (drawX - seg * SEG * 8) / 16;
	}
}
