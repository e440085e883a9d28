/*
 * Provides a full-screen canvas base that, when built, keeps the MIDlet's Display in a static
 * field and loads MIDI tracks from an indexed resource. It then plays those tracks through the
 * Mobile Media API, gates vibration on a static flag and builds images by number. Because display
 * is static and set only in the constructor, vibrate needs a GameScreen to exist first. Car images
 * are made by loading two other numbered images and drawing them over a solid colour. Every load
 * and playback error is caught and yields null or silence.
 */
package com.bradetro.j2me.colin;

import com.telrivia.fullscreen.FullCn;
import com.bradetro.j2me.io.IndexedResourceReader;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends FullCn {
	private boolean compactMode;

	public byte[][] midiData;
	public static Player midiPlayer;

	public static Display display;
	private static boolean soundOn;
	private static boolean vibrateOn;

	private static final String[] menuImageNames = {"/res/q", "/res/r", "/res/s"};
	private static final int[] imageOffsetX = {144, 114, 20, 0, 38, 32, 83, 137, 109, 63};
	private static final int[] imageOffsetY = {19, 27, 21, 27, 20, 29, 22, 22, 13, 25};
	private static final String[] trackImageNames = {"/res/a", "/res/b", "/res/c"};

	public GameScreen(boolean compact, MIDlet midlet) {
		compactMode = compact;
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);
		loadResources(false);
	}

	public static final boolean isAudioSupported() {
		return true;
	}

	public static final boolean isVibraSupported() {
		return true;
	}

	public static void setSoundOn(boolean enabled) {
		soundOn = enabled;
	}

	public void playMusic(int index) {
		// Track 0 plays only in compact mode. Any earlier player is stopped and released before a
		// new one is built from the in-memory bytes. The whole sequence is inside the catch, so an
		// index past the loaded tracks, or a player error, leaves no music instead of throwing.
		if (soundOn && (index != 0 || compactMode)) {
			try {
				if (midiPlayer != null) {
					midiPlayer.stop();
					midiPlayer.deallocate();
					midiPlayer.close();
					midiPlayer = null;
				}
				ByteArrayInputStream stream = new ByteArrayInputStream(midiData[index]);
				midiPlayer = Manager.createPlayer(stream, "audio/midi");
				midiPlayer.realize();
				midiPlayer.prefetch();
				midiPlayer.start();
				stream.close();
				System.gc();
			} catch (Exception e) {
			}
		}
	}

	public void onIdle() {
	}

	public static void setVibrateOn(boolean enabled) {
		vibrateOn = enabled;
	}

	/**
	 * intensity is not used; duration is multiplied by five to give milliseconds, so vibrate(100,
	 * 30) vibrates for 150 ms.
	 */
	public static void vibrate(int intensity, int duration) {
		if (vibrateOn) {
			display.vibrate(5 * duration);
		}
	}

	public static void onStart() {
	}

	public static Image loadImage(int index) {
		Image result = null;
		try {
			// Indices 0 to 2 read the record with the same number. Indices 3 to 12 build a car
			// image with colour index index - 3, which runs 0 to 9 and matches the ten offset
			// entries; e.g. 8 combines images 20 and 14 with colour 5. Unlisted indices and any
			// failure return null.
			switch (index) {
			case 0: // fallthrough
			case 1: // fallthrough
			case 2: {
				IndexedResourceReader reader = new IndexedResourceReader("/res/z");
				byte[] imgData = reader.readRecordAt(index);
				result = Image.createImage(imgData, 0, imgData.length);
				reader.close();
				break;
			}
			case 3: // fallthrough
			case 5: // fallthrough
			case 11:
				result = buildCarImage(19, 13, index - 3);
				break;
			case 4: // fallthrough
			case 6: // fallthrough
			case 8: // fallthrough
			case 12:
				result = buildCarImage(20, 14, index - 3);
				break;
			case 7: // fallthrough
			case 9: // fallthrough
			case 10:
				result = buildCarImage(21, 15, index - 3);
				break;
			case 13: // fallthrough
			case 14: // fallthrough
			case 15:
				result = Image.createImage(trackImageNames[index - 13]);
				break;
			case 19: // fallthrough
			case 20: // fallthrough
			case 21:
				result = Image.createImage(menuImageNames[index - 19]);
				break;
			}
		} catch (Throwable t) {
		}
		return result;
	}

	public static TrackView createTrack(Racer playerCar, int trackVariant, byte[] layerData) {
		return new StripeTrackView(playerCar, trackVariant, layerData);
	}

	private void loadResources(boolean softkeyDisabled) {
		try {
			IndexedResourceReader reader = new IndexedResourceReader("/res/h");
			// Compact mode keeps records 0 to 2; otherwise eight records are read in sequence
			// after seeking to position 3. A failure part-way leaves midiData partly filled, or
			// null if the reader cannot be opened.
			if (compactMode) {
				midiData = new byte[3][];
				midiData[0] = reader.readRecordAt(0);
				midiData[1] = reader.readRecordAt(1);
				midiData[2] = reader.readRecordAt(2);
			} else {
				midiData = new byte[8][];
				reader.seekRecord(3);
				for (int i = 0; i < 8; i++) {
					midiData[i] = reader.readRecord();
				}
			}
			reader.close();
		} catch (Throwable t) {
		}
	}

	private static Image buildCarImage(int topIndex, int bottomIndex, int colorIndex) {
		Image top = loadImage(topIndex);
		Image bottom = loadImage(bottomIndex);
		// The 126 by 64 result shows a window of both sources, drawn at negative offsets chosen by
		// colorIndex (index 0 draws at -144, -19). The bottom image is moved down by the height
		// difference so its lower edge lines up with the top image's. If either source failed to
		// load, the null access is caught in loadImage, which returns null.
		Image dest = Image.createImage(126, 64);
		Graphics g = dest.getGraphics();
		g.setColor(TrackPalette.brightShades[colorIndex]);
		g.fillRect(0, 0, 126, 64);
		int heightDiff = top.getHeight() - bottom.getHeight();
		g.drawImage(top, -imageOffsetX[colorIndex], -imageOffsetY[colorIndex], Graphics.TOP | Graphics.LEFT);
		g.drawImage(bottom, -imageOffsetX[colorIndex], -imageOffsetY[colorIndex] + heightDiff, Graphics.TOP | Graphics.LEFT);
		return dest;
	}
}
