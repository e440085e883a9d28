/*
 * Entry MIDlet that reads the highscore properties, builds the game canvas and signals the canvas
 * thread to stop through running.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static MainMidlet instance;
	

	public static String highscoreUrl;
	public static String gameCode;
	public static String portalCode;
	public static boolean running = true;
	
	public void startApp() {
	}

	public void pauseApp() {
	}

	/**
	 * Only clears running; the canvas thread then calls notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional) {
		stopRunning();
	}

	public MainMidlet() {
		
		instance = this;
		highscoreUrl = getAppProperty("ProvisionX-Highscore-Url");
		gameCode = getAppProperty("ProvisionX-Highscore-gameCode");
		portalCode = getAppProperty("ProvisionX-Highscore-portalCode");

		try {
			new GameCanvas(this);

		} catch (Exception e) {
		}		
	}

	public static void stopRunning()
	{
		running = false;
	}

	
	
}
