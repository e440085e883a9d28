import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The menu: the last recorded time as its title, back to the game, restart, and the course.
 * While it is open the game thread waits in its tick.
 */
public class Menu implements CommandListener {
	private Micro	micro;
	private List	list;
	private int		selection;
	private long	time		= -1;
	private boolean	open, chose, restart;

	public Menu(Micro micro) {
		this.micro = micro;
	}

	/** Loading steps 1 to 7: the first builds the menu, the last makes it answer. */
	public void loadStep(int step) {
		if (step == 1) {
			// The third item is the course label, filled in by setSelection.
			list = new List("", List.IMPLICIT, new String[] { "Back to the game", "Restart", "" }, null);
			// This must follow building the list, since setSelection writes item 2.
			setSelection(selection);
		} else if (step == 7) {
			list.setCommandListener(this);
		}
	}

	public void show() {
		open = true;
		// The time is in centiseconds, so 1234 reads "Time 12.34". -1 means none has been
		// recorded.
		list.setTitle(time < 0 ? "No time yet" : "Time " + time / 100 + "." + time / 10 % 10 + time % 10);
		Display.getDisplay(micro).setCurrent(list);
	}

	public synchronized void close() {
		open = false;
		// The next open starts on "Back to the game", and a tick waiting in the menu is woken.
		list.setSelectedIndex(0, true);
		notifyAll();
	}

	/**
	 * 0 at start, 1 while in the menu, 2 after a goal (opens the menu). Waits while the menu is
	 * open, until the player leaves it or picks a course.
	 */
	public void tick(int mode) {
		if (mode == 2) {
			micro.gameToMenu();
		}
		synchronized (this) {
			// A course pick releases one wait. The flag is then cleared, so the thread waits again
			// while the menu stays open.
			while (open && !chose) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			chose = false;
		}
	}

	/** Whether a restart was asked since the last call. */
	public boolean restartAsked() {
		boolean r = restart;
		restart = false;
		return r;
	}

	public int getCourse() {
		return selection;
	}

	public int getTime() {
		// Returns -1 when no time has been recorded.
		return (int) time;
	}

	public int getChoice() {
		return selection;
	}

	public void setSelection(int n) {
		selection = n;
		list.set(2, "Course " + (n + 1), null);
	}

	/** Records a time in centiseconds. */
	public void recordTime(long time) {
		this.time = time;
	}

	/** On exit: lets a game thread waiting in the menu go. */
	public synchronized void release() {
		// Unlike close(), this leaves the list selection alone.
		open = false;
		notifyAll();
	}

	public void commandAction(Command c, Displayable d) {
		switch (list.getSelectedIndex()) {
		case 1:
			// A restart also leaves the menu, through the case below.
			restart = true;
			// and back to the game
		case 0:
			micro.menuToGame();
			break;
		default:
			synchronized (this) {
				// Moves one course on. The game thread is woken while the menu stays open.
				selection++;
				chose = true;
				notifyAll();
			}
		}
	}
}
