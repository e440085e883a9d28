/*
 * Draws every menu-style screen on a 176×204 canvas and turns key presses into commands for
 * ColinMidlet. Each show method resets state through setScreen to one of four layouts (list,
 * table, paged text, message) and then starts a 200 ms refresh timer. That timer repaints while
 * the canvas is shown, and close cancels it before another screen takes over. Lists given image
 * ids fetch the picture for the current selection on an ImageLoaderThread, and paint draws
 * previewImage for them. Paged text is wrapped by drawWrappedText, and paint keeps the resulting
 * line count in scrollCount so that key handling can limit scrolling.
 */
package com.bradetro.j2me.colin;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen menu canvas for every list, table, text page and message of the game. The left soft
 * key or select sends the left label to ColinMidlet.commandAction, the right soft key sends "Back".
 */
public class MenuScreen extends GameScreen {
	private static final int LIST = 0;
	private static final int TABLE = 1;
	private static final int PAGES = 2;
	private static final int MESSAGE = 3;
	public boolean suspended;
	public boolean pauseMode;
	public boolean[] trackWins;
	public int screenId;
	public int selectedIndex;
	public Font font;
	public Image previewImage;
	private Font titleFont;
	private ColinMidlet midlet;
	private Command backCommand;
	private Timer timer;
	private ImageLoaderThread loader;
	private int kind;
	private String[] items;
	private String[] values;
	private Image[] images;
	private int[] imageIds;
	private int imageX;
	private int imageY;
	private String leftLabel;
	private String rightLabel;
	private String title;
	/**
	 * Index into items of the page shown; MESSAGE is painted by the PAGES branch and stays on page
	 * 0.
	 */
	private int page;
	/**
	 * First visible row for lists; for text, the number of lines scrolled up.
	 */
	private int scroll;
	/**
	 * Set only by paint; before the first paint it is 0, so text cannot scroll.
	 */
	private int scrollCount;

	public MenuScreen(ColinMidlet midlet, String[] items, int screenId, String leftLabel, String rightLabel, String title) {
		super(true, midlet);
		this.midlet = midlet;
		this.trackWins = new boolean[10];
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.backCommand = new Command("Back", Command.BACK, 1);
		// The constructor only sets up an empty list; init or a show method starts the timer.
		this.setScreen(LIST, items, screenId, leftLabel, rightLabel, title);
	}

	public void init(ColinMidlet midlet) {
		this.midlet = midlet;
		this.startTimer();
	}

