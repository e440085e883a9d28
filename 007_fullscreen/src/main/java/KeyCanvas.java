/*
 * A full-screen canvas that reports a 128 by 116 area and replaces the key-code conversions with
 * fixed tables, falling back to Canvas only for codes the tables lack. pressKey and releaseKey
 * expose keyPressed and keyReleased, so code outside the class, such as the soft-key threads in
 * MediaConfig, can inject key events.
 */
import com.telrivia.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeyCanvas extends FullCn {

	/**
	 * Overrides FullCn's height of 96; the width of 128 is inherited unchanged.
	 */
	public final int getHeight() {
		return 116;
	}

	public void paint(final Graphics g) {
	}

	public final int getGameAction(final int keyCode) {
		// Unlike the table in GameKeys, this one maps -6 and -7 to LEFT and RIGHT and has no entry
		// for -10, so -10 falls through to super.
		int[][] keyCodeAndGameCode = new int[][] {{-1, Canvas.UP},
				{-4, Canvas.RIGHT}, {-2, Canvas.DOWN},
				{-3, Canvas.LEFT}, {-6, Canvas.LEFT},
				{-7, Canvas.RIGHT}, {-5, Canvas.FIRE},
				{KEY_NUM1, 0}, {KEY_NUM2, Canvas.UP},
				{KEY_NUM3, 0}, {KEY_NUM4, Canvas.LEFT},
				{KEY_NUM5, Canvas.FIRE}, {KEY_NUM6, Canvas.RIGHT},
				{KEY_NUM7, Canvas.GAME_A}, {KEY_NUM8, Canvas.DOWN},
				{KEY_NUM9, Canvas.GAME_B}, {KEY_NUM0, 0},
				{KEY_STAR, Canvas.GAME_C}, {KEY_POUND, Canvas.GAME_D},};

		for (int i = 0; i < keyCodeAndGameCode.length; ++i) {
			if (keyCodeAndGameCode[i][0] == keyCode) {
				return keyCodeAndGameCode[i][1];
			}
		}

		return super.getGameAction(keyCode);
	}

	public final int getKeyCode(final int gameAction) {
		// The inverse of getGameAction for the listed actions. Action 0 maps back to KEY_NUM1, the
		// first key whose action is 0, so KEY_NUM3 and KEY_NUM0 are never returned from this
		// table.
		int[][] keyCodeAndGameCode = new int[][] {
				{0, Canvas.KEY_NUM1}, {UP, Canvas.KEY_NUM2},
				{LEFT, Canvas.KEY_NUM4}, {FIRE, Canvas.KEY_NUM5},
				{RIGHT, Canvas.KEY_NUM6}, {GAME_A, Canvas.KEY_NUM7},
				{DOWN, Canvas.KEY_NUM8}, {GAME_B, Canvas.KEY_NUM9},
				{GAME_C, Canvas.KEY_STAR}, {GAME_D, Canvas.KEY_POUND},};
		for (int i = 0; i < keyCodeAndGameCode.length; ++i) {
			if (keyCodeAndGameCode[i][0] == gameAction) {
				return keyCodeAndGameCode[i][1];
			}
		}
		return super.getKeyCode(gameAction);
	}

	public final String getKeyName(final int keyCode) {
		String keyName;

		switch (keyCode) {
			case Canvas.KEY_NUM1:
				keyName = "1";
				break;

			case Canvas.KEY_NUM2:
				keyName = "2";
				break;

			case Canvas.KEY_NUM3:
				keyName = "3";
				break;

			case Canvas.KEY_NUM4:
				keyName = "4";
				break;

			case Canvas.KEY_NUM5:
				keyName = "5";
				break;

			case Canvas.KEY_NUM6:
				keyName = "6";
				break;

			case Canvas.KEY_NUM7:
				keyName = "7";
				break;

			case Canvas.KEY_NUM8:
				keyName = "8";
				break;

			case Canvas.KEY_NUM9:
				keyName = "9";
				break;

			case Canvas.KEY_NUM0:
				keyName = "0";
				break;

			case Canvas.KEY_STAR:
				keyName = "ASTERISK";
				break;

			case Canvas.KEY_POUND:
				keyName = "POUND";
				break;

			case -1:
				keyName = "UP";
				break;

			case -2:
				keyName = "DOWN";
				break;

			case -3:
				keyName = "LEFT";
				break;

			case -4:
				keyName = "RIGHT";
				break;

			case -6:
				keyName = "SOFT1";
				break;

			case -7:
				keyName = "SOFT2";
				break;

			case -10:
				keyName = "FIRE";
				break;
				
			// Unlisted codes, including -5, get an empty name instead of going to
			// Canvas.getKeyName.
			default:
				keyName = "";
				break;
		}

		return keyName;
	}

	/**
	 * Simulate a Key press
	 */
	public final void pressKey(final int key) {
		keyPressed(key);
	}

	/**
	 * Simulate a Key release
	 */
	public final void releaseKey(final int key) {
		keyReleased(key);
	}

	public KeyCanvas() {
		// Repeats the call that FullCn's constructor already makes.
		setFullScreenMode(true);
	}

}
