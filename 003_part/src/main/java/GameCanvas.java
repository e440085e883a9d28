import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: a splash number while loading, then the course, the rider's mark and the game
 * time. Its commands open the menu and exit; the keys drive the engine.
 */
public class GameCanvas extends Canvas implements CommandListener {
	private Micro	micro;
	private Engine		engine;
	private int		screen		= 1;
	private int		offsetX, baseY;
	private String	message		= "";
	private long	messageEnd;
	private Command	toMenu		= new Command("Menu", Command.SCREEN, 1);
	private Command	exit		= new Command("Exit", Command.EXIT, 2);

	public GameCanvas(Micro micro) {
		this.micro = micro;
		addCommand(exit);
	}

	/** Splash 1 to 7, or 0 for the game view. */
	public void setScreen(int screen) {
		this.screen = screen;
		repaint();
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	/** The menu is there to open. */
	public void setMenu(Menu menu) {
		addCommand(toMenu);
	}

	/** Where the view stands: the rider's x on screen is -offsetX, height 0 is at baseY. */
	public void setView(int offsetX, int baseY) {
		this.offsetX = offsetX;
		this.baseY = baseY;
	}

	public void clearKeys() {
		engine.keys = 0;
	}

	public void show() {
		Display.getDisplay(micro).setCurrent(this);
	}

	public void showMessage(String message, int ms) {
		this.message = message;
		messageEnd = System.currentTimeMillis() + ms;
	}

	public void refresh() {
		repaint();
	}

	/** The menu's course choice as one the engine has. */
	public int courseIndex(int choice) {
		return choice % engine.courses.length;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			Micro.running = false;
		} else {
			micro.gameToMenu();
		}
	}

	protected void keyPressed(int key) {
		engine.keys |= 1 << getGameAction(key);
	}

	protected void keyReleased(int key) {
		engine.keys &= ~(1 << getGameAction(key));
	}

	protected synchronized void paint(Graphics g) {
		int w = getWidth();
		if (screen != 0) {
			g.setColor(0);
			g.fillRect(0, 0, w, getHeight());
			g.setColor(0xFFFFFF);
			g.drawString("" + screen, w / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, getHeight());
		byte[] c = engine.course;
		int left = engine.drawX + offsetX;
		int seg = Engine.SEG * 8;
		g.setColor(0x008000);
		for (int k = 1; k < c.length; k++) {
			g.drawLine((k - 1) * seg - left, baseY - c[k - 1] * 2, k * seg - left, baseY - c[k] * 2);
		}
		int goalX = (c.length - 1) * seg - left;
		g.drawLine(goalX, baseY - c[c.length - 1] * 2, goalX, baseY - c[c.length - 1] * 2 - 30);
		g.setColor(0xC00000);
		g.fillArc(-offsetX - 5, baseY - engine.drawY - 10, 10, 10, 0, 360);
		g.setColor(0);
		long t = micro.gameTime;
		g.drawString(t / 1000 + "." + t / 100 % 10 + t / 10 % 10, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (System.currentTimeMillis() < messageEnd) {
			g.drawString(message, w / 2, 20, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
