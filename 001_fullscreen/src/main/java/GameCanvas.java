/*
 * Runs the MIDlet's full-screen canvas. The constructor loads the language and strings, shows the
 * canvas and starts a thread whose run loop calls updateFrame about every 40 ms. updateFrame
 * advances the current Control screen and forces a synchronous repaint. paint then draws that
 * screen, a loading message or a blinking pause image. Key handlers fold key codes into the static
 * keyState bitmask, which screens read and which also ends a pause. Other classes reach the canvas
 * through the static instance field.
 */
import com.telrivia.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCn implements Runnable
{

	public static String loadingPath = "";
	public static GameCanvas instance;

	public static long startTime;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Bitmask of held actions built from keyToAction bits; any nonzero value while paused resumes
	 * play.
	 */
	public static int keyState = 0;
	public Display display;

	public Control currentScreen;

	public static String loadingText = "";

	public static boolean visible = true;

	public static boolean paused = false;

	/**
	 * False while a TextBox is current; hideNotify uses it to decide whether hiding the canvas
	 * pauses the game.
	 */
	public static boolean canRender = true;

	public static long lastBlinkTime;

	public static boolean blinkOn;

	public static boolean repaintPending;

	public static boolean sized;
	
	/**
	 * Strings are loaded before the canvas becomes current and the thread is started last, so the
	 * first loop pass sees every static field set.
	 */
	public GameCanvas(MIDlet midlet) throws Exception
	{
		
		Control.spacing = 20;
		Control.rowHeight = 19;
		Control.scrollSpeed = Control.scrollSpeed + 2;
		Control.scrollOffset = -2;
		GameCanvas.instance = this;
		Sprite.initAudio();
		ListNode.loadLanguage("/lang.dat");
		
		Sprite.initStrings();
		GameCanvas.loadingText = ListNode.getText(130);
		this.display = Display.getDisplay(midlet);
		
		Control.canvas = this;
		display.setCurrent(this);
		GameCanvas.startTime = System.currentTimeMillis();
		
		GameCanvas.screenWidth = this.getWidth();
		GameCanvas.screenHeight = this.getHeight();
		
		Control.initLayout();
		this.setFullScreenMode(true);
		Thread myThread = new Thread(this);

		myThread.start();
	}

	public void clearRepaintPending()
	{
		GameCanvas.repaintPending = false;
	}
	
	public void paint(Graphics g)
	{
		try
        {
			if(MainMidlet.instance == null)
			{
				clearRepaintPending();
				return;
			}
    		g.setClip(0, 0, this.getWidth(), this.getHeight());

			if (GameCanvas.paused)
			{
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if(Sprite.cache != null && Sprite.cache[Sprite.SPR_ARROW_MENU] != null)
				{
					Sprite logo = Sprite.cache[Sprite.SPR_ARROW_MENU][0];
					// blinkOn flips every 200 ms in updateFrame, so the pause image shows for 200
					// ms and hides for the next 200 ms.
					if(blinkOn) logo.drawFrame(g, (screenWidth - logo.width) >> 1, (screenHeight - logo.height) >> 1);
				}
				else
				{
					g.setColor(0xFFFFFF);
					String pausedText = ListNode.getText(230);
					if(blinkOn)g.drawString(pausedText, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0x11);
				}
				clearRepaintPending();
				return;
			}
            
			if (currentScreen != null)
			{
				currentScreen.paint(g);
			} else if (this.screenWidth != 0)
			{
				
				// With no screen yet but a known width, a black screen with the loading text
				// centred; anchor 0x11 is HCENTER|TOP.
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0xffffff);
				g.setFont(Control.font);
				g.drawString(GameCanvas.loadingText, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0x11);
			}
        
			
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		// Every path clears the flag, including the early returns and the path after a caught
		// exception.
		clearRepaintPending();
	}

	/**
	 * Each number key gets its own bit, and the directional game actions reuse the bits of keys 2,
	 * 8, 4, 6 and 5, so UP and KEY_NUM2 both give 2. Codes matching nothing give 32768.
	 */
	public int keyToAction(int keyCode) {
		
		switch (keyCode) {
		case KEY_NUM0:
			return 8192;
		case KEY_NUM1:
			return 256;
		case KEY_NUM2:
			return 2;
		case KEY_NUM3:
			return 512;
		case KEY_NUM4:
			return 8;
		
		case KEY_NUM5:
			return 32;
		case KEY_NUM6:
			return 16;
		case KEY_NUM7:
			return 1024;
		case KEY_NUM8:
			return 4;
		case KEY_NUM9:
			return 2048;
			
		case 22:
			return 128;
			
			
		case 21:
			return 64;
		}

		
		switch (getGameAction(keyCode)) {
		default:
		
			
			return 32768;

		case UP:
			return 2;
		case LEFT:
			return 8;
		case RIGHT:
			return 16;
		case DOWN:
			
			return 4;
		case FIRE:
			return 32;
		}
	}
	
	
	public void KEYPRESSED(int keyCode)
	{
		keyState |= keyToAction(keyCode);
	}

	
	
	
	public void KEYRELEASED(int keyCode)
	{
		keyState &= ~keyToAction(keyCode);
	}
	
	
	
	public void showTextBox(TextBox tb)
	{
		// Cleared before switching, so the hideNotify caused by the TextBox leaves paused false
		// instead of pausing the game.
		canRender = false;
		display.setCurrent(tb);
		this.repaint();
		this.serviceRepaints();
	}

	
	
	public void hideTextBox()
	{
		display.setCurrent(this);
		this.repaint();
		this.serviceRepaints();
		// Set again only after the canvas is current and has been repainted.
		canRender = true;
	}
	
	public void showNotify()
	{
		Unit.hudDirty = true;
		// While paused, music stays off until a key press ends the pause in updateFrame.
		if (!GameCanvas.paused)
		{
			Sprite.resumeMusic();
		}
		GameCanvas.visible = true;
	}
	
	public void hideNotify()
	{
		Sprite.stopMusic();
		if (currentScreen != null)
		{
			currentScreen.onHide();
		}
		GameCanvas.visible = false;
		// Pauses only when the canvas was hidden during normal rendering; being hidden by a
		// TextBox leaves paused false.
		GameCanvas.paused = canRender;
	}
	
	public void updateFrame()
	{
		long currentTime = System.currentTimeMillis();

		if (currentTime - GameCanvas.lastBlinkTime > 200)
		{
			GameCanvas.lastBlinkTime = currentTime;
			GameCanvas.blinkOn = !blinkOn;
		}
		if (paused)
		{
			if (visible)
			{
				
				if (keyState != 0)
				{
					keyState = 0;
					paused = false;
					Sprite.resumeMusic();
				}
				requestRedraw();
			}
			return;
		}
		if (currentScreen != null && visible)
		{
			currentScreen.update();
			requestRedraw();
		}
	}
	
	public void requestRedraw()
	{
		// serviceRepaints blocks until paint has run, so each frame is drawn before the loop
		// measures its time.
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
	}
	
	public void sizeChanged(int w, int h)
	{
		if (!GameCanvas.sized)
		{
			GameCanvas.sized = true;
		}
	}

	public void run()
	{	
		
		System.out.println("0");
		System.out.println("1");
		if (!MainMidlet.running)
		{
			Sprite.stopMusic();
			MainMidlet.instance.notifyDestroyed();
			return;
		}
		GameCanvas.screenWidth = this.getWidth();
		GameCanvas.screenHeight = 204;
		System.out.println("2");
		
		currentScreen = new Control((byte) -2);
		
		while (MainMidlet.running)
		{
			try
			{
				long currentTime = System.currentTimeMillis();

				updateFrame();
				GameCanvas.startTime = GameCanvas.startTime + 40;
				long timeLeft = System.currentTimeMillis() - currentTime;

				// Frames aim for 40 ms. A 15 ms update sleeps for 25 ms, and an update of 40 ms or
				// more starts the next frame at once.
				if (timeLeft < 40)
				{
					try
					{
						Thread.sleep(40 - timeLeft);
					} catch (Exception e)
					{
					}
				}
			} catch (Exception e)
			{
			}
		}
		// Reached once running turns false, for example after destroyApp calls stopRunning.
		Sprite.stopMusic();
		MainMidlet.instance.notifyDestroyed();
	}


}
