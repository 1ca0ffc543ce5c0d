/**
 * Single shared chat box. In waiting mode it composes mail, and both buttons go to MailScreen
 * instead of the listener.
 */
public final class ChatInput implements ResultCallback {

	private static ChatInput instance;

	public TextField2 input;
	public boolean active = false;
	public boolean waiting = false;

	ChatListener listener;
	private long lastSend = 0L;

	public MenuButton sendButton = new MenuButton(Strings.sendLabel, this, 8000, null, 1, Config.screenHeight - Layout.buttonHeight + 1);
	public MenuButton closeButton = new MenuButton(Strings.closeLabel, this, 8001, null, Config.screenWidth - 53, Config.screenHeight - Layout.buttonHeight + 1);
	public MenuButton pendingButton = null;
	public String pendingText;

	public static ChatInput getInstance() {
		if (instance == null) {
			instance = new ChatInput();
		}
		return instance;
	}

	/**
	 * Only a box in waiting mode is cleared and closed.
	 */
	public static void reset() {
		if (instance != null && instance.waiting) {
			instance.waiting = false;
			instance.active = false;
			instance.input.editing = false;
			instance.input.setText("");
		}
	}

	protected ChatInput() {
		input = new TextField2();
		input.name = "chat";
		input.x = 16;
		input.width = GameCanvas.instance.getScaledWidth() - 32;
		input.y = Layout.headerHeight + 2;
		input.selected = true;
		input.setMaxLength(100);
	}

	/**
	 * Activates only if the field already holds text and no dialog is open. The title is set
	 * either way.
	 */
	public final void open(int mode, ChatListener l, String t) {
		waiting = false;
		closeButton.text = Strings.deleteLabel;
		pendingText = t;
		input.setInputMode(mode);
		if (!input.getText().equals("") && Config.activeDialog == null) {
			listener = l;
			active = true;
		}
		input.title = t;
	}

	public final void openText(String t) {
		waiting = false;
		closeButton.text = Strings.deleteLabel;
		pendingText = t;
		if (Config.activeDialog == null) {
			active = true;
			if (Config.nativeInput) {
				input.showKeyboard();
			}
		}
		input.title = t;
	}

	public final void openMessage(String t, String src) {
		if (Config.activeDialog != null) {
			return;
		}
		listener = Notifier.getInstance();
		pendingText = t;
		input.title = t;
		// A null source text becomes an empty field.
		input.setText(src == null ? "" : src);
		input.editing = false;
		waiting = true;
		active = true;
		if (Config.nativeInput) {
			input.showKeyboard();
		}
	}

	public final void render(Graphics2 g) {
		if (active && !waiting) {
			input.paint(g);
		}
	}

	/**
	 * 8000 is the send button and 8001 the close button, matching the ids given at construction.
	 */
	public final void onResult(int act, Object obj) {
		long now;
		switch (act) {
		case 8000:
			if (waiting) {
				MailScreen.sendMessage();
				return;
			}
			if (listener != null) {
				// ignore sends less than a second apart
				if ((now = System.currentTimeMillis()) - lastSend < 1000L) {
					return;
				}
				lastSend = now;
				listener.onChat(input.getText(), pendingText);
				input.setText("");
				closeButton.text = Strings.deleteLabel;
			}
			break;
		case 8001:
			if (waiting) {
				MailScreen.commitAndSave();
				return;
			}
			// The close button deletes one character and closes the box only once the field is
			// empty.
			input.backspace();
			if (input.getText().equals("")) {
				active = false;
				listener.onClose();
			}
		}
	}
}
