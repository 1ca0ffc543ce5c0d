/**
 * A single chat input bar: a text field plus send and close buttons whose commands, 8000 and 8001,
 * come back to this object's onResult. The open methods set the title and activate the bar only
 * when no dialog is shown. openMessage switches to a waiting mode in which both buttons act on
 * MailScreen instead of the chat listener; reset leaves that mode. Send passes the text to the
 * listener at most once a second and clears the field. Close deletes one character and deactivates
 * the bar once the field is empty.
 */
public final class ChatInput implements ResultCallback {

	private static ChatInput instance;

	public TextField2 field;
	public boolean active = false;
	/**
	 * While true, render draws nothing and onResult routes both buttons to MailScreen.
	 */
	public boolean waiting = false;
	/**
	 * Set by the owner once the text has been handed on; any later edit clears it.
	 */
	public boolean submitted = false;

	ChatListener listener;
	private long lastSend = 0L;

	/**
	 * Passing this as the callback sends command 8000 back to onResult.
	 */
	public MenuButton sendButton = new MenuButton(Strings.sendLabel, this, 8000, null, 1, Config.screenHeight - Layout.buttonHeight + 1);
	public MenuButton closeButton = new MenuButton(Strings.closeLabel, this, 8001, null, Config.screenWidth - 53, Config.screenHeight - Layout.buttonHeight + 1);
	public MenuButton pendingButton = null;
	public String channel;

	public static ChatInput getInstance() {
		if (instance == null) {
			instance = new ChatInput();
		}
		return instance;
	}

	/**
	 * Acts only in waiting mode, so an ordinary chat session is left as it is.
	 */
	public static void reset() {
		if (instance != null && instance.waiting) {
			instance.waiting = false;
			instance.active = false;
			instance.field.editing = false;
			instance.field.setText("");
		}
	}

	protected ChatInput() {
		field = new TextField2();
		field.name = "chat";
		field.x = 16;
		// Leaves a 16 px margin on each side of the scaled screen width.
		field.width = GameCanvas.instance.getScaledWidth() - 32;
		field.y = Layout.headerHeight + 2;
		field.focused = true;
		field.setMaxLength(100);
	}

	/**
	 * Activates only if no dialog is open. The title is set either way.
	 */
	public final void open(int mode, ChatListener l, String title) {
		waiting = false;
		closeButton.text = Strings.deleteLabel;
		channel = title;
		field.setInputMode(mode);
		// With a dialog open, the old listener stays and the bar stays inactive, though the input
		// mode, channel and title still change.
		if (Config.activeDialog == null) {
			listener = l;
			active = true;
		}
		field.title = title;
	}

	public final void openText(String title) {
		waiting = false;
		closeButton.text = Strings.deleteLabel;
		channel = title;
		if (Config.activeDialog == null) {
			active = true;
			if (Config.nativeInput) {
				field.showKeyboard();
			}
		}
		field.title = title;
	}

	public final void openMessage(String title, String src) {
		if (Config.activeDialog != null) {
			return;
		}
		listener = Notifier.getInstance();
		channel = title;
		field.title = title;
		field.setText(src == null ? "" : src);
		field.editing = false;
		waiting = true;
		active = true;
		if (Config.nativeInput) {
			field.showKeyboard();
		}
	}

	/**
	 * Edits a chat line in the native editor, starting from text; the result goes to the game
	 * screen under the channel title.
	 */
	public final void openEditor(String title, String text) {
		if (Config.activeDialog != null) {
			return;
		}
		listener = Notifier.getInstance();
		channel = title;
		field.title = title;
		field.setText(text == null ? "" : text);
		// Unlike the other open methods, this leaves active unchanged.
		field.editing = true;
		submitted = false;
		field.showKeyboard();
	}

	public final void render(Graphics2 g) {
		if (active && !waiting) {
			field.paint(g);
		}
	}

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
				listener.onChat(field.getText(), channel);
				field.setText("");
				closeButton.text = Strings.deleteLabel;
			}
			break;
		case 8001:
			if (waiting) {
				MailScreen.stopEditing();
				return;
			}
			// Each press removes one character. When the field is already empty, the bar closes
			// and onClose is called.
			field.backspace();
			if (field.getText().equals("")) {
				active = false;
				if (listener != null) {
					listener.onClose();
				}
			}
		}
	}
}
