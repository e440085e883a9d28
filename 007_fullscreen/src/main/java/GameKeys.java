/*
 * Translates raw key codes into game actions for a FullCn canvas. mapGameAction either defers
 * entirely to the canvas when useNative is set, or checks a fixed table first and asks the canvas
 * only about codes the table lacks. On either path, if the canvas throws, the result is 999.
 */
import com.telrivia.fullscreen.FullCn;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameKeys {
	/**
	 * Initialize the display.
	 */
	public static final void initDisplay(final MIDlet midlet) {
		Display.getDisplay(midlet);
	}

	static {
		new Hashtable();
	}

	/**
	 * Read on every call to mapGameAction, so setting it takes effect on the next call and skips
	 * the table.
	 */
	public static boolean useNative = false;

	/**
	 * Map key code to game action.
	 */
	public static final int mapGameAction(final FullCn canvas, final int keyCode) {
		// Use native map
		if (useNative) {
			try {
				return canvas.getGameAction(keyCode);
			} catch (Exception exc) {
				System.out.println("invalid getGameAction key");
				return 999;
			}
		}
		// Use our map
		int keyCodeAndGameCode[][] = new int[][] {
			{-1, Canvas.UP},
				{-4, Canvas.RIGHT},
				{-2, Canvas.DOWN},
				{-3, Canvas.LEFT},
				{-6, 0},
				{-7, 0},
				{-5, Canvas.FIRE},
				{-10, Canvas.FIRE},
				{Canvas.KEY_NUM1, 0},
				{Canvas.KEY_NUM2, Canvas.UP},
				{Canvas.KEY_NUM3, 0},
				{Canvas.KEY_NUM4, Canvas.LEFT},
				{Canvas.KEY_NUM5, Canvas.FIRE},
				{Canvas.KEY_NUM6, Canvas.RIGHT},
				{Canvas.KEY_NUM7, Canvas.GAME_A},
				{Canvas.KEY_NUM8, Canvas.DOWN},
				{Canvas.KEY_NUM9, Canvas.GAME_B},
				{Canvas.KEY_NUM0, 0},
				{Canvas.KEY_STAR, Canvas.GAME_C},
				{Canvas.KEY_POUND, Canvas.GAME_D},
			};
		// The table is scanned in order and the first match wins; for example, KEY_NUM8 gives
		// DOWN, while -6 and KEY_NUM3 give 0.
		for (int i = 0; i < keyCodeAndGameCode.length; ++i) {
			if (keyCodeAndGameCode[i][0] == keyCode) {
				return keyCodeAndGameCode[i][1];
			}
		}

		// unknown key
		int gameAction = 999;
		try {
			gameAction = canvas.getGameAction(keyCode);
		} catch (Exception e) {
		}
		return gameAction;
	}
}
