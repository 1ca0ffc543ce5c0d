import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.microemu.app.Headless;

/**
 * Test helper: starts the stand-in game server (stubs/StubServer) on a free port and the MIDlet in
 * MicroEmulator's headless device, with a Server-List attribute pointing at that port. One MIDlet per
 * JVM (surefire forks a JVM per test class).
 */
public class MidletHarness {
	public static int port;

	public static void start() throws Exception {
		// One MIDlet per JVM: later calls return at once, so the tests of one class share the game
		// and the server.
		if (GameMidlet.instance != null) {
			return;
		}
		// Port 0 makes the OS pick a free port; closing the probe frees it for the server to bind.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		Thread server = new Thread(new Runnable() {
			public void run() {
				try {
					StubServer.main(new String[] {String.valueOf(port)});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// As a daemon, the server thread does not keep the JVM alive once the tests end.
		server.setDaemon(true);
		server.start();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		// Both Server-List entries point at the same local server.
		w.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
				+ "Server-List: local:127.0.0.1:" + port + ":0:0,second:127.0.0.1:" + port + ":0:1\n");
		w.close();
		// "--rms memory" keeps record stores in memory, so each JVM starts with empty storage; 240
		// x 320 is the screen size tests tap against.
		Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory", "--resizableDevice", "240", "320",
				"--propertiesjad", jad.getPath(), "GameMidlet"});
		// The timeout's result is ignored here; callers then check the screens they need.
		waitUntilScreen(LoginScreen.class, 20000);
	}

	/** Waits until the current screen is of the given class; false on time out. */
	public static boolean waitUntilScreen(Class type, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (type.isInstance(Config.currentScreen)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** A key press and release as the device sends them, then one update pass to take them. */
	public static void press(int keyCode) throws InterruptedException {
		GameCanvas.getInstance().keyPressed(keyCode);
		// A 120 ms pause after each event gives the update loop a pass to take it.
		Thread.sleep(120);
		GameCanvas.getInstance().keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Guest login ("Chơi"), a new character typed by keys, then "Chơi": true once the game screen shows. */
	public static boolean enterGame(String name) throws InterruptedException {
		((LoginScreen) Config.mainScreen).onResult(1000, null);
		if (!waitUntilScreen(GameManager.class, 10000)) {
			return false;
		}
		GameManager.getInstance().onResult(9001, null);
		waitUntilScreen(CharCreateScreen.class, 5000);
		for (int i = 0; i < name.length(); i++) {
			press(name.charAt(i));
		}
		CharCreateScreen.getInstance().onResult(8000, null);
		// 1.5 s for the new character to be created before it is picked.
		Thread.sleep(1500);
		GameManager.getInstance().onResult(9000, null);
		return waitUntilScreen(Notifier.class, 10000);
	}

	/** A tap at screen point x, y. */
	public static void tap(int x, int y) throws InterruptedException {
		GameCanvas.getInstance().pointerPressed(x, y);
		Thread.sleep(120);
		GameCanvas.getInstance().pointerReleased(x, y);
		Thread.sleep(150);
	}

	/**
	 * From the game screen: opens the auto menu, starts entry index and, when the entry asks for a
	 * number, types it and fires the box's "OK" command as the soft key would.
	 */
	public static void autoJob(int index, String number) throws Exception {
		final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance);
		Notifier.getInstance().performCommand(Notifier.CMD_AUTO, null);
		waitFor(() -> display.getCurrent() == GameConfig.menu, 3000);
		GameConfig.menu.setSelectedIndex(index, true);
		GameConfig.menu.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, GameConfig.menu);
		// With no number no box is expected; a box that does not show within 3 s also ends the
		// call.
		if (number == null || !waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox, 3000)) {
			return;
		}
		javax.microedition.lcdui.Displayable shown = display.getCurrent();
		((javax.microedition.lcdui.TextBox) shown).setString(number);
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		java.util.Vector v = (java.util.Vector) commands.invoke(shown);
		for (int i = 0; i < v.size(); i++) {
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
			// The command is matched by its "OK" label and handed to the box's own listener.
			if (c.getLabel().equals("OK")) {
				((javax.microedition.lcdui.CommandListener) listener.invoke(shown)).commandAction(c, shown);
			}
		}
		// Returns once the game canvas is back on the display, or after 3 s.
		waitFor(() -> display.getCurrent() == GameCanvas.getInstance(), 3000);
	}

	/** The settings form of the given class once it shows (null if it does not within 3 s). */
	public static javax.microedition.lcdui.Form shownForm(final Class type) throws Exception {
		final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance);
		waitFor(() -> type.isInstance(display.getCurrent()), 3000);
		return type.isInstance(display.getCurrent()) ? (javax.microedition.lcdui.Form) display.getCurrent() : null;
	}

	/** Fires a settings form's "Lưu" command (its saveCommand) as the soft key would. */
	public static void saveForm(javax.microedition.lcdui.Form form) throws Exception {
		java.lang.reflect.Field save = form.getClass().getDeclaredField("saveCommand");
		save.setAccessible(true);
		((javax.microedition.lcdui.CommandListener) form).commandAction((javax.microedition.lcdui.Command) save.get(form), form);
	}

	/** Waits until the condition holds (checked every 50 ms); false on time out. */
	public static boolean waitFor(java.util.concurrent.Callable condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// The condition must return a Boolean; any other result fails the cast.
			if (((Boolean) condition.call()).booleanValue()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
