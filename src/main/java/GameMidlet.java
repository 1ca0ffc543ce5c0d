import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: sets up the canvas state, the first screen (the splash) and starts the game loop.
 */
public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static String host;
	public static int port;
	public static byte serverFlag;
	public static byte gameMode;
	public static int clientMode;

	protected void startApp() {
		// startApp runs again after a pause. The early return keeps this setup to the first call.
		if (instance != null) {
			return;
		}
		instance = this;
		GameCanvas canvas = GameCanvas.getInstance();
		// The logical screen size must be set before any screen lays itself out.
		Config.screenWidth = canvas.getScaledWidth();
		Config.screenHeight = canvas.getScaledHeight();
		Config.centerX = Config.screenWidth / 2;
		Config.touchScreen = canvas.hasPointerEvents();
		// the touch stick and the projectiles take their angles from these tables
		MathUtil.initTables();
		TextField2.midlet = this;
		TextField2.canvas = canvas;
		ServerTable.loadFromServerConfig();
		// The settings load, the menu is built and the scheduler starts before any screen is made.
		GameConfig.load();
		Config config = new Config();
		Config.mainScreen = new LoginScreen();
		Config.languageScreen = Config.mainScreen;
		Config.titleScreen = new TitleScreen();
		new LanguageLayout().show();
		canvas.setScreen(config);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Only the canvas loop flag is cleared. The GameConfig scheduler thread keeps its own
		// loop.
		GameCanvas.running = false;
	}
}
