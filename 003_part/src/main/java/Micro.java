/*
 * Runs the game as a MIDlet whose single worker thread, started by startApp, first builds the
 * assets, engine and menu in ten small steps while the canvas cycles through loading screens, then
 * loops until running goes false. Each pass syncs the course choice from the menu, ticks the menu
 * while it is open, calls engine.step physicsLoops times and reacts to its status codes, then
 * repaints at most once per FRAME_MS. Status codes drive restarts, a three-second countdown, timer
 * resets and a two-second post-goal sequence in goalLoop whose time is recorded through the menu.
 * The static running, paused and inMenu flags let lifecycle callbacks steer that thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Micro extends MIDlet implements Runnable {
	public GameCanvas				canvas;
	public Assets			assets;
	public Engine				engine;
	public Menu					menu;
	private Thread			gameThread		= null;
	public boolean			destroyed		= false;
	public int				physicsLoops	= 2;

	public long				sessionStart	= 0;
	public long				gameTime;
	public long				restartDeadline;
	public boolean			initialized;
	/**
	 * Set after each physics step to whether the status differed from 4; only while it is true
	 * does a step add 20 to gameTime.
	 */
	public boolean			advancing;

	public static boolean	running;
	public static boolean	paused			= true;
	public static final int	FRAME_MS		= 30;

	public static boolean	inMenu;

	public static int		initStep		= 0;
	public static final int	INIT_STEPS		= 10;

	public void gameToMenu() {
		canvas.clearKeys();
		inMenu = true;
		menu.show();
	}

	public void menuToGame() {
		menu.close();
		inMenu = false;
		canvas.show();
	}

	/**
	 * Performs the next of the ten setup steps and returns the milliseconds it took; once initStep
	 * reaches INIT_STEPS the default branch undoes the increment and sleeps 100 ms, so init's time
	 * budgets still drain after setup is done.
	 */
	private long runInitStep() {
		initStep++;
		canvas.repaint();
		long start = System.currentTimeMillis();
		switch (initStep) {
		case 1:
			assets = new Assets();
			break;
		case 2:
			engine = new Engine(assets);
			canvas.setEngine(engine);
			break;
		case 3:
			menu = new Menu(this);
			menu.loadStep(1);
			break;
		case 4:
			menu.loadStep(2);
			break;
		case 5:
			menu.loadStep(3);
			break;
		case 6:
			menu.loadStep(4);
			break;
		case 7:
			menu.loadStep(5);
			break;
		case 8:
			menu.loadStep(6);
			break;
		case 9:
			menu.loadStep(7);
			break;
		case INIT_STEPS:
			canvas.setMenu(menu);
			canvas.setView(-50, 150);

			setMode(1);
			break;
		default:
			initStep--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		return System.currentTimeMillis() - start;
	}

	/**
	 * Shows screens 1 to 7 in turn, each for roughly its goal in milliseconds, summed from step
	 * durations; e.g. goal 3000 after setup is done means about 30 calls of 100 ms. Screen 1 runs
	 * steps until the canvas is shown, then for about 500 ms more (1500 down to 1000).
	 */
	public void init() {
		long goal;
		Thread.yield();
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.setScreen(1);
		while (!canvas.isShown()) {
			runInitStep();
		}
		goal = 1500;
		while (goal > 1000) {
			goal -= runInitStep();
		}
		canvas.setScreen(2);
		goal = 50;
		while (goal > 0) {
			goal -= runInitStep();
		}
		// Finishes any remaining setup here, so every later screen only spends time.
		while (initStep < INIT_STEPS) {
			runInitStep();
		}

		canvas.setScreen(3);
		goal = 50;
		while (goal > 0) {
			goal -= runInitStep();
		}
		while (initStep < INIT_STEPS) {
			runInitStep();
		}

		canvas.setScreen(4);
		goal = 3000;
		while (goal > 0) {
			goal -= runInitStep();
		}
		while (initStep < INIT_STEPS) {
			runInitStep();
		}

		canvas.setScreen(5);
		goal = 50;
		while (goal > 0) {
			goal -= runInitStep();
		}
		while (initStep < INIT_STEPS) {
			runInitStep();
		}

		canvas.setScreen(6);
		goal = 50;
		while (goal > 0) {
			goal -= runInitStep();
		}
		while (initStep < INIT_STEPS) {
			runInitStep();
		}

		canvas.setScreen(7);
		goal = 1500;
		while (goal > 0) {
			goal -= runInitStep();
		}
		while (initStep < INIT_STEPS) {
			runInitStep();
		}

		canvas.setScreen(0);

		initialized = true;
	}

	/**
	 * Shared buffer for readByte; on end of stream or an IOException it is not cleared, so the
	 * previously read byte is returned again.
	 */
	private static byte[]	oneByte	= new byte[1];

	public static byte readByte(InputStream stream) {
		try {
			stream.read(oneByte, 0, 1);
		} catch (IOException e) {
		}
		return oneByte[0];
	}

	public static InputStream openResource(String path) {
		InputStream stream;
		if (path.charAt(0) == '/') {
			stream = path.getClass().getResourceAsStream(path);
		} else {
			stream = path.getClass().getResourceAsStream("/" + path);
		}

		return stream;
	}

	public void restart(boolean goal) {
		engine.reset(true);
		sessionStart = 0;
		gameTime = 0;
		restartDeadline = 0;
		if (goal) {
			canvas.showMessage(assets.restartMessage(menu.getCourse(), menu.getTime()), 3000);
		}
		canvas.refresh();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		// Acquiring and releasing the canvas monitor makes this wait for any thread holding it
		// before the menu is released.
		synchronized (canvas) {
		}
		destroyed = true;
		menu.release();
		notifyDestroyed();
	}

	protected void startApp() {
		running = true;
		paused = false;
		// The thread is created only on the first start; later resumes just clear paused.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	protected void pauseApp() {
		paused = true;
		if (!inMenu) {
			gameToMenu();
		}

		System.gc();
	}

	public void run() {
		long lastRepaint = 0;

		if (!initialized) {
			try {
				init();
			} catch (Exception e) {
				throw new RuntimeException();
			}
		}

		canvas.setCommandListener(canvas);
		restart(false);
		menu.tick(0);
		if (menu.restartAsked()) {
			restart(true);
		}
		main: while (running) {

			if (engine.getSelection() != menu.getChoice()) {
				int aux = canvas.courseIndex(menu.getChoice());
				engine.selectCourse(aux);
				menu.setSelection(aux);
			}
			if (inMenu) {
				menu.tick(1);
				if (menu.restartAsked()) {
					restart(true);
				}
			}

			// Run physics physicsLoops times for every time we draw
			for (int i = physicsLoops; i > 0; i--) {
				// Increment game time
				if (advancing) {
					gameTime += 20;
				}
				if (sessionStart == 0) {
					sessionStart = System.currentTimeMillis();
				}

				// Step the engine
				int status = engine.step();

				// Status 3 starts a three second countdown to a restart
				if (status == 3 && restartDeadline == 0) {
					// Only the first status 3 sets the deadline, so repeated 3s do not push it
					// back.
					restartDeadline = System.currentTimeMillis() + 3000;
					canvas.showMessage("", 3000);
					canvas.repaint();
					canvas.serviceRepaints();
				}
				if (restartDeadline != 0
						&& restartDeadline < System.currentTimeMillis()) {
					// Deadline is passed, handle restart
					restart(true);
				}

				// Blocks for whatever remains of a pending countdown, or restarts at once when
				// none is pending; continue skips the remaining status checks for this step.
				if (status == 5) {
					canvas.showMessage("", 3000);
					canvas.repaint();
					canvas.serviceRepaints();
					// Wait here until the deadline is passed
					try {
						long sleep = 0;
						if (restartDeadline > 0) {
							sleep = Math.max(restartDeadline
									- System.currentTimeMillis(), 0);
						}
						if (sleep > 0) {
							Thread.sleep(sleep);
						}
					} catch (InterruptedException e) {
					}
					restart(true);
					advancing = status != 4;
					continue;
				}
				// Clears the timers and leaves advancing false, so the next step adds no time.
				if (status == 4) {
					sessionStart = 0;
					gameTime = 0;
					advancing = status != 4;
					continue;
				}

				if (status == 1 || status == 2) {
					// A goal was scored
					if (status == 2) {
						// Takes 100 off gameTime, which is 10 in the recorded value: 12340 would
						// record 1234, but 12240 records 1224.
						gameTime -= 100;
					}
					goalLoop();

					menu.recordTime(gameTime / 10);

					// Check for menu
					menu.tick(2);
					if (menu.restartAsked()) {
						restart(true);
					}
					// Leaves both loops if running was cleared during the goal sequence or the
					// menu tick.
					if (!running) {
						break main;
					}
					advancing = status != 4;
					continue;
				}
				advancing = status != 4;
			}

			if (!running) {
				break;
			}

			// Draw, keeping at least FRAME_MS between repaints
			try {
				engine.updateDrawPosition();
				long time;
				if ((time = System.currentTimeMillis()) - lastRepaint < FRAME_MS) {
					try {
						synchronized (this) {
							// Example: lastRepaint 1000 and time 1010 waits 20 ms; the floor of 1
							// avoids wait(0), which would wait until notified.
							wait(Math.max(FRAME_MS - (time - lastRepaint), 1));
						}
					} catch (InterruptedException e) {
					}
					lastRepaint = System.currentTimeMillis();
				} else {
					lastRepaint = time;
				}
				canvas.repaint();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		destroyApp(true);

	}

	/**
	 * Keeps stepping and drawing for up to two seconds without adding to gameTime; returns early
	 * if the menu opens, or if a step returns 5, after sleeping out the rest of the two seconds.
	 */
	public void goalLoop() {
		// Keep the game going for two seconds after a goal
		long time;
		if (!engine.thrown) {
			canvas.showMessage("", 0);
		} else {
			canvas.showMessage("", 0);
		}
		long end = System.currentTimeMillis() + 2000;
		long lastRepaint = 0;
		while (end > System.currentTimeMillis()) {
			if (inMenu) {
				canvas.repaint();
				return;
			}

			for (int i = physicsLoops; i > 0; i--) {
				// On status 5, wait out the remaining time and leave
				if (engine.step() == 5) {
					try {
						long dellay;
						if ((dellay = end - System.currentTimeMillis()) > 0) {
							Thread.sleep(dellay);
						}
					} catch (InterruptedException e) {
					}
					return;
				}
			}

			engine.updateDrawPosition();

			if ((time = System.currentTimeMillis()) - lastRepaint < FRAME_MS) {
				try {
					synchronized (this) {
						wait(Math.max(FRAME_MS - (time - lastRepaint), 1));
					}
				} catch (InterruptedException e) {
				}
				lastRepaint = System.currentTimeMillis();
			} else {
				lastRepaint = time;
			}
			canvas.repaint();
		}
	}

	public void setNumPhysicsLoops(int numPhysicsLoops) {
		this.physicsLoops = numPhysicsLoops;
	}

	public void setMode(int mode) {
		engine.setMode(mode);
	}
}
