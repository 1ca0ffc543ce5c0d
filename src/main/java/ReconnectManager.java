/**
 * Reconnects automatically through a four-state machine. Idle waits for a retry deadline. Login
 * connects and waits for onLoginReady. Select sends credentials and waits for the character list.
 * Active picks a character and waits for confirmSelect. One worker thread loops over tick() while
 * holding the class monitor. Every callback changes the shared instance under that monitor and
 * calls notifyAll to wake the worker. Connection generations tie callbacks to the current attempt,
 * so events from an older connection are ignored.
 */
public final class ReconnectManager implements Runnable {
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOGIN = 1;
	private static final int STATE_SELECT = 2;
	private static final int STATE_ACTIVE = 3;
	private static final long LOGIN_TIMEOUT_MS = 10000L;
	private static final long SELECT_TIMEOUT_MS = 25000L;
	private static final long RETRY_DELAY_MS = 5000L;

	/**
	 * This is volatile so isActive() can read it without taking the lock.
	 */
	private static volatile ReconnectManager instance;
	private static Thread worker;
	private static String lastCharName;

	private final GameConnection session;
	private final String charName;
	private final String userName;
	private final String password;
	private final String host;
	private final int port;
	private int state;
	private int attemptCount;
	/**
	 * -1 means no connection attempt is outstanding, so no generation check can match.
	 */
	private int expectedGeneration = -1;
	private long deadline;
	private boolean loginReady;
	private boolean selectReady;
	private String[] candidateNames;
	private String selectedName;
	private volatile boolean stopped;

	ReconnectManager(GameConnection session) {
		this.session = session;
		// The name is looked up in order: saved settings, then the last name set in this process,
		// then stored settings, then the local player's name.
		String saved = SavedSettings.savedCharName;
		if (saved == null || saved.length() == 0) {
			saved = lastCharName;
		}
		if (saved == null || saved.length() == 0) {
			saved = Storage.getString("lastSelectedCharName");
		}
		charName = saved != null && saved.length() > 0 ? saved : Player.local().name;
		userName = LoginScreen.userName;
		password = LoginScreen.password;
		host = GameConnection.host;
		port = GameConnection.port;
		deadline = System.currentTimeMillis() + RETRY_DELAY_MS;
	}

	public static synchronized void setLastCharName(String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		lastCharName = name;
		SavedSettings.savedCharName = name;
		Storage.putString("lastSelectedCharName", name);
	}

