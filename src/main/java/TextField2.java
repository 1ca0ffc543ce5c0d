import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * One-line text field drawn on the canvas. While focused it takes typed keys; a tap on it (or
 * showKeyboard) edits the text in the phone's own TextBox, and TextBoxCommandListener brings the
 * result back. deleteButton is the field's soft command: it deletes the last character.
 */
public final class TextField2 implements ResultCallback {
	/**
	 * Set at start-up; the TextBox is shown on this MIDlet's display and the canvas put back after.
	 */
	public static MIDlet midlet;
	public static Canvas canvas;

	public int x;
	public int y;
	public int width;
	public int height;
	public boolean focused;
	/**
	 * True while the owner uses the field as its editor.
	 */
	public boolean editing;
	/**
	 * Set by TextBoxCommandListener when the native editor closes; update turns it into changed.
	 */
	public boolean dirty;
	/**
	 * Set by every edit the user makes; the owner clears it once it has read the text.
	 */
	public boolean changed;
	/**
	 * Shown in the empty field and as the title of the native editor.
	 */
	public String title;
	public String name;
	public MenuButton deleteButton;

	private String text = "";
	/**
	 * Caps both typed and set text, and is also the size limit of the native TextBox.
	 */
	private int maxLength = 500;
	/**
	 * lcdui TextField constraints, used for the native editor; NUMERIC also limits typed keys to
	 * digits.
	 */
	private int inputMode = javax.microedition.lcdui.TextField.ANY;
	/**
	 * Text align as in Font2: 0 left, 1 right, 2 centre.
	 */
	private int align;
	/**
	 * Counts update calls; paint uses it to blink the caret.
	 */
	private int ticks;

	public TextField2() {
		height = Layout.fieldHeight + 2;
		// The delete command calls back into this field's onResult, which ignores the code.
		deleteButton = new MenuButton(Strings.deleteLabel, this, 1, null);
	}

	public final String getText() {
		return text;
	}

	/**
	 * Null becomes "". Longer text is cut: 600 characters with the default 500 keeps the first
	 * 500. It does not set changed, because only user edits do.
	 */
	public final void setText(String s) {
		text = s == null ? "" : s;
		if (text.length() > maxLength)
			text = text.substring(0, maxLength);
	}

	public final void setMaxLength(int len) {
		maxLength = len;
		if (text.length() > maxLength)
			text = text.substring(0, maxLength);
	}

	public final void setInputMode(int mode) {
		inputMode = mode;
	}

	public final void setAnchor(int a) {
		align = a;
	}

	/**
	 * At the limit, and in NUMERIC mode for anything but 0 to 9, the key is dropped silently. The
	 * mask strips modifier flags such as PASSWORD before the compare.
	 */
	public final void insertChar(int c) {
		if (text.length() >= maxLength)
			return;
		if ((inputMode & javax.microedition.lcdui.TextField.CONSTRAINT_MASK) == javax.microedition.lcdui.TextField.NUMERIC
				&& (c < '0' || c > '9'))
			return;
		text = text + (char) c;
		changed = true;
	}

	public final void backspace() {
		if (text.length() > 0) {
			text = text.substring(0, text.length() - 1);
			changed = true;
		}
	}

	/**
	 * Raw key codes from the canvas: 8 and -8 (clear) delete, printable characters are typed.
	 */
	public final void handleKey(int keyCode) {
		if (!focused)
			return;
		if (keyCode == 8 || keyCode == -8) {
			backspace();
		} else if (keyCode >= 32) {
			insertChar(keyCode);
		}
	}

	public final void activate() {
		focused = true;
		update();
	}

	public final void update() {
		ticks++;
		// dirty is set when the native editor closes. It turns into changed here on the next tick,
		// so the owner notices it in its own update.
		if (dirty) {
			dirty = false;
			changed = true;
		}
		// Only a focused field on a touch screen opens the native editor, and only for a tap
		// inside its box.
		if (focused && Config.touchScreen && Config.pointerReleased && Config.pointerPressed && Config.pointerIn(x, y, width, height)) {
			showKeyboard();
		}
	}

	public final void paint(Graphics2 g) {
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(focused ? UiRenderer.BORDER_COLOR : 0x808080);
		g.drawRect(x, y, width - 1, height - 1);
		Font2 font = Font2.darkFont;
		int textY = y + (height - font.getHeight()) / 2;
		int textWidth = font.stringWidth(text);
		int textX;
		// Text wider than the box is shown by its end, so the caret stays in sight.
		if (textWidth > width - 10)
			textX = x + width - 6 - textWidth;
		else if (align == 2)
			textX = x + (width - textWidth) / 2;
		else
			textX = x + 4;
		// Clips to the inside of the border so long text cannot draw over it. Afterwards the clip
		// is set to the full screen, not restored to the caller's.
		g.clipRect(x + 2, y + 1, width - 4, height - 2);
		if (text.length() == 0) {
			if (title != null)
				Font2.mutedFont.drawString(g, title, align == 2 ? x + width / 2 : x + 4, textY, align == 2 ? 2 : 0);
		} else {
			font.drawString(g, text, textX, textY, 0);
		}
		// The caret is shown for 5 ticks and hidden for 5. It sits at textX + textWidth even while
		// the placeholder is shown.
		if (focused && (ticks / 5) % 2 == 0) {
			g.setColor(0);
			g.fillRect(textX + textWidth, textY, 1, font.getHeight());
		}
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	}

	/**
	 * Opens the native TextBox holding the current text; OK takes its text, Cancel keeps the old.
	 */
	public final void showKeyboard() {
		TextBox box = new TextBox(title != null ? title : "", null, maxLength, inputMode);
		try {
			box.setString(text);
		} catch (IllegalArgumentException e) {
			// Text the constraints refuse starts the box empty.
		}
		box.addCommand(new Command(Strings.okLabel, Command.OK, 1));
		box.addCommand(new Command(Strings.cancel, Command.BACK, 2));
		box.setCommandListener(new TextBoxCommandListener(this, box));
		Display.getDisplay(midlet).setCurrent(box);
	}

	/**
	 * deleteButton: deletes the last character.
	 */
	public final void onResult(int code, Object data) {
		backspace();
	}
}
