/**
 * Login menu listing play, register, server and quick-play rows, with an account row placed first
 * once a stored or pending user name exists. onShow lays out the panel, builds the shared static
 * buttons once and restores the chosen server. drawMenu, updateMenu and handleKeys then draw the
 * rows, track the highlighted row and fire a button from whichever row set matches the current
 * name state. Presses return through onResult, which starts logins, opens the server strip, moves
 * pending credentials into storage or logs out. Credentials and the server choice persist through
 * Storage and are read in the static initializer.
 */
public final class LoginScreen extends Layout implements ResultCallback {

	private int panelWidth;
	private int panelHeight;
	private int panelX;
	private int panelY;
	/**
	 * Row being highlighted; -1 means none, which is the start state on touch screens.
	 */
	private int selectedIndex = -1;

	private static String[] menuItems;
	public static String userName;
	public static String password;
	/**
	 * Credentials entered but not yet saved; a non-empty pending name counts as a known account
	 * for the menu layout.
	 */
	public static String pendingUserName = "";
	public static String pendingPassword = "";

	private static MenuButton playButton = null;
	private static MenuButton registerButton = null;
	private static MenuButton accountButton = null;
	private static MenuButton serverButton = null;
	private static MenuButton quickPlayButton = null;

	/**
	 * Row 0 holds the buttons used when no name is known, row 1 the buttons used when one is; each
	 * row is in the same order as the matching menuItems array.
	 */
	private static MenuButton[][] menuButtons = null;

	/**
	 * Not read or written anywhere in this class.
	 */
	private static int pendingCount;

	/**
	 * The countdown runs only while this is true and countdownStart is positive; updateMenu clears
	 * both once 31 seconds have passed.
	 */
	public boolean countdownActive = false;
	public long countdownStart = 0L;
	private long secondsLeft = -1L;

	private static final int ACTION_LOGOUT_PROMPT = 10100;
	private static final int ACTION_LOGOUT = 10101;

	private static final String blankLabel = "";
	private static final String blankHint = "";
	private static final String blankTitle = "";

	static {

		// Missing stored values become empty strings, so later equals and startsWith calls on
		// userName and password do not hit null.
		userName = Storage.getString("");
		password = Storage.getString("pass");
		if (userName == null) {
			userName = "";
		}
		if (password == null) {
			password = "";
		}
	}

	/**
	 * Selects the first server in ServerTable.indices by default, then switches to the stored
	 * "indServer" value if that value appears in indices; an unknown or missing stored value
	 * leaves the default in place.
	 */
	public static void applySelectedServer() {
		Config.activeStrip.selectedIndex = ServerTable.indices[0];
		GameMidlet.host = ServerTable.hosts[Config.activeStrip.selectedIndex];
		GameMidlet.port = ServerTable.ports[Config.activeStrip.selectedIndex];
		GameMidlet.serverFlag = ServerTable.flags[Config.activeStrip.selectedIndex];

		int storedServer = Storage.getInt("indServer");

		for (int i = 0; i < ServerTable.indices.length; i++) {
			if (storedServer == ServerTable.indices[i]) {
				Config.activeStrip.selectedIndex = ServerTable.indices[i];
				GameMidlet.host = ServerTable.hosts[ServerTable.indices[i]];
				GameMidlet.port = ServerTable.ports[ServerTable.indices[i]];
				GameMidlet.serverFlag = ServerTable.flags[ServerTable.indices[i]];
				return;
			}
		}
	}

	public LoginScreen() {

		// Gives the shared palette 17 fresh entries, except when deviceType is -1.
		if (Platform.deviceType != -1) {

			Colors.palette = new int[17];
		}
		applySelectedServer();
	}