	public static synchronized void start(GameConnection session) {
		if (!Player.loggedIn || GameConfig.resources == null) {
			Config.screen.showLogin();
			return;
		}
		// A running manager is reused. If the session has moved to another generation, it is sent
		// back to idle for a fresh retry.
		if (instance != null && !instance.stopped) {
			if (!session.matchesGeneration(instance.expectedGeneration)) {
				instance.scheduleRetry(System.currentTimeMillis());
			}
			ReconnectManager.class.notifyAll();
			return;
		}
		ReconnectManager manager = new ReconnectManager(session);
		if (manager.charName == null || manager.charName.length() == 0) {
			Config.showMessage("Chưa có tên nhân vật để kết nối lại.");
			return;
		}
		instance = manager;
		GameConfig.load();
		GameConnection.paused = true;
		if (Config.currentMode != Config.expectedMode) {
			Config.screen.refresh();
		}
		// A worker that is already running picks up the new instance on its next loop pass.
		if (worker == null) {
			worker = new Thread(manager);
			worker.start();
		}
		ReconnectManager.class.notifyAll();
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.stopped = true;
		}
		GameConnection.paused = false;
		ReconnectManager.class.notifyAll();
	}

	public static boolean isActive() {
		ReconnectManager instance = ReconnectManager.instance;
		return instance != null && !instance.stopped;
	}

	public void run() {
		synchronized (ReconnectManager.class) {
			try {
				// instance is re-read on each pass, so a manager installed by start() continues on
				// the same thread.
				while (instance != null && !instance.stopped) {
					ReconnectManager current = instance;
					try {
						current.tick(System.currentTimeMillis());
					} catch (RuntimeException e) {
						System.out.println(
								new StringBuffer().append("Kết nối lại thất bại: ").append(e.toString()).toString());
						current.scheduleRetry(System.currentTimeMillis());
					}
					if (!current.stopped) {
						// wait releases the monitor for callbacks and is clamped to 1–1000 ms. A
						// deadline 4500 ms away waits 1000 ms, and a past deadline waits 1 ms.
						ReconnectManager.class.wait(
								Math.max(1L, Math.min(1000L, current.deadline - System.currentTimeMillis())));
					}
				}
			} catch (InterruptedException e) {
				if (instance != null) {
					instance.stopped = true;
				}
				Thread.currentThread().interrupt();
			} finally {
				// However the loop ends, the worker and instance are cleared and the connection is
				// unpaused, so a later start() launches a new thread.
				worker = null;
				instance = null;
				GameConnection.paused = false;
			}
		}
	}

	void tick(long now) {
		synchronized (ReconnectManager.class) {
			if (stopped) {
				return;
			}
			// It stops if the player logged out or the credentials, host or port changed since
			// this manager was built.
			if (!canConnect()) {
				stopped = true;
				session.disconnect();
				return;
			}
			if (state == STATE_IDLE) {
				if (now >= deadline) {
					beginLogin(now);
				}
			} else if (state == STATE_LOGIN && loginReady && session.isReady()
					&& session.matchesGeneration(expectedGeneration)) {
				state = STATE_SELECT;
				deadline = now + SELECT_TIMEOUT_MS;
				GameMidlet.gameMode = GameConnection.gameMode;
				NetworkManager.getInstance().login(userName, password, "2.5.1");
			} else if (state == STATE_SELECT && candidateNames != null) {
				chooseCharacter(candidateNames, now);
			} else if (state == STATE_ACTIVE && selectReady) {
				checkSelected();
			} else if (now >= deadline) {
				scheduleRetry(now);
			}
		}
	}

	private void beginLogin(long now) {
		attemptCount++;
		session.disconnect();
		state = STATE_LOGIN;
		loginReady = false;
		selectReady = false;
		candidateNames = null;
		deadline = now + LOGIN_TIMEOUT_MS;
		Config.prepareLogin();
		session.connect(host, port);
		// The generation is read after connect, so callbacks from this attempt match it and older
		// ones don't.
		expectedGeneration = session.getGeneration();
	}

	private void scheduleRetry(long now) {
		// When already idle it does nothing, so repeated failures don't keep pushing the deadline
		// back.
		if (stopped || state == STATE_IDLE) {
			return;
		}
		state = STATE_IDLE;
		Config.busy = false;
		loginReady = false;
		selectReady = false;
		candidateNames = null;
		session.disconnect();
		expectedGeneration = -1;
		// Backoff is 5 s times the attempt count, clamped to 1–6 attempts and capped at 30 s.
		// Attempt 3 waits 15 s, and attempt 8 waits 30 s.
		deadline = now + Math.min(30000L, RETRY_DELAY_MS * Math.min(6, Math.max(1, attemptCount)));
		ReconnectManager.class.notifyAll();
	}

	public static synchronized void onLoginReady(GameConnection session, int generation) {
		ReconnectManager manager = instance;
		if (manager == null || !manager.isExpectedGeneration(generation) || manager.session != session
				|| manager.state != STATE_LOGIN) {
			return;
		}
		manager.loginReady = true;
		ReconnectManager.class.notifyAll();
	}

	public static void onCandidateList(String[] names) {
		setCandidates(names, GameConnection.getInstance().getGeneration());
	}

	public static synchronized void setCandidates(String[] names, int generation) {
		ReconnectManager manager = instance;
		if (manager == null || !manager.isExpectedGeneration(generation) || manager.state != STATE_SELECT) {
			return;
		}
		manager.candidateNames = names;
		ReconnectManager.class.notifyAll();
	}

	void chooseCharacter(String[] names, long now) {
		synchronized (ReconnectManager.class) {
			if (stopped || state != STATE_SELECT || !session.isReady()) {
				return;
			}
			if (!canConnect()) {
				stopped = true;
				return;
			}
			// An exact match to charName is preferred, and otherwise the first listed name is
			// used. A null or empty list fails and stops reconnecting.
			String selected = names != null && names.length > 0 ? names[0] : null;
			for (int i = 0; names != null && i < names.length; i++) {
				if (charName.equals(names[i])) {
					selected = names[i];
					break;
				}
			}
			candidateNames = null;
			if (selected == null || selected.length() == 0) {
				fail("Tài khoản chưa có nhân vật để kết nối lại.");
				return;
			}
			selectedName = selected;
			state = STATE_ACTIVE;
			deadline = now + RETRY_DELAY_MS;
			NetworkManager.getInstance().selectCharacter(selected);
		}
	}

	public static void confirmSelect() {
		confirmSelectFor(GameConnection.getInstance().getGeneration());
	}

	public static synchronized void confirmSelectFor(int generation) {
		ReconnectManager manager = instance;
		if (manager == null || !manager.isExpectedGeneration(generation) || manager.state != STATE_ACTIVE) {
			return;
		}
		manager.selectReady = true;
		ReconnectManager.class.notifyAll();
	}

	private void checkSelected() {
		if (!session.isReady() || !session.matchesGeneration(expectedGeneration)) {
			scheduleRetry(System.currentTimeMillis());
			return;
		}
		// If the server logged in a different character than the one picked, reconnecting stops
		// with an error.
		if (!selectedName.equals(Player.local().name)) {
			fail("Server trả về nhân vật khác. Đã dừng reconnect.");
			return;
		}
		// Success: the worker loop exits and the menu reopens.
		stopped = true;
		GameConnection.paused = false;
		if (GameConfig.menu != null) {
			GameConfig.menu.show();
		}
	}

	public static synchronized void forceRetry(long delay) {
		ReconnectManager manager = instance;
		if (manager == null || manager.stopped) {
			return;
		}
		manager.state = STATE_IDLE;
		manager.expectedGeneration = -1;
		manager.candidateNames = null;
		// Delays shorter than 5 s are raised to 5 s. attemptCount and the connection are left as
		// they are.
		manager.deadline = System.currentTimeMillis() + Math.max(RETRY_DELAY_MS, delay);
		ReconnectManager.class.notifyAll();
	}

	public static synchronized void onServerMessage(String message) {
		ReconnectManager manager = instance;
		// Messages are checked only after credentials were sent, i.e. in the select or active
		// state.
		if (manager == null || manager.stopped || manager.state < STATE_SELECT || message == null) {
			return;
		}
		String lower = message.toLowerCase();
		// A wrong password or account, or a locked account, ends reconnecting instead of retrying.
		if (lower.indexOf("sai") >= 0 && (lower.indexOf("mật khẩu") >= 0 || lower.indexOf("tài khoản") >= 0)
				|| lower.indexOf("khóa") >= 0 && lower.indexOf("tài khoản") >= 0) {
			manager.fail(message);
		}
	}

	private boolean isExpectedGeneration(int generation) {
		// This requires the manager not stopped, the generation this attempt expects, and a
		// session still on that generation.
		return !stopped && expectedGeneration == generation && session.matchesGeneration(generation);
	}

	private void fail(String message) {
		stopped = true;
		GameConnection.paused = false;
		GameConfig.clearSession();
		session.disconnect();
		Config.screen.showLogin();
		Config.showMessage(message);
	}

	private boolean canConnect() {
		return Player.loggedIn && GameConfig.resources != null && equalsNullable(userName, LoginScreen.userName)
				&& equalsNullable(password, LoginScreen.password) && equalsNullable(host, GameConnection.host)
				&& port == GameConnection.port;
	}

	private static boolean equalsNullable(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
