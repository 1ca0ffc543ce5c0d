/**
 * Background login: opens the connection if needed, queues the login request and waits for the
 * key handshake. The loading button is fired when the attempt starts, the main button when the
 * connection could not be made, so the caller's screen can show the loading state and go back.
 */
public final class LoginTask implements Runnable {
	/**
	 * Twenty seconds, counted from the moment the login request is queued.
	 */
	private static final long CONNECT_TIMEOUT_MS = 20000L;

	private final String userName;
	private final String password;
	private final String version;
	private final MenuButton loadingButton;
	private final MenuButton mainButton;

	public LoginTask(String userName, String password, String version, MenuButton loadingButton, MenuButton mainButton) {
		this.userName = userName;
		this.password = password;
		this.version = version;
		this.loadingButton = loadingButton;
		this.mainButton = mainButton;
	}

	public void run() {
		if (loadingButton != null) {
			// Fired first, so the caller's screen shows the loading state for the whole attempt.
			loadingButton.fire();
		}
		GameConnection connection = GameConnection.getInstance();
		if (!connection.isConnected()) {
			connection.connect(GameMidlet.host, GameMidlet.port);
		}
		NetworkManager.getInstance().login(userName, password, version);
		long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
		// Polls every 100 ms until the handshake is done or 20 s pass. A dropped connection ends
		// the wait at once instead of waiting out the deadline.
		while (connection.isConnected() && !connection.isReady() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				// An interrupt ends the task without disconnecting and without firing the main
				// button.
				return;
			}
		}
		// A timeout and a dropped connection both end here. Disconnecting leaves no half-open
		// connection for the next attempt.
		if (!connection.isReady()) {
			connection.disconnect();
			if (mainButton != null) {
				mainButton.fire();
			}
		}
	}
}
