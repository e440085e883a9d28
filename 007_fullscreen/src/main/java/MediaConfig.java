/*
 * Attaches two commands to a KeyCanvas and turns choosing either one into a simulated soft-key
 * press and release on that canvas. setSoftKeys must run first, because it stores the canvas and
 * commands in static fields that the shared SoftKeyHandler reads when a command fires. The first
 * dispatch checks the platform property once and may switch dispatching off for good.
 */
import com.telrivia.fullscreen.FullCn;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MediaConfig {
	public static boolean enabled = true;

	private static KeyCanvas canvas;

	public static final KeyCanvas getCanvas() {
		return canvas;
	}

	private static Command leftCommand;
	public static final Command getLeftCommand() {
		return leftCommand;
	}

	private static Command rightCommand;
	public static final Command getRightCommand() {
		return rightCommand;
	}

	private static SoftKeyHandler handler;

	/**
	 * Puts the two commands on the canvas; choosing one sends its soft key to the canvas.
	 */
	public static final void setSoftKeys(final KeyCanvas c, final Command left, final Command right) {
		// A later call replaces these fields, so only the most recent canvas receives simulated
		// keys.
		canvas = c;
		leftCommand = left;
		rightCommand = right;
		c.addCommand(left);
		c.addCommand(right);
		c.setCommandListener(handler);
	}

	/**
	 * The array must hold every index a branch reads; index 0 is always read, so an empty array
	 * throws.
	 */
	public static final String detectAudioType(byte[] bytes) {
		// Fallback when no known header matches
		String type = "audio/midi";

		if (bytes[0] == 82) {

			if (bytes[8] == 87) {
				type = "audio/x-wav";
			} else if (bytes[8] == 81) {
				type = "audio/vnd.qcelp";
			}

		} else if (bytes[0] == 77 && bytes[1] == 84) {
			type = "audio/midi";

		} else if (bytes[0] == 35) {
			type = "audio/amr";

		} else if (bytes[0] == 77 && bytes[1] == 77) {
			// Byte 15 sets where the sub-chunk tag is read; for example, if byte 15 is 4, bytes 20
			// to 22 are compared.
			int start = 16 + bytes[15];

			if (bytes[start] == 65 && bytes[start + 1] == 84
					&& bytes[start + 2] == 82
					|| bytes[start] == 77 && bytes[start + 1] == 84
					&& bytes[start + 2] == 82) {

				type = "audio/adpmc";

			} else if (bytes[start] == 77 && bytes[start + 1] == 77
					&& bytes[start + 2] == 77) {

				type = "audio/smaf-phrase";
			}

		} else if (bytes[0] == -1) {
			type = "audio/mp3";
		}
		return type;
	}


	/**
	 * Supported soft keys
	 */
	public static int leftAction = 2;
	/**
	 * dispatchKey turns 1 into key code -6 and 2 into -7, so the left command sends -7 and the
	 * right command sends -6.
	 */
	public static int rightAction = 1;

	static {
		
		handler = new SoftKeyHandler();
		firstRun = true;
		new Hashtable();
		new Hashtable();

	}
	public static boolean firstRun;


	/**
	 * Its paint is empty; the one built in the static block listens to the commands of setSoftKeys.
	 */
	private static final class SoftKeyHandler extends FullCn implements CommandListener {
	public final synchronized void commandAction(final Command c, 
				final Displayable d) {
			try {
				if (c == getLeftCommand()) {
					dispatchKey(leftAction);
				} else  if (c == getRightCommand()){
					dispatchKey(rightAction);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Simulates a soft key press and release on the canvas in a background thread.
		 */
		public final void dispatchKey(final int key) {
			// firstRun starts true from the static block, and if reading the property fails,
			// enabled keeps its value.
			if (firstRun) {
				try {
					String platform = null;
					if ((platform = System.getProperty("microedition.platform")) != null) {

						if (platform.equals("GX25") || platform.equals("GX15")) {

							// Disable.
							enabled = false;

						}

					}

				} catch (Throwable t) {

				}
				firstRun = false;
			}
			if (enabled) {

				// Each thread sends its own key; pendingAction only records the latest one.
				pendingAction = key;
				// Each dispatch starts its own thread, so the 200 ms sleep between press and
				// release never blocks the command callback; a key other than 1 or 2 starts a
				// thread that does nothing.
				Runnable r = new Runnable() {
					public final void run() {
						KeyCanvas c = MediaConfig.getCanvas();
						if (key == 1) {
							c.pressKey(-6);
							try {
								Thread.sleep(200);
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
							c.releaseKey(-6);
						} else if (key == 2) {
							c.pressKey(-7);
							try {
								Thread.sleep(200);
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
							c.releaseKey(-7);
						}
						
					}
				};
				new Thread(r).start();
	
			}
		}

		public static int pendingAction;
		/**
		 * Never paints.
		 */
		public final void paint(final Graphics g) {
		}
	}
}
