/**
 * The character list shown after login: pick a character to enter the game, or make a new one
 * (CharCreateScreen comes back here). characterPicked is true once a character was picked, so the game,
 * not this list, is the screen to return to.
 */
public final class GameManager extends Layout implements ResultCallback {
	private static final int CMD_PLAY = 9000;
	private static final int CMD_NEW = 9001;
	private static final int CMD_BACK = 9002;
	private static final int ROW_STEP = 35;

	private static GameManager instance;

	public boolean characterPicked;
	private String[] names = new String[0];
	private short[] levels = new short[0];
	private int selectedIndex;
	private int panelX;
	private int panelY;
	private int panelWidth;

	public static GameManager getInstance() {
		if (instance == null) {
			instance = new GameManager();
		}
		return instance;
	}

	private GameManager() {
		leftCommand = new MenuButton("Tạo mới", this, CMD_NEW, null);
		centerCommand = new MenuButton("Chơi", this, CMD_PLAY, null);
		rightCommand = new MenuButton("Quay lại", this, CMD_BACK, null);
	}

	/**
	 * names and levels must have the same length, because paint indexes both. The selection is
	 * kept unless the new list is shorter, and then it goes back to 0.
	 */
	public void setCharacters(String[] names, short[] levels) {
		this.names = names;
		this.levels = levels;
		if (selectedIndex >= names.length) {
			selectedIndex = 0;
		}
	}

	public void onShow() {
		// Cleared on every show, so arriving here means no character is picked yet.
		characterPicked = false;
		panelWidth = Math.min(170, Config.screenWidth - 10);
		panelX = Config.screenWidth / 2 - panelWidth / 2;
		// The panel is centred on a 30-pixel title plus 35 pixels per row. With 2 names on a
		// 320-high screen this gives 160 - 110 / 2 = 105. It is clamped to 5 at the top.
		panelY = Config.screenHeight / 2 - (names.length * ROW_STEP + 40) / 2;
		if (panelY < 5) {
			panelY = 5;
		}
		super.onShow();
	}

	public void paint(Graphics2 g) {
		g.setColor(0);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		Config.drawBackground(g);
		Font2.normal.drawString(g, "Chọn nhân vật", Config.screenWidth / 2, panelY + 8, 2);
		int rowY = panelY + 30;
		if (names.length == 0) {
			Font2.normal.drawString(g, "Chưa có nhân vật", Config.screenWidth / 2, rowY + 8, 2);
		}
		for (int i = 0; i < names.length; i++) {
			g.setColor(i == selectedIndex ? UiRenderer.HIGHLIGHT_COLOR : UiRenderer.SHADOW_COLOR);
			g.fillRect(panelX + 10, rowY + i * ROW_STEP, panelWidth - 20, 28);
			UiRenderer.drawFrame(panelX + 10, rowY + i * ROW_STEP, panelWidth - 20, 28, g);
			Font2.normal.drawString(g, names[i] + " (" + levels[i] + ")", Config.screenWidth / 2, rowY + i * ROW_STEP + 8, 2);
		}
		super.paint(g);
	}

	public void handleInput() {
		if (names.length > 0) {
			// Keys 2 and 8 move the selection up and down, wrapping at both ends.
			if (Config.keys[2] && --selectedIndex < 0) {
				selectedIndex = names.length - 1;
			}
			if (Config.keys[8] && ++selectedIndex >= names.length) {
				selectedIndex = 0;
			}
			int rowY = panelY + 30;
			if (Config.pointerReleased && Config.pointerIn(panelX + 10, rowY, panelWidth - 20, names.length * ROW_STEP)) {
				// A touch both selects the row under it and plays it. The clamp keeps the bottom
				// edge on the last row.
				selectedIndex = (Config.pointerY - rowY) / ROW_STEP;
				if (selectedIndex >= names.length) {
					selectedIndex = names.length - 1;
				}
				// The release is consumed so super.handleInput does not act on it again.
				Config.pointerReleased = false;
				onResult(CMD_PLAY, null);
			}
		}
		super.handleInput();
		Config.clearKeys();
	}

	public void onResult(int id, Object data) {
		switch (id) {
			case CMD_PLAY:
				// The guard also covers an empty list, where CMD_PLAY does nothing.
				if (selectedIndex >= 0 && selectedIndex < names.length) {
					characterPicked = true;
					Config.showLoading();
					NetworkManager.getInstance().selectCharacter(names[selectedIndex]);
				}
				return;
			case CMD_NEW:
				CharCreateScreen.getInstance().onEnter();
				return;
			case CMD_BACK:
				Player.loggedIn = false;
				GameConnection.getInstance().disconnect();
				Config.mainScreen.show();
				return;
			default:
				return;
		}
	}
}