	public final void onShow() {

		if (Storage.getInt("") == 0) {
			Config.optionOff = true;
		} else {
			Config.optionOff = false;
		}
		Notifier.bottomY = Config.screenHeight;
		if (Config.displayMode == 2) {
			Config.setBackground(0);
		} else {
			Config.setBackground(MapManager.backgroundIndex);
		}
		super.onShow();
		if (Notifier.message != null) {

			Notifier.message = null;
		}
		// Chooses a background index from the clock modulo 9 (0 to 8); values 5 and 6 are replaced
		// by 4, so the index ends up 0 to 4 or 7 to 8.
		if ((MapManager.backgroundIndex = (byte)(System.currentTimeMillis() % 9L)) == 5 || MapManager.backgroundIndex == 6) {
			MapManager.backgroundIndex = 4;
		}
		Notifier.setVisible(true);
		Notifier.scrollX = 100;

		panelWidth = 170;
		panelHeight = 175;

		// Small screens (128 wide or at most 208 tall) get a 126 x 160 panel; it is centred, and
		// screens at most 250 tall move it up 10 pixels.
		if (Config.screenWidth == 128 || Config.screenHeight <= 208) {
			panelWidth = 126;
			panelHeight = 160;
		}
		panelX = Config.screenWidth / 2 - panelWidth / 2;
		panelY = Config.screenHeight / 2 - panelHeight / 2;

		if (Config.screenHeight <= 250) {
			panelY -= 10;
		}
		rightCommand = new MenuButton(Strings.exit, Config.mainHandler, 8885, null);
		leftCommand = new MenuButton("", this, ACTION_LOGOUT_PROMPT, null);
		selectedIndex = -1;
		// Keyboard devices start with the first row highlighted, while touch devices show no
		// highlight until a row is tapped.
		if (!Config.touchScreen) {
			selectedIndex = 0;
		}

		if (Config.touchScreen && Config.screenWidth >= 320) {
			rightCommand.x = Config.screenWidth / 2 + 88;
		}
		// The buttons are static and built on the first call only, so their labels keep the
		// touch-screen state seen at that time.
		if (playButton == null) {

			playButton = new MenuButton(Config.touchScreen ? "" : Strings.select, this, 1000, null);
			registerButton = new MenuButton(Config.touchScreen ? "" : Strings.select, this, 1001, null);
			serverButton = new MenuButton(Config.touchScreen ? "" : Strings.select, this, 1002, null);
			accountButton = new MenuButton(Config.touchScreen ? "" : Strings.select, this, 1003, null);
			quickPlayButton = new MenuButton(Config.touchScreen ? "" : Strings.select, this, 20100, null);
			menuButtons = new MenuButton[][]{

				new MenuButton[]{playButton, registerButton, serverButton, quickPlayButton},

				new MenuButton[]{accountButton, playButton, registerButton, serverButton, quickPlayButton}};
		}
		// The account row is added only when a name is known, which moves every other row down by
		// one.
		if ((userName != null && !userName.equals("")) || !pendingUserName.equals("")) {

			menuItems = new String[]{Strings.account, Strings.play, Strings.register, Strings.server, Strings.playNow};
		} else {

			menuItems = new String[]{Strings.play, Strings.register, Strings.server, Strings.playNow};
		}

		applySelectedServer();

		// The random id is created once and then kept, until logout replaces it.
		if (Storage.getString("random") == null) {
			Storage.putString("random", generateRandomId());
		}
	}

	public final void drawMenu(Graphics2 graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

		Config.drawBackground(graphics);
		graphics.drawImage(TitleScreen.logo, Config.centerX - TitleScreen.logo.getWidth() / 2, panelY + 10 - TitleScreen.logo.getHeight() / 2, 0);

		// Makes sure the strip index can be used to look up a server name when the server row is
		// drawn.
		if (Config.activeStrip.selectedIndex == -1) {
			Config.activeStrip.selectedIndex = 0;
		}
		// Each row is 28 pixels high and rows are 35 pixels apart, starting 50 pixels below the
		// top of the panel.
		int rowY = panelY + 50;
		for (int index = 0; index < menuItems.length; index++) {
			graphics.setColor(UiRenderer.SHADOW_COLOR);
			graphics.fillRect(panelX + 10, rowY + index * 35, panelWidth - 20, 28);
			UiRenderer.drawFrame(panelX + 10, rowY + index * 35, panelWidth - 20, 28, graphics);

			if (index == selectedIndex) {
				graphics.setColor(UiRenderer.HIGHLIGHT_COLOR);
				graphics.fillRect(panelX + 10, rowY + index * 35, panelWidth - 20, 28);
				UiRenderer.drawFrame(panelX + 10, rowY + index * 35, panelWidth - 20, 28, graphics);
			}
			if (index < menuItems.length) {
				if (!userName.equals("") || !pendingUserName.equals("")) {

					// On the account row, a pending name is shown first; otherwise the stored name
					// is shown, unless it begins with "tmpusr".
					if (index == 0) {
						Font2.normal.drawString(graphics, menuItems[index]
							+ (!pendingUserName.equals("") ? ": " + pendingUserName : (userName.startsWith("tmpusr") ? "" : ": " + userName)), panelX + panelWidth / 2, rowY + index * 35 + 8, 2);
						continue;
					}
					// When the account row is present the server row is index 3, and it is index 2
					// when it is absent; both append the selected server's name.
					if (index == 3) {
						String label = ServerTable.names[Config.activeStrip.selectedIndex];
						Font2.normal.drawString(graphics, menuItems[index] + label, panelX + panelWidth / 2, rowY + index * 35 + 8, 2);
						continue;
					}
					Font2.normal.drawString(graphics, menuItems[index], panelX + panelWidth / 2, rowY + index * 35 + 8, 2);
					continue;
				}
				if (index == 2) {
					String label = ServerTable.names[Config.activeStrip.selectedIndex];
					Font2.normal.drawString(graphics, menuItems[index] + label, panelX + panelWidth / 2, rowY + index * 35 + 8, 2);
					continue;
				}
				Font2.normal.drawString(graphics, menuItems[index], panelX + panelWidth / 2, rowY + index * 35 + 8, 2);
			}
		}

		// Shows the remaining seconds of the retry countdown in the top-left corner.
		if (secondsLeft > 0L) {
			Font2.small.drawString(graphics, "" + secondsLeft + "", 5, 5, 0, Font2.highlightColor);
		}

		if (Config.activeDialog == null) {
			UiRenderer.drawCommandButtons(graphics, leftCommand, centerCommand, rightCommand);
		}
		super.drawMenu(graphics);
	}