	/**
	 * Stops the refresh timer and drops the pictures before a race or the demo takes the screen.
	 */
	public void close() {
		if(this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		this.previewImage = null;
		this.images = null;
		System.gc();
	}

	public void prepare() {
		this.close();
	}

	public void tick() {
		// suspended follows showNotify and hideNotify, so the timer does not repaint a hidden
		// menu.
		if(!this.suspended && this.isShown()) {
			this.repaint();
		}
	}

	protected void showNotify() {
		this.suspended = false;
	}

	protected void hideNotify() {
		this.suspended = true;
	}

	private void startTimer() {
		// The null check keeps a single timer, so repeated show calls do not stack refresh tasks;
		// close sets it back to null for the next show.
		if(this.timer == null) {
			this.timer = new Timer();
			this.timer.schedule(new MenuRefreshTask(this, this), 200L, 200L);
		}
	}

	/**
	 * Every layout switch clears the extra arrays, the preview, the selection and the page, so
	 * nothing from the previous screen is painted with the new items.
	 */
	private void setScreen(int kind, String[] items, int screenId, String leftLabel, String rightLabel, String title) {
		this.kind = kind;
		this.items = items;
		this.screenId = screenId;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.title = title;
		this.values = null;
		this.images = null;
		this.imageIds = null;
		this.previewImage = null;
		this.selectedIndex = 0;
		this.page = 0;
		this.scroll = 0;
	}

	private void show() {
		this.startTimer();
		this.repaint();
	}

	public void showMenu(String[] items, int screenId, String leftLabel, String rightLabel, String title) {
		this.setScreen(LIST, items, screenId, leftLabel, rightLabel, title);
		this.show();
	}

	public void showOptionList(String[] items, int screenId, String leftLabel, String rightLabel, String title) {
		// The labels are changed in place by the caller, so the list is painted from the same array.
		this.showMenu(items, screenId, leftLabel, rightLabel, title);
	}

	public void refreshList() {
		this.repaint();
	}

	public void showTable(String[] names, String[] values, int screenId, String leftLabel, String rightLabel, String title) {
		this.setScreen(TABLE, names, screenId, leftLabel, rightLabel, title);
		this.values = values;
		this.show();
	}

	public void showPages(String[] pages, Image[] images, int screenId, String leftLabel, String rightLabel, String title) {
		this.setScreen(PAGES, pages, screenId, leftLabel, rightLabel, title);
		this.images = images;
		this.show();
	}

	public void showTextPages(String[] pages, String[] extra, int screenId, String leftLabel, String rightLabel, String title) {
		this.showPages(pages, null, screenId, leftLabel, rightLabel, title);
	}

	public void showIconList(String[] items, int screenId, String leftLabel, String rightLabel, String title, int[] imageIds, int x, int y) {
		this.setScreen(LIST, items, screenId, leftLabel, rightLabel, title);
		this.imageIds = imageIds;
		this.imageX = x;
		this.imageY = y;
		this.loadPreview();
		this.show();
	}

	public void showImageList(String[] items, int screenId, String leftLabel, String rightLabel, String title, Image[] images, int x, int y) {
		this.setScreen(LIST, items, screenId, leftLabel, rightLabel, title);
		this.images = images;
		this.imageX = x;
		this.imageY = y;
		this.show();
	}

	public void showMessage(String text, Image image, int screenId, String leftLabel, String rightLabel) {
		this.setScreen(MESSAGE, new String[]{text}, screenId, leftLabel, rightLabel, "");
		if(image != null) {
			this.images = new Image[]{image};
		}

		this.show();
	}

	/**
	 * Needs imageIds to be non-null and indexed by selectedIndex; reusing a live loader avoids a
	 * new thread on every key press while scrolling.
	 */
	private void loadPreview() {
		// A loader still running picks up the new value before it ends.
		if(this.loader != null && this.loader.isAlive()) {
			this.loader.imageId = this.imageIds[this.selectedIndex];
		} else {
			this.loader = new ImageLoaderThread(this, this);
			this.loader.imageId = this.imageIds[this.selectedIndex];
			this.loader.start();
		}
	}

	public void KEYPRESSED(int keyCode) {
		// Any key postpones the idle demo.
		this.midlet.raceView.postponeDemo();
		int action = this.getGameAction(keyCode);
		// Key codes 21 and 20 and the fire action all act as the left soft key; a null label
		// disables it.
		if(keyCode == 21 || keyCode == 20 || action == FIRE) {
			if(this.leftLabel != null) {
				// On paged text a "Next" label turns the page locally and wraps: with 3 pages,
				// page 2 goes back to 0.
				if(this.kind == PAGES && this.leftLabel.equals("Next")) {
					this.page = (this.page + 1) % this.items.length;
					this.scroll = 0;
				} else {
					this.midlet.commandAction(new Command(this.leftLabel, Command.SCREEN, 1), this);
				}
			}
		} else if(keyCode == 22) {
			// The shared Back command is sent whatever the right label reads.
			if(this.rightLabel != null) {
				this.midlet.commandAction(this.backCommand, this);
			}
		} else if(action == UP || action == DOWN) {
			int step = action == UP ? -1 : 1;
			if(this.kind == LIST) {
				// Adding items.length before the modulo keeps the index positive: with 7 items, UP
				// from 0 gives (0 - 1 + 7) % 7 = 6.
				this.selectedIndex = (this.selectedIndex + step + this.items.length) % this.items.length;
				if(this.imageIds != null) {
					this.loadPreview();
				}
			} else if(this.kind != TABLE && this.scroll + step >= 0 && this.scroll + step < this.scrollCount) {
				// Text scrolls only while the offset stays within 0 to scrollCount - 1; tables
				// never scroll.
				this.scroll += step;
			}
		}

		this.repaint();
	}

	public void paint(Graphics g) {
		// An 18-pixel title bar at the top, an 18-pixel soft-key bar from y 186, content between.
		g.setClip(0, 0, 176, 204);
		g.setColor(0x001133);
		g.fillRect(0, 0, 176, 204);
		g.setColor(0x3366cc);
		g.fillRect(0, 0, 176, 18);
		g.fillRect(0, 186, 176, 18);
		g.setColor(0xffffff);
		g.setFont(this.titleFont);
		g.drawString(this.title, 88, 2, Graphics.TOP | Graphics.HCENTER);
		g.setFont(this.font);
		if(this.leftLabel != null) {
			g.drawString(this.leftLabel, 3, 203, Graphics.BOTTOM | Graphics.LEFT);
		}

		if(this.rightLabel != null) {
			g.drawString(this.rightLabel, 173, 203, Graphics.BOTTOM | Graphics.RIGHT);
		}

		int lineHeight = this.font.getHeight() + 2;
		if(this.kind == LIST) {
			// Without image ids, images is indexed by the selection, so it must be as long as
			// items.
			Image picture = this.imageIds != null ? this.previewImage : (this.images != null ? this.images[this.selectedIndex] : null);
			// With a picture, rows stop 34 pixels above its centre. A 13-pixel font gives 17-pixel
			// rows, so with no picture (184 - 22) / 17 = 9 rows fit.
			int bottom = this.imageIds != null || this.images != null ? this.imageY - 34 : 184;
			int visible = (bottom - 22) / (lineHeight + 2);
			// Scroll follows the selection: with 9 rows and selectedIndex 10, scroll becomes 10 -
			// 9 + 1 = 2, showing rows 2 to 10.
			if(this.selectedIndex < this.scroll) {
				this.scroll = this.selectedIndex;
			} else if(this.selectedIndex >= this.scroll + visible) {
				this.scroll = this.selectedIndex - visible + 1;
			}

			for(int i = this.scroll; i < this.items.length && i < this.scroll + visible; ++i) {
				int y = 22 + (i - this.scroll) * (lineHeight + 2);
				if(i == this.selectedIndex) {
					g.setColor(0xffcc00);
					g.fillRect(8, y, 160, lineHeight);
					g.setColor(0);
				} else {
					g.setColor(0xffffff);
				}

				g.drawString(this.items[i], 88, y + 1, Graphics.TOP | Graphics.HCENTER);
			}

			if(picture != null) {
				g.drawImage(picture, this.imageX, this.imageY, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else if(this.kind == TABLE) {
			for(int i = 0; i < this.items.length; ++i) {
				// Table rows are lineHeight - 1 apart and never scroll; values needs at least as
				// many entries as names.
				int y = 22 + i * (lineHeight - 1);
				g.drawString(this.items[i], 6, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(this.values[i], 170, y, Graphics.TOP | Graphics.RIGHT);
			}
		} else {
			int top = 24;
			// A page's picture sits at the top and pushes the text down by its height plus 4.
			if(this.images != null && this.images[this.page] != null) {
				g.drawImage(this.images[this.page], 88, top, Graphics.TOP | Graphics.HCENTER);
				top += this.images[this.page].getHeight() + 4;
			}

			if(this.items.length > 1) {
				g.drawString((this.page + 1) + "/" + this.items.length, 88, 203, Graphics.BOTTOM | Graphics.HCENTER);
			}

			// The clip keeps scrolled text between the picture and the bottom bar. With top 24,
			// 15-pixel lines and 14 lines of text, 160 / 15 = 10 lines fit, so scrollCount = 14 -
			// 10 + 1 = 5 and scroll runs 0 to 4.
			g.setClip(0, top, 176, 184 - top);
			this.scrollCount = drawWrappedText(g, this.items[this.page], 88, top - this.scroll * lineHeight, 164, 1000, this.font, 100, true, Graphics.TOP | Graphics.HCENTER) - (184 - top) / lineHeight + 1;
		}
	}

	/**
	 * Draws text word-wrapped to width w, lines font height + 2 apart, each line placed with the
	 * anchor at x and y plus its offset. At most maxLines lines are drawn and none starting h or more
	 * below y; when breakLines is set a '\n' starts a new line, otherwise it counts as a space.
	 * Returns the number of lines the whole text takes.
	 */
	public static int drawWrappedText(Graphics g, String text, int x, int y, int w, int h, Font font, int maxLines, boolean breakLines, int anchor) {
		// After this, the inner loop meets '\n' only when breakLines is set.
		if(!breakLines) {
			text = text.replace('\n', ' ');
		}

		int lineHeight = font.getHeight() + 2;
		int length = text.length();
		int lines = 0;
		int start = 0;

		// Empty text returns 0, and each '\n' ends a line, so two in a row make an empty line.
		while(start < length) {
			int end = start;
			int space = -1;

			while(end < length && text.charAt(end) != '\n') {
				if(text.charAt(end) == ' ') {
					space = end;
				}

				// Breaks at the last space once the line is too wide; a single long word stays whole.
				if(space > start && font.substringWidth(text, start, end + 1 - start) > w) {
					// The width check includes the character at end: if "hello wor" fits but
					// "hello worl" does not, the line is "hello" and the next one starts at "w".
					end = space;
					break;
				}

				++end;
			}

			// Lines past maxLines or below h are still counted, so the result covers the whole
			// text.
			if(lines < maxLines && lines * lineHeight < h) {
				g.drawString(text.substring(start, end), x, y + lines * lineHeight, anchor);
			}

			++lines;
			// Skips the space or '\n' that ended the line; at the end of the text this passes
			// length and ends the loop.
			start = end + 1;
		}

		return lines;
	}
}
