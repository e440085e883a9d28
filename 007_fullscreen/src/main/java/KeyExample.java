/*
 * Shows, for every key press and release, what KeyCanvas, GameKeys and the key code itself report,
 * and installs two soft-key commands through MediaConfig. Below that it lists
 * MediaConfig.detectAudioType results for eight byte headers and whether two samples played under
 * their detected types. startApp fills types and audio on the Screen before making it current, so
 * paint only reads strings.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Example of the key and media helpers: for each key it shows the code, its
 * KeyCanvas action, name and reverse key, and GameKeys' action ('0' toggles
 * the native map). The two commands press and release a soft key through
 * MediaConfig's handler. Below, the audio type detected for one header of
 * each kind, and whether a WAV and a MIDI played with their detected types.
 */
public class KeyExample extends MIDlet {

	/**
	 * Builds a 44-byte WAV header followed by 1600 sample bytes; (i & 16) * 8 is 0 or 128,
	 * switching every 16 bytes.
	 */
	static byte[] wav() {
		byte[] b = new byte[44 + 1600];
		String h = "RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0\1\0\100\37\0\0\100\37\0\0\1\0\10\0data";
		for (int i = 0; i < b.length; ++i) {
			b[i] = i < h.length() ? (byte) h.charAt(i) : (byte) ((i & 16) * 8);
		}
		// The RIFF size, length minus 8 or 1636, and the data size, length minus 44 or 1600, are
		// written little-endian into their low two bytes: 1636 gives 100 and 6.
		b[4] = (byte) (b.length - 8);
		b[5] = (byte) ((b.length - 8) >> 8);
		b[40] = (byte) (b.length - 44);
		b[41] = (byte) ((b.length - 44) >> 8);
		return b;
	}

	static final byte[] MIDI = "MThd\0\0\0\6\0\0\0\1\0\140MTrk\0\0\0\14\0\220\74\144\140\200\74\100\0\377\57\0".getBytes();

	static final class Screen extends KeyCanvas {
		String key = "", audio = "";
		String[] types = new String[8];

		protected void keyPressed(int code) {
			show("press", code);
			if (code == KEY_NUM0) {
				GameKeys.useNative = !GameKeys.useNative;
			}
		}

		protected void keyReleased(int code) {
			show("release", code);
		}

		void show(String what, int code) {
			int action = getGameAction(code);
			key = what + " " + code + " " + getKeyName(code) + "\naction " + action + " key "
					+ getKeyCode(action) + "\nGameKeys " + GameKeys.mapGameAction(this, code)
					+ (GameKeys.useNative ? " native" : "");
			repaint();
		}

		public void paint(Graphics g) {
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			String text = key + "\n" + audio;
			for (int i = 0; i < types.length; ++i) {
				// Even entries start a new line and odd ones follow after a space, giving four
				// lines of two types.
				text += (i % 2 == 0 ? "\n" : " ") + types[i];
			}
			int y = 0;
			// Because s may equal the length, text ending in a newline still draws one empty last
			// line.
			for (int s = 0, e; s <= text.length(); s = e + 1, y += f.getHeight()) {
				e = text.indexOf('\n', s);
				if (e < 0) {
					e = text.length();
				}
				g.drawString(text.substring(s, e), 1, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected void startApp() {
		GameKeys.initDisplay(this);
		Screen s = new Screen();
		s.setFullScreenMode(false);
		MediaConfig.setSoftKeys(s, new Command("Left", Command.BACK, 1), new Command("Right", Command.OK, 2));
		byte[] mm = "MMMD\0\0\0\0\0\0\0\0\0\0\0\0ATR".getBytes();
		byte[][] headers = {wav(), "RIFF\0\0\0\0QLCM".getBytes(), MIDI, "#!AMR\n\0\0\0".getBytes(), mm,
				"MMMD\0\0\0\0\0\0\0\0\0\0\0\1\0MMM".getBytes(), new byte[] {-1, -5, 0, 0, 0, 0, 0, 0, 0},
				"OggS\0\0\0\0\0".getBytes()};
		for (int i = 0; i < headers.length; ++i) {
			// substring(6) drops the six-character audio/ prefix of the detected type.
			s.types[i] = MediaConfig.detectAudioType(headers[i]).substring(6);
		}
		s.audio = play(headers[0]) + " " + play(MIDI);
		Display.getDisplay(this).setCurrent(s);
	}

	/**
	 * Any exception from creating or starting the player is reported as fail next to the type.
	 */
	static String play(byte[] data) {
		String type = MediaConfig.detectAudioType(data);
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
			p.start();
			return type.substring(6) + " ok";
		} catch (Exception e) {
			return type.substring(6) + " fail";
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