	public final void updateMenu() {

		// Points the centre command at the highlighted row's button, using the row set that
		// drawMenu used, so the centre key and a tap on a row fire the same action.
		if (userName.equals("") && pendingUserName.equals("")) {

			if (selectedIndex > -1 && selectedIndex < menuButtons[0].length) {
				centerCommand = menuButtons[0][selectedIndex];
			}
		} else if (selectedIndex > -1 && selectedIndex < menuButtons[1].length) {
			centerCommand = menuButtons[1][selectedIndex];
		}

		// Resets the scroll position once it passes three screen widths plus 100.
		if (++Notifier.scrollX > Config.screenWidth * 3 + 100) {
			Notifier.scrollX = 100;
		}

		// Retry once the 31 second wait has run out
		if (countdownActive && countdownStart > 0L) {
			// Example: started 25,500 ms ago, this gives (31000 - 25500) / 1000 = 5 seconds; once
			// it reaches 0 or below, the state is cleared and a reconnect is requested.
			secondsLeft = (countdownStart + 31000L - System.currentTimeMillis()) / 1000L;
			if (secondsLeft <= 0L) {
				countdownActive = false;
				countdownStart = 0L;
				secondsLeft = -1L;
				NetworkManager.getInstance().reconnect();
			}
		}
		super.updateMenu();
	}

