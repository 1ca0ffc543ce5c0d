/**
 * Starts background threads: one runs a LoginTask with fixed version "2.5.1" and two buttons, the
 * other starts the shared connection's connect thread.
 */
public final class ConnectionStarter {

	public static void startLoginThread(String userName, String password, MenuButton loadingButton, MenuButton mainButton) {

		new Thread(new LoginTask(userName, password, "2.5.1", loadingButton, mainButton)).start();
	}

	public static void startConnectionThread() {

		GameConnection.instance.connectThread.start();
	}

}
