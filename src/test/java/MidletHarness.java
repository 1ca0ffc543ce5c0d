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
		if (GameMidlet.instance != null) {
			return;
		}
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
		server.setDaemon(true);
		server.start();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
				+ "Server-List: local:127.0.0.1:" + port + ":0:0,second:127.0.0.1:" + port + ":0:1\n");
		w.close();
		Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory", "--resizableDevice", "240", "320",
				"--propertiesjad", jad.getPath(), "GameMidlet"});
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
		Thread.sleep(120);
		GameCanvas.getInstance().keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** A tap at screen point x, y. */
	public static void tap(int x, int y) throws InterruptedException {
		GameCanvas.getInstance().pointerPressed(x, y);
		Thread.sleep(120);
		GameCanvas.getInstance().pointerReleased(x, y);
		Thread.sleep(150);
	}
}
