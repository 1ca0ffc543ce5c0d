/*
 * A clickable button drawn either as an icon or as a framed, truncated text label. handleClick
 * checks the pointer through isClicked and calls fire. fire sends the command and payload to the
 * button's callback, or to Notifier's performCommand when there is none, but only for commands
 * above 0. fitText and getLines cache their results and rebuild only when the text reference,
 * width or font changes.
 */
import javax.microedition.lcdui.Image;

public final class MenuButton {

	public String text;
	public String[] lines;
	public ResultCallback listener;
	public int command;
	private Image image;
	private Image hoverImage;
	public Image icon;
	public int x = 0;
	public int y = 0;
	public int width;
	public int height;
	public boolean hovered;
	public Object payload;
	boolean pressed;

	private String cachedText;
	private String cachedSource;
	private Font2 cachedFont;
	private int cachedWidth = -1;
	private String cachedSourceText;
	private int cachedLineWidth = -1;

	public MenuButton(String l, ResultCallback c, int act, Object o, int px, int py) {
		width = Layout.buttonWidth;
		height = Layout.buttonHeight;
		hovered = false;
		text = l;
		command = act;
		listener = c;
		payload = o;
		x = px;
		y = py;
		width = Layout.buttonWidth;
		height = Layout.buttonHeight;
		image = null;
		hoverImage = null;
	}

	public MenuButton(String l, ResultCallback c, int act, Object o) {
		width = Layout.buttonWidth;
		height = Layout.buttonHeight;
		hovered = false;
		text = l;
		command = act;
		listener = c;
		payload = o;
	}

	public MenuButton(String l, int act, Object o) {
		width = Layout.buttonWidth;
		height = Layout.buttonHeight;
		hovered = false;
		text = l;
		command = act;
		payload = o;
	}

	public MenuButton(String l, int act) {
		width = Layout.buttonWidth;
		height = Layout.buttonHeight;
		hovered = false;
		text = l;
		command = act;
	}

	/**
	 * Sets command to 0 whatever the second argument is, so fire does nothing for this button.
	 */
	public MenuButton(String l, int unused, int px, int py) {
		width = Layout.buttonWidth;
		height = Layout.buttonHeight;
		hovered = false;
		text = l;
		command = 0;
		x = px;
		y = py;
	}

	public final void fire() {
		if (command > 0) {
			if (listener != null) {
				listener.onResult(command, payload);
			} else {
				Notifier.getInstance().performCommand(command, payload);
			}
		}
	}

	public final void paint(Graphics2 g) {
		if (icon != null) {
			g.drawImage(icon, x + Graphics2.getImageWidth(icon) / 2, y + Graphics2.getImageHeight(icon) / 2, 3);
		} else if (text != null && text.length() > 0) {
			UiRenderer.drawButtonFrame(g, x, y, width, height, hovered);
			Font2.buttonFont.drawString(g, fitText(Font2.buttonFont, width - 8), x + (width >> 1), y + (height - Font2.buttonFont.getHeight() >> 1), 2);
		}
	}

	public final String fitText(Font2 font, int maxWidth) {
		// Text is compared by reference, so assigning a new string with the same characters still
		// rebuilds the cache.
		if (cachedText == null || cachedSource != text || cachedWidth != maxWidth || cachedFont != font) {
			cachedText = UiRenderer.truncateText(font, text, maxWidth);
			cachedSource = text;
			cachedWidth = maxWidth;
			cachedFont = font;
		}
		return cachedText;
	}

	public final String[] getLines(int maxWidth) {
		if (lines == null || cachedSourceText != text || cachedLineWidth != maxWidth) {
			// A single-element array when the text fits; otherwise the lines wrapped by textFont.
			lines = Font2.textFont.stringWidth(text) > maxWidth ? Font2.textFont.wrapText(text, maxWidth) : new String[]{
			            text
			        };
			cachedSourceText = text;
			cachedLineWidth = maxWidth;
		}
		return lines;
	}

	public final boolean isClicked() {
		hovered = false;
		// The hit area extends 3 px beyond each edge.
		if (Config.pointerIn(x - 3, y - 3, width + 6, height + 6)) {
			if (Config.pointerHeld) {
				hovered = true;
			}
			// A click needs both the pressed and released flags set at once while the pointer is
			// inside.
			if (Config.pointerPressed && Config.pointerReleased) {
				return true;
			}
		}
		return false;
	}

	public final void handleClick() {
		// A button placed at x or y of 0 never responds here.
		if (x > 0 && y > 0 && isClicked()) {
			fire();
			Config.pointerHeld = false;
			hovered = false;
		}
	}
}