	public final void handleKeys() {

		// Keys 2 or 4 move up and keys 8 or 6 move down, wrapping around at both ends of the
		// current list.
		if (Config.keys[2] || Config.keys[4]) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = menuItems.length - 1;
			}
		} else if (Config.keys[8] || Config.keys[6]) {
			selectedIndex++;
			if (selectedIndex > menuItems.length - 1) {
				selectedIndex = 0;
			}
		}

		// On release inside the panel's row area, a press works out the row from the pointer's y
		// position in 35-pixel steps; for example panelY + 120 gives (120 - 45) / 35 = 2. The
		// button for that row is then fired.
		if (Config.pointerReleased && Config.pointerIn(panelX + 10, panelY + 45, panelWidth - 10, 170)) {

			if (Config.pointerPressed) {
				selectedIndex = (Config.pointerY - (panelY + 45)) / 35;
			}

			if (userName.equals("") && pendingUserName.equals("")) {

				if (selectedIndex > -1 && selectedIndex < menuButtons[0].length) {
					menuButtons[0][selectedIndex].fire();
				}
			} else if (selectedIndex > -1 && selectedIndex < menuButtons[1].length) {
				menuButtons[1][selectedIndex].fire();
			}
		}
		super.handleKeys();
		// Keys are cleared after each pass, so a held key moves the selection once per call.
		Config.clearKeys();
	}

	private void connectAndShowLoading() {

		// Opens a connection only when none is active, then shows the loading screen in either
		// case.
		if (!GameConnection.getInstance().connected) {
			Config.openConnection();
		}
		Config.showLoading();
	}

	private void loginWith(String user, String pass) {
		this.connectAndShowLoading();

		NetworkManager.getInstance().login(user, pass, "2.5.1");
	}

	/**
	 * Counts an empty name or one beginning with "tmpusr" as a guest; a null name returns false.
	 */
	public static boolean isGuestAccount() {
		return userName != null && (userName.startsWith("tmpusr") || userName.equals(""));
	}

	// Builds a string of 12 random decimal digits
	public static String generateRandomId() {
		String id = "";
		for (int i = 0; i < 12; i++) {
			String digit = Integer.toString(MathUtil.randomRange(0, 9));
			id = id + digit;
		}
		return id;
	}

	public final void onResult(int id, Object data) {
		switch (id) {

			case 1000: {

				// A guest holding a "tmpusr" name is warned first, and the dialog's account button
				// leads to 10001; everyone else logs in straight away with the fixed pair "-1" /
				// "12345".
				if (isGuestAccount() && !userName.equals("")) {

					Config.showDialog(Strings.guestWarning, new MenuButton(Strings.account, this, 10001, null), new MenuButton(Strings.cancel, Config.mainHandler, 8882, null));
				} else {

					this.loginWith("-1", "12345");
				}
				return;
			}


			case 1001: {

				// The guest warning appears only when no pending name is waiting; otherwise the
				// title screen opens directly.
				if (isGuestAccount() && !userName.equals("") && pendingUserName.equals("")) {

					Config.showDialog(Strings.guestWarning, new MenuButton(Strings.proceed, this, 10004, null), new MenuButton(Strings.cancel, Config.mainHandler, 8882, null));
				} else {

					Config.titleScreen.onShow();
				}
				return;
			}


			case 1002: {

				SyncVector serverButtons = new SyncVector();

				for (int index = 0; index < ServerTable.indices.length; index++) {

					// Each strip button's id is 20000 plus its position in indices; the fallback
					// at the end of this method maps the position back to a server index.
					serverButtons.addElement(new MenuButton(ServerTable.names[ServerTable.indices[index]], this, index + 20000, null));
				}

				Config.activeStrip.open(serverButtons);

				if (Storage.getInt("indServer") != -1 && !Config.touchScreen) {
					Config.activeStrip.selectedIndex = Storage.getInt("indServer");
				}
				return;
			}


			case 1003: {
				// Pending credentials replace the stored ones and are saved before the login, so
				// the login uses the newly entered account.
				if (!pendingUserName.equals("")) {
					userName = pendingUserName;
					password = pendingPassword;
					pendingUserName = "";
					pendingPassword = "";
					Storage.putString("", userName);
					Storage.putString("pass", password);
				}
				this.loginWith(userName, password);
				return;
			}


			case 10001: {
				// Here the login request goes out with the fixed pair first, and the pending
				// credentials are promoted to the stored ones afterwards.
				this.loginWith("-1", "12345");
				if (!pendingUserName.equals("")) {
					userName = pendingUserName;
					password = pendingPassword;
					pendingUserName = "";
					pendingPassword = "";
					Storage.putString("", userName);
					Storage.putString("pass", password);
				}
				return;
			}


			case 10004: {
				Config.activeDialog = null;
				Config.titleScreen.onShow();
				return;
			}


			case ACTION_LOGOUT_PROMPT: {
				Config.showDialog("",
						new MenuButton(Strings.okLabel, this, ACTION_LOGOUT, null), new MenuButton(Strings.cancel, Config.mainHandler, 8882, null));
				return;
			}


            case ACTION_LOGOUT: {
                // Logout disconnects, wipes all storage, clears both credential pairs, falls back
                // to the default server and stores a new random id. A new title screen is built
                // and this screen is shown again, so the menu is rebuilt without the account row.
                Config.closeDialog();
                GameConnection.getInstance().disconnect();
                Storage.clearAll();
                userName = "";
                password = "";
                pendingUserName = "";
                pendingPassword = "";
                Config.activeStrip.selectedIndex = 0;
                applySelectedServer();
                Storage.putString("random", generateRandomId());
                Config.titleScreen = new TitleScreen();
                this.onShow();
                Config.showNotice("");
                return;
            }


			case 20100: {

				// Reloads the server table and resets the connection and configuration; the
				// message shown depends on whether the reload succeeded.
				boolean loadedFromConfig = ServerTable.loadFromServerConfig();
				GameConnection.getInstance().disconnect();
				Config.reset();
				Config.closeDialog();

				Config.showMessage(loadedFromConfig
					? new String(new char[]{})
					: new String(new char[]{}), 8882, null);
				return;
			}


			case 100041: {
				return;
			}


		}

		// Ids in the range 20000 to 20000 + indices.length - 1 come from the server strip; the
		// chosen server's host, port and flag become active and its index is saved as "indServer".
		if (id >= 20000 && id < 20000 + ServerTable.indices.length) {
			int serverIndex = ServerTable.indices[id - 20000];
			Config.activeStrip.active = false;
			GameMidlet.host = ServerTable.hosts[serverIndex];
			GameMidlet.port = ServerTable.ports[serverIndex];
			GameMidlet.serverFlag = ServerTable.flags[serverIndex];
			Storage.putInt("indServer", serverIndex);
		}
	}

}
