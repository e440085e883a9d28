/*
 * Runs the game's menus, saved settings and unlock progress. The constructor builds a demo race
 * view and a menu screen, loads saved settings and rebuilds the option labels. startApp shows a
 * splash on first start and the menu on resume. commandAction switches on the menu's screenId to
 * the show methods, which pass item arrays and a new screen id to MenuScreen, and to startRace or
 * restartRace, which switch the display to the race view. Progress lives in a track bitmask, track
 * and car counts, per-track lap times and the menu's trackWins array, which saveSettings and
 * loadSettings must handle in the same field order.
 */
package com.bradetro.j2me.colin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ColinMidlet extends MIDlet implements CommandListener {
	/**
	 * Index n is track n everywhere: bit n of unlockedTrackMask, lapTimes[n] and trackWins[n].
	 */
	public static final String[] trackNames = new String[]{"1-NY", "2-Paris", "3-NY II", "4-Paris II", "5-Tokyo", "6-Paris III", "7-Tokyo II", "8-Tokyo III", "9-NY III", "10-Paris IV"};
	public static final String[] carNames = new String[]{"Lotus Elise", "Lotus Elan", "Lotus Elise 111S"};
	public static final String[] placeNames = new String[]{"1st", "2nd", "3rd", "4th"};
	/**
	 * Positions 0 to 6 match the cases of the main-menu switch in commandAction;
	 * refreshOptionLabels may replace this with a six-entry copy.
	 */
	public static String[] mainMenuItems = new String[]{"Continue", "New Race", "Options", "Lap Records", "Help", "Demo", "Quit"};
	/**
	 * Rebuilt by updateTrackList in ascending track order, so a list position maps back to a track
	 * by the same mask scan.
	 */
	public static String[] unlockedTracks;
	/**
	 * A trailing " *" marks a setting as on; commandAction rewrites these entries in place when
	 * one is toggled.
	 */
	public static String[] optionItems;
	public static final String[] helpItems;
	public static String[] unlockedCars;
	public static final String[] controlsText;
	public static final String[] gameplayText;
	public static final String[] carDataText;
	public static final String[] creditsText;
	public static final String[] retryItemsFull;
	public static final String[] retryItemsShort;
	public RaceCanvas raceView;
	public MenuScreen menu;
	public SplashScreen splash;
	public Display display;
	public boolean soundOn;
	public boolean vibraOn;
	public boolean optionsOpen;
	public boolean raceActive;
	/**
	 * Best lap per track in milliseconds, as formatTime reads them; 0 means no record yet.
	 */
	public int[] lapTimes;
	public int trackCount;
	/**
	 * Bit n set means track n can be chosen; the initial value 3 unlocks tracks 0 and 1, matching
	 * trackCount 2.
	 */
	public int unlockedTrackMask;
	/**
	 * The first carCount entries of carNames are unlocked.
	 */
	public int carCount;
	/**
	 * Most recently unlocked track, read by showRaceComplete for its message.
	 */
	public int lastTrack;
	/**
	 * Set by pauseApp so the next startApp brings back the menu instead of replaying the splash.
	 */
	public boolean paused;

	static {
		// The starting lists match the constructor's defaults of two tracks and one car.
		unlockedTracks = new String[]{trackNames[0], trackNames[1]};
		optionItems = new String[]{"Sounds *", "Vibra *"};
		helpItems = new String[]{"Gameplay", "Car Data", "Controls", "Credits"};
		unlockedCars = new String[]{carNames[0]};
		controlsText = new String[]{"Accelerate: 2 \nBrake: 8 \nLeft: 4 \nRight: 6 \nAcc+Turn: 1 and 3 \nBrake+Turn: 7 and 9"};
		gameplayText = new String[]{"Race your chosen Lotus car against 3 opponents on 10 tracks set in New York, Tokyo and Paris.", "Win races to unlock tracks and faster Lotus race cars."};
		carDataText = new String[]{"Lotus Elise (mk I)\nTop Speed: 126mph \n0-60: 5.9 secs", "Lotus Elan \n(Win on 3 tracks to unlock) \nTop Speed: 137mph \n0-60: 6.7 secs", "Lotus Elise 111S (mk III)\n(Win on 6 tracks to unlock) \nTop Speed: 140mph \n0-60: 5.4 secs"};
		creditsText = new String[]{"Copyright © 2003 Example Games Ltd \nwww.gamestudio.example", "All Lotus trademarks used within Lotus City Racing are trademarks of Group Lotus plc and are used under license by Example Games Ltd.", "Game Design: \nAlex Morgan \nProgramming: \nSam Carter \nJo Bennett \nJamie Hale \nPat Dunn \nArtwork: \nRobin Shaw \nProject Management: \nTerry Cole \nQA: \nLee Ford"};
		retryItemsFull = new String[]{"Try Again", "Change Track", "Change Car", "Main Menu"};
		retryItemsShort = new String[]{"Try Again", "Change Track", "Main Menu"};
	}

	public ColinMidlet() {
		this.soundOn = true;
		this.vibraOn = true;
		this.optionsOpen = false;
		this.lapTimes = new int[10];
		this.trackCount = 2;
		this.unlockedTrackMask = 3;
		this.carCount = 1;
		this.raceView = new DemoScreen(this);
		this.display = Display.getDisplay(this);
		this.menu = new MenuScreen(this, mainMenuItems, 0, "Select", "Quit", "Lotus Challenge");
		// loadSettings writes into menu.trackWins, so it must run after the MenuScreen is built;
		// refreshOptionLabels follows so the labels reflect the loaded flags.
		this.loadSettings();
		this.refreshOptionLabels();
	}

	/**
	 * Pushes the sound and vibra flags into GameScreen, forcing off any feature the race view does
	 * not support, and rebuilds optionItems with one entry per supported feature. With neither
	 * feature supported it removes "Options" from the main menu.
	 */
	public void refreshOptionLabels() {
		if(this.raceView.isAudioSupported()) {
			if(this.raceView.isVibraSupported()) {
				GameScreen.setVibrateOn(this.vibraOn);
				GameScreen.setSoundOn(this.soundOn);
				optionItems = new String[2];
				optionItems[0] = this.soundOn?"Sounds *":"Sounds";
				optionItems[1] = this.vibraOn?"Vibra *":"Vibra";
			} else if(this.soundOn) {
				GameScreen.setVibrateOn(false);
				GameScreen.setSoundOn(this.soundOn);
				optionItems = new String[]{"Sounds *"};
			} else {
				GameScreen.setVibrateOn(false);
				GameScreen.setSoundOn(this.soundOn);
				optionItems = new String[]{"Sounds"};
			}
		} else if(this.raceView.isVibraSupported()) {
			GameScreen.setVibrateOn(this.vibraOn);
			GameScreen.setSoundOn(false);
			if(this.vibraOn) {
				optionItems = new String[]{"Vibra *"};
			} else {
				optionItems = new String[]{"Vibra"};
			}
		} else {
			GameScreen.setVibrateOn(false);
			GameScreen.setSoundOn(false);
			// Nothing to configure: drop the "Options" entry from the main menu.
			String[] items = new String[mainMenuItems.length - 1];
			int source = 0;

			int target;
			// When source reaches 2 it is bumped to 3, so entries 0, 1, 3, 4, 5, 6 are copied into
			// the six slots.
			for(target = 0; source < mainMenuItems.length; ++source) {
				if(source == 2) {
					++source;
				}

				items[target] = mainMenuItems[source];
				++target;
			}

			// The main menu now has one less entry, so the positions after "Options" shift down by
			// one; commandAction moves them back before it switches.
			mainMenuItems = items;
		}

	}

	/**
	 * Any Throwable is swallowed, so a failure here leaves whatever was shown before.
	 */
	public void startApp() {
		try {
			if(this.paused) {
				this.paused = false;
				this.menu.suspended = false;
				this.display.setCurrent(this.menu);
			} else {
				this.splash = new SplashScreen(this);
				this.splash.startTimer();
				this.display.setCurrent(this.splash);
				this.menu.init(this);
			}
		} catch (Throwable e) {
			;
		}
	}

	public void pauseApp() {
		this.paused = true;
		this.notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		this.saveSettings();
		this.notifyDestroyed();
	}

	/**
	 * Record layout: sound and vibra as booleans, trackCount as one byte, the track mask as an
	 * int, carCount as one byte, ten lap-time ints, then the win mask. loadSettings reads fields
	 * in this exact order.
	 */
	public void saveSettings() {
		RecordStore store = null;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeBoolean(this.soundOn);
			out.writeBoolean(this.vibraOn);
			out.writeByte(this.trackCount);
			out.writeInt(this.unlockedTrackMask);
			out.writeByte(this.carCount);

			for(int i = 0; i < this.lapTimes.length; ++i) {
				out.writeInt(this.lapTimes[i]);
			}

			// Packs trackWins into bits; wins on tracks 0 and 2 give 1 | 4 = 5.
			int winMask = 0;

			for(int i = 0; i < this.menu.trackWins.length; ++i) {
				if(this.menu.trackWins[i]) {
					winMask |= 1 << i;
				}
			}

			out.writeInt(winMask);
			out.flush();
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore("Colin", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			// Only one record is kept: the first existing record is overwritten, otherwise one is
			// added.
			if(store.getNumRecords() > 0) {
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			String platform;
			// No warning is shown on this particular Nokia 6600 firmware.
			if((platform = System.getProperty("microedition.platform")) == null || !platform.startsWith("Nokia6600/3.42.1")) {
				Alert alert;
				(alert = new Alert("Warning", "Memory shortage: High scores will not be saved.", null, AlertType.WARNING)).setTimeout(10000);
				this.display.setCurrent(alert, this.display.getCurrent());
			}
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				;
			}

		}

	}

	/**
	 * Returns with the defaults if the store does not exist. Fields are assigned as they are read,
	 * so an exception partway through leaves the earlier ones updated and the rest at their
	 * defaults.
	 */
	public void loadSettings() {
		RecordStore store = null;

		try {
			try {
				store = RecordStore.openRecordStore("Colin", false);
			} catch (RecordStoreNotFoundException e) {
				return;
			}

			if(store != null && store.getNumRecords() > 0) {
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
				DataInputStream in = new DataInputStream(bytes);
				this.soundOn = in.readBoolean();
				this.vibraOn = in.readBoolean();
				this.trackCount = in.readByte();
				this.unlockedTrackMask = in.readInt();
				this.carCount = in.readByte();

				for(int i = 0; i < this.lapTimes.length; ++i) {
					this.lapTimes[i] = in.readInt();
				}

				int winMask = in.readInt();

				// Bits only set wins; a clear bit leaves the existing entry unchanged.
				for(int i = 0; i < this.menu.trackWins.length; ++i) {
					if((winMask & 1 << i) != 0) {
						this.menu.trackWins[i] = true;
					}
				}

				// The string lists are rebuilt from the loaded counts and mask so the menus match
				// the restored progress.
				this.updateTrackList();
				this.updateCarList();
			}
		} catch (Exception e) {
			;
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				;
			}

		}

	}

	/**
	 * Stores the lap when there is no record yet or the lap is strictly faster, and returns
	 * whether it was stored. With a record of 65000, a lap of 64990 is stored, but 65000 is not.
	 */
	public boolean updateLapRecord(long lapTime, int track) {
		if(this.lapTimes[track] != 0 && lapTime >= this.lapTimes[track]) {
			return false;
		} else {
			this.lapTimes[track] = (int)lapTime;
			return true;
		}
	}

	/**
	 * Only the first win on a track changes progress: it unlocks track + 2 and may unlock a car.
	 * It returns 0 for no change or a target that was already unlocked, 1 for a car only, 2 for a
	 * track only and 3 for both. A first win on track 0 unlocks track 2, trackCount goes from 2 to
	 * 3, and it returns 2.
	 */
	public int onTrackFinished(int track) {
		if(!this.menu.trackWins[track]) {
			this.menu.trackWins[track] = true;
			track += 2;
			if(track <= 9) {
				int bit;
				if(((bit = 1 << track) & this.unlockedTrackMask) != 0) {
					return 0;
				}

				this.unlockedTrackMask |= bit;
				++this.trackCount;
				this.lastTrack = track;
				this.updateTrackList();
			}

			// Wins on tracks 8 and 9 unlock no track, since 10 and 11 are past 9, so each adds one
			// to the count checked against the car thresholds.
			int bonus = 0;
			if(this.menu.trackWins[8]) {
				++bonus;
			}

			if(this.menu.trackWins[9]) {
				++bonus;
			}

			// Cars unlock when the total reaches 5 or 8; for example, unlocking a fifth track
			// gives 5 and returns 3.
			if(this.trackCount + bonus == 5 || this.trackCount + bonus == 8) {
				++this.carCount;
				this.updateCarList();
				if(track <= 9) {
					return 3;
				}

				return 1;
			}

			if(track <= 9) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * The array is sized by trackCount, so the number of set mask bits must equal trackCount;
	 * onTrackFinished updates both together.
	 */
	public void updateTrackList() {
		this.unlockedTracks = new String[this.trackCount];
		int index = 0;

		for(int track = 0; track < 10; ++track) {
			if((1 << track & this.unlockedTrackMask) != 0) {
				this.unlockedTracks[index] = trackNames[track];
				++index;
			}
		}

	}

	public void updateCarList() {
		this.unlockedCars = new String[this.carCount];

		for(int i = 0; i < this.carCount; ++i) {
			this.unlockedCars[i] = carNames[i];
		}

	}

	/**
	 * Dropping the splash reference frees it. When another screen is current, the menu is
	 * repainted before it is made current, so it does not appear blank.
	 */
	public void showMainMenu() {
		this.splash = null;
		this.menu.showMenu(mainMenuItems, 0, "Select", "Quit", "Main Menu:");
		if(this.display.getCurrent() != this.menu) {
			this.menu.repaint();
			this.menu.serviceRepaints();
			this.display.setCurrent(this.menu);
		}

	}

	public void showPauseMenu() {
		this.menu.pauseMode = true;
		this.menu.showMenu(mainMenuItems, 0, "Select", "Quit", "Main Menu:");
		this.display.setCurrent(this.menu);
	}

	/**
	 * open = true shows the option list. open = false alternates: the first call refreshes the
	 * list and sets optionsOpen, and the next call returns to the main menu and clears the flag.
	 */
	public void toggleOptions(boolean open) {
		if(open) {
			this.menu.showOptionList(optionItems, 2, "Select", "Back", "Options:");
		} else if(this.optionsOpen) {
			this.showMainMenu();
			this.optionsOpen = false;
		} else {
			this.menu.refreshList();
			this.optionsOpen = true;
		}

	}

	/**
	 * Tracks without a record show formatTime(0), which is "0:00.00".
	 */
	public void showLapRecords() {
		String[] names = new String[this.lapTimes.length];
		String[] times = new String[this.lapTimes.length];

		for(int i = 0; i < this.lapTimes.length; ++i) {
			names[i] = trackNames[i];
			times[i] = formatTime(this.lapTimes[i]);
		}

		this.menu.showTable(names, times, 3, null, "Back", "Lap Records:");
	}

	public void showHelp() {
		this.menu.showMenu(helpItems, 4, "Select", "Back", "Help:");
	}

	public void showGameplayHelp() {
		this.menu.showPages(gameplayText, null, 6, "Next", "Back", "Gameplay:");
	}

	/**
	 * If the first car image cannot be loaded, null is passed so the pages are shown without
	 * images.
	 */
	public void showCarData() {
		Image[] images;
		(images = new Image[3])[0] = this.raceView.loadImage(0);
		if(images[0] == null) {
			images = null;
		} else {
			images[1] = this.raceView.loadImage(1);
			images[2] = this.raceView.loadImage(2);
		}

		this.menu.showPages(carDataText, images, 7, "Next", "Back", "Car Data:");
	}

	public void showControls() {
		this.menu.showTextPages(controlsText, null, 8, null, "Back", "Controls:");
	}

	public void showCredits() {
		this.menu.showTextPages(creditsText, null, 9, "Next", "Back", "Credits:");
	}

	/**
	 * Track n gets icon id 3 + n, listed in the same ascending order as unlockedTracks.
	 */
	public void showTrackSelect() {
		int[] icons = new int[this.trackCount];
		int index = 0;

		for(int track = 0; track < 10; ++track) {
			if((1 << track & this.unlockedTrackMask) != 0) {
				icons[index] = 3 + track;
				++index;
			}
		}

		this.menu.showIconList(this.unlockedTracks, 1, "Select", "Back", "Select Track:", icons, 88, 120);
	}

	public void showCarSelect() {
		Image[] images;
		(images = new Image[3])[0] = this.raceView.loadImage(0);
		if(images[0] == null) {
			images = null;
		} else {
			images[1] = this.raceView.loadImage(1);
			images[2] = this.raceView.loadImage(2);
		}

		this.menu.showImageList(this.unlockedCars, 5, "Select", "Back", "Select Car:", images, 88, 144);
	}

	/**
	 * place runs from 1 to 4, indexing placeNames. The unlocked car is the newest,
	 * carNames[carCount - 1], and the unlocked track comes from lastTrack, set by onTrackFinished.
	 */
	public void showRaceComplete(int place, long fastestLap, boolean newRecord, boolean trackUnlocked, boolean carUnlocked, Image image) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("Race Complete!");
		String text = formatMessage("You Finished: {0}", placeNames[place - 1]);
		buffer.append("\n").append(text);
		text = formatMessage("Fastest Lap: {0}", formatTime((int)fastestLap));
		buffer.append("\n").append(text);
		if(newRecord) {
			buffer.append("\n").append("New Lap Record!");
		}

		if(trackUnlocked) {
			text = trackNames[this.lastTrack];
			buffer.append("\n").append(formatMessage("{0} unlocked!", text));
		}

		if(carUnlocked) {
			text = carNames[this.carCount - 1];
			buffer.append("\n").append(formatMessage("{0} unlocked!", text));
		}

		this.menu.showMessage(buffer.toString(), image, 10, "OK", null);
		if(this.display.getCurrent() != this.menu) {
			this.display.setCurrent(this.menu);
		}

		this.raceActive = false;
	}

	public void showRetryMenu() {
		// "Change Car" appears only when more than one car is unlocked; case 11 of commandAction
		// reads the positions to match.
		this.menu.showMenu(this.carCount > 1?retryItemsFull:retryItemsShort, 11, "Select", null, "Try Again?");
	}

	public void startRace() {
		// Only a paused race can be continued.
		if(this.raceView.race == null) {
			return;
		}
		// Unlike restartRace, this keeps the existing race: it reallocates its buffers and reloads
		// images with true instead of calling loadGame.
		this.menu.close();
		this.raceView.loading = true;
		this.raceView.progress = 3;
		this.display.setCurrent(this.raceView);
		this.raceView.race.allocateBuffers();
		this.raceView.loadImages(true);
		this.raceView.resumeGame();
		this.raceView.loading = false;
		this.raceActive = true;
		LinkedEntity.loopThread = null;
	}

	/**
	 * Builds a new race with loadGame and clears the race view's paused flag before resuming.
	 */
	public void restartRace() {
		this.menu.close();
		this.raceView.loading = true;
		this.raceView.progress = 0;
		this.display.setCurrent(this.raceView);
		this.raceView.loadGame();
		this.raceView.loadImages(false);
		this.raceView.paused = false;
		this.raceView.resumeGame();
		this.raceView.loading = false;
		this.raceActive = true;
		LinkedEntity.loopThread = null;
	}

	/**
	 * Commands are ignored while the race view is loading. "Back" goes to the parent screen of the
	 * current screenId, other commands act on selectedIndex, and a command from any other
	 * displayable returns to the main menu. Exceptions are swallowed.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if(!this.raceView.loading) {
			try {
				if(displayable == this.menu) {
					if(command.getLabel().equals("Back")) {
						switch(this.menu.screenId) {
						case 0:
							this.destroyApp(true);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							this.showMainMenu();
							break;
						case 5:
							this.showTrackSelect();
							break;
						case 6:
						case 7:
						case 8:
						case 9:
							this.showHelp();
						}
					} else {
						switch(this.menu.screenId) {
						case 0:
							int item = this.menu.selectedIndex;
							// Without "Options" the later entries sit one position higher.
							if(item >= 2 && !mainMenuItems[2].equals("Options")) {
								++item;
							}

							switch(item) {
							case 0:
								this.startRace();
								break;
							case 1:
								this.showTrackSelect();
								break;
							case 2:
								this.toggleOptions(true);
								break;
							case 3:
								this.showLapRecords();
								break;
							case 4:
								this.showHelp();
								break;
							case 5:
								this.raceView.startDemo();
								break;
							case 6:
								this.destroyApp(true);
							}
							break;
						case 1:
							int selected = this.menu.selectedIndex;
							int count = 0;

							// Map the list position to the index of the unlocked track.
							int track;
							// With mask 0b1011 (tracks 0, 1, 3) and selected 2, count reaches 3 at
							// track 3, so stage becomes 3.
							for(track = 0; track < 10; ++track) {
								if((this.unlockedTrackMask & 1 << track) != 0) {
									++count;
									if(count > selected) {
										break;
									}
								}
							}

							this.raceView.stage = track;
							this.showCarSelect();
							break;
						case 2:
							// Without sound support the only entry is "Vibra".
							switch(this.raceView.isAudioSupported()?this.menu.selectedIndex:1) {
							case 0:
								if(this.soundOn) {
									optionItems[0] = "Sounds";
									this.soundOn = false;
								} else {
									optionItems[0] = "Sounds *";
									this.soundOn = true;
								}

								GameScreen.setSoundOn(this.soundOn);
								this.menu.playMusic(1);
								break;
							case 1:
								if(this.vibraOn) {
									// Vibra is the last entry: index 1 when sound is also listed,
									// index 0 when it is the only one.
									optionItems[optionItems.length - 1] = "Vibra";
									this.vibraOn = false;
								} else {
									optionItems[optionItems.length - 1] = "Vibra *";
									this.vibraOn = true;
								}

								GameScreen.setVibrateOn(this.vibraOn);
								this.menu.vibrate(100, 100);
							}
							break;
						case 3:
						default:
							break;
						case 4:
							// After a help page is opened, control falls through to the shared
							// break of cases 6 to 9.
							if(this.menu.selectedIndex == 0) {
								this.showGameplayHelp();
							} else if(this.menu.selectedIndex == 1) {
								this.showCarData();
							} else if(this.menu.selectedIndex == 2) {
								this.showControls();
							} else if(this.menu.selectedIndex == 3) {
								this.showCredits();
							}
						case 6:
						case 7:
						case 8:
						case 9:
							break;
						case 5:
							this.raceView.carType = this.menu.selectedIndex;
							this.restartRace();
							break;
						case 10:
							this.showRetryMenu();
							break;
						case 11:
							// Positions 0 and 1 mean the same in both retry menus; 2 and 3 depend
							// on which menu showRetryMenu chose.
							if(this.menu.selectedIndex == 0) {
								this.restartRace();
							} else if(this.menu.selectedIndex == 1) {
								this.showTrackSelect();
							}

							if(this.carCount > 1) {
								if(this.menu.selectedIndex == 2) {
									this.showCarSelect();
								} else if(this.menu.selectedIndex == 3) {
									this.showMainMenu();
								}
							} else if(this.menu.selectedIndex == 2) {
								this.showMainMenu();
							}
							break;
						case 12:
							this.showMainMenu();
							break;
						case 13:
							this.restartRace();
						}

					}
				} else {
					this.showMainMenu();
				}
			} catch (Exception e) {
				;
			}
		}

	}

	/**
	 * Turns milliseconds into m:ss.hh with unpadded minutes. 83456 gives 456 / 10 = 45 hundredths,
	 * so digits 4 and 5, and 83 seconds, so 1 minute and 23 seconds: "1:23.45".
	 */
	public static final String formatTime(int time) {
		StringBuffer buffer = new StringBuffer();
		int hundredths = time % 1000 / 10;
		int tenths = hundredths / 10;
		hundredths %= 10;
		int seconds = time / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		int tensOfSeconds = seconds / 10;
		seconds %= 10;
		buffer.append(minutes).append(":").append(tensOfSeconds).append(seconds);
		buffer.append(".").append(tenths).append(hundredths);
		return buffer.toString();
	}

	/**
	 * Replaces the first "{0}" with value; the pattern must contain "{0}", or indexOf returns -1
	 * and substring throws.
	 */
	public static final String formatMessage(String pattern, String value) {
		int index = pattern.indexOf("{0}");
		String prefix = pattern.substring(0, index);
		String suffix = pattern.substring(index + "{0}".length(), pattern.length());
		return prefix + value + suffix;
	}

	/**
	 * Prints a fixed string; the MIDlet lifecycle methods do not call this.
	 */
	public static final void main(String[] args) {
		System.out.println("Pbyva ol Xhwh 30/09/2003");
	}
}
