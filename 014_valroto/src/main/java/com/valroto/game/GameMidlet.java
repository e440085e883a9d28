/*
 * The MIDlet entry point. The constructor fills the shared Config with screen size, sound, speed,
 * help and about texts, starting level and background, then shows the banner screen. startApp
 * builds the GameCanvas with a GameController once and makes it current on every call. pauseApp
 * pauses the canvas. exitGame reaches the running MIDlet through the static instance.
 */
package com.valroto.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.Gfx;
import unnamed.Platform;
import unnamed.ScreenManager;

/**
 *  Main class.
 */
public class GameMidlet extends MIDlet {

	private GameCanvas gameCanvas;
	/**
	 * Set in the constructor, so exitGame works only after the MIDlet has been constructed.
	 */
	private static GameMidlet instance;
	private Config config = null;
	

	public GameMidlet() {

		Platform.setMode(1);
	
		instance = this;
		
		config = Config.getInstance();
		// The screen dimensions are fixed here, before any screen is shown.
		config.setScreenWidth(240);
		config.setScreenHeight(400);
		config.setTouchEnabled(false);
		
		config.setSoundOn(true);
		config.setVolume(100);
		config.setVibrate(false);
		
		config.setSpeed(200);
		config.setFastMode(false);
		config.setShowTimer(false);
		config.setKey("PLACEHOLDER_KEY0");
		
		//////////////////////////////////////////////////////
		// СТАТИЧЕСКИЕ ДАННЫЕ, ЗАДАЮТСЯ РАЗРАБОТЧИКОМ ИГРЫ //
		//////////////////////////////////////////////////////

		config.setHelpText(
				"ПРАВИЛА ИГРЫ\n"+
				"\n"+
				"Классический режим:\n"+
				"Комбинируйте птиц, которые периодически появляются сверху и снизу, в тройные линии, сочетая одинаковые цвета. В процессе игры, становятся доступны супер-птицы, которые отмечены особым свечением. Они предоставляют игроку супер-возможности, такие как взрыв нескольких некомбинированных птиц или создание пространственной воронки, затягивающей соседствующие кубики из птиц. Игра продолжается до тех пор, пока не будет заполнена вся поверхность игрового поля.\n"+
				"\n"+	
				"Режим разбивания льда:\n"+
				"Уровень со льдом имеет несколько иные правила. Поштучно, сбрасывая разноцветных птиц сверху, нужно группировать их таким образом, чтобы вместе с ними уничтожились и находящиеся рядом кубики льда. Внутри этих кубиков располагаются золотые яйца и всевозможные бонусы. Начисление дополнительных секунд происходит при удачных комбинациях или сборе бонуса времени. Новые птицы и кубики льда будут появляться внизу экрана. Как только все игровое поле заполнится птицами, или истечет время, игра будет окончена.\n"+
				"\n"+
				"УПРАВЛЕНИЕ\n" +
				"\n" +
				"Сенсор:\n" +
				"Игра управляется по средством TouchScreen, просто нажимайте на активные области экрана.\n" +
				"\n" +
				"Кнопки:\n" +
				"Кнопки 2,4,6,8 - перемещение курсора\n" +
				"Кнопка 5, ОК - выбор\n" +
				"Левая софт кнопка - подтвердить, выбор\n" +
				"Правая софт кнопка - назад, отмена\n" +
				"");
		
		config.setAboutText("BIRZZLE  v2.0\r\n\r\nАвтор модификации:\r\nNikodim\r\n\r\nСайт:\r\nnikodim.example\r\n\r\nE-mail:\r\nnikodim@mail.example\r\n\r\nВнимание! Данная игра свободно скачана в интернете и распространяется бесплатно. Не идите на поводу у мошенников, если Вас просят заплатить за загрузку или активацию этой игры.\r\n\r\nПрава на оригинальную игру принадлежат:\r\n(с) Bluepeak Studio\r\n(с) Riverstone Games\r\n(с) Lantern Soft");


		// Установка начального уровня
		config.setLevel(0);
		config.setBackground(Gfx.background);
		
		// Показываем баннер
		ScreenManager.show(new BannerScreen());
	}


	protected void pauseApp() {
		// pauseApp can come before startApp has built the canvas, hence the null check.
		if (gameCanvas != null) {
			gameCanvas.setPaused(true);
		}
	}

	public void startApp() {
		// startApp runs again after each resume, so the canvas and controller are built only on
		// the first call and later calls just show the canvas again.
		if (gameCanvas == null) {

			gameCanvas = new GameCanvas(this);
			// The first screen is set on the canvas class before the canvas starts.
			GameCanvas.setScreen( new GameController() );
			gameCanvas.start();
		}
		try {
			Display.getDisplay(this).setCurrent(gameCanvas);
		} catch (Exception e) {
			System.out.println("Exception "+e);
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exitGame() {
		instance.destroyApp(true);
		// notifyDestroyed tells the platform that the MIDlet has entered the destroyed state,
		// after the empty destroyApp has run.
		instance.notifyDestroyed();
	}
	
}
