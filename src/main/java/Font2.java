import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: an lcdui system font and a colour. Align values are 0 left, 1 right and 2
 * centre, with y at the top of the text. The variant with a second style draws that style one
 * pixel down and right first, as a shadow.
 */
public final class Font2 {
	private final Font lcdFont;
	private final int color;

	public static Font2 FONT_NORMAL = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 FONT_HIGHLIGHT = new Font2(0xFFFF00, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 FONT_SMALL = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 MESSAGE_FONT = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 normal = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 normalFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 regular = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 font = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 defaultFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 baseFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 textFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 wrapFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// chat lines in the chat panel's white bubbles, and its senders and system lines on its light body
	public static Font2 chatFont = new Font2(0x000000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 buttonFont = new Font2(0xFFFFFF, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font2 touchFont = new Font2(0xFFFFFF, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font2 lightFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 white = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 info = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 infoFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 nameFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 small = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 smallFont = new Font2(0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 darkFont = new Font2(0x000000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 defaultStyle = new Font2(0x000000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 nameStyle = new Font2(0x000000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 highlightColor = new Font2(0x804000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 yellow = new Font2(0xFFFF00, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 highlightFont = new Font2(0xFFFF00, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 activeFont = new Font2(0xFFFF00, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 titleFont = new Font2(0xFFFF00, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font2 accentFont = new Font2(0xFFC800, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 amountFont = new Font2(0xFFFF00, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 numberFont = new Font2(0xFFFF00, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 systemFont = new Font2(0x6B3A1E, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 red = new Font2(0xFF0000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 alertFont = new Font2(0xFF4040, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 warning = new Font2(0xFF8000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 warningFont = new Font2(0xFF8000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 green = new Font2(0x00FF00, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 purple = new Font2(0xC040FF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 mutedFont = new Font2(0xA0A0A0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 disabledFont = new Font2(0x808080, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 hintFont = new Font2(0xC0C0C0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font2 detailFont = new Font2(0xD0D0D0, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public Font2(int color, int style, int size) {
		this.lcdFont = Font.getFont(Font.FACE_SYSTEM, style, size);
		this.color = color;
	}

	private static int anchorFor(int align) {
		if (align == 1)
			return Graphics.TOP | Graphics.RIGHT;
		if (align == 2)
			return Graphics.TOP | Graphics.HCENTER;
		return Graphics.TOP | Graphics.LEFT;
	}

	public final void drawString(Graphics2 g, String text, int x, int y, int align) {
		if (text == null)
			return;
		g.drawString(text, lcdFont, color, x, y, anchorFor(align));
	}

	public final void drawString(Graphics2 g, String text, int x, int y, int align, Font2 shadow) {
		if (text == null)
			return;
		if (shadow != null)
			g.drawString(text, shadow.lcdFont, shadow.color, x + 1, y + 1, anchorFor(align));
		g.drawString(text, lcdFont, color, x, y, anchorFor(align));
	}

	public final void drawString(Graphics2 g, FastStringBuilder text, int x, int y, int align) {
		drawString(g, toText(text), x, y, align);
	}

	public final void drawString(Graphics2 g, FastStringBuilder text, int x, int y, int align, Font2 shadow) {
		drawString(g, toText(text), x, y, align, shadow);
	}

	/**
	 * FastStringBuilder has no toString, so its characters are copied out one by one.
	 */
	private static String toText(FastStringBuilder text) {
		int len = text.length();
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = text.charAt(i);
		return new String(chars);
	}

	public final int getHeight() {
		return lcdFont.getHeight();
	}

	public final int stringWidth(String text) {
		return text == null ? 0 : lcdFont.stringWidth(text);
	}

	public final int stringWidth(FastStringBuilder text) {
		int w = 0;
		for (int i = 0; i < text.length(); i++)
			w += lcdFont.charWidth(text.charAt(i));
		return w;
	}

	public final int charWidth(char c) {
		return lcdFont.charWidth(c);
	}

	public final String[] wrapText(String text, int maxWidth) {
		SyncVector lines = wrapLines(text, maxWidth);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Breaks at '\n' and between words; a word wider than maxWidth is cut by characters. A null
	 * or empty text gives one empty line.
	 */
	public final SyncVector wrapLines(String text, int maxWidth) {
		SyncVector lines = new SyncVector();
		if (text == null)
			text = "";
		int start = 0;
		while (true) {
			int nl = text.indexOf('\n', start);
			String para = nl < 0 ? text.substring(start) : text.substring(start, nl);
			wrapParagraph(para, maxWidth, lines);
			if (nl < 0)
				break;
			start = nl + 1;
		}
		return lines;
	}

	private void wrapParagraph(String para, int maxWidth, SyncVector lines) {
		if (lcdFont.stringWidth(para) <= maxWidth) {
			lines.addElement(para);
			return;
		}
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int spaceWidth = lcdFont.charWidth(' ');
		int i = 0;
		int len = para.length();
		while (i < len) {
			int end = para.indexOf(' ', i);
			if (end < 0)
				end = len;
			String word = para.substring(i, end);
			int wordWidth = lcdFont.stringWidth(word);
			if (line.length() > 0 && lineWidth + spaceWidth + wordWidth <= maxWidth) {
				line.append(' ').append(word);
				lineWidth += spaceWidth + wordWidth;
			} else {
				if (line.length() > 0) {
					lines.addElement(line.toString());
					line.setLength(0);
					lineWidth = 0;
				}
				// A word too long for a whole line is cut into pieces that fit.
				for (int k = 0; k < word.length(); k++) {
					int cw = lcdFont.charWidth(word.charAt(k));
					if (line.length() > 0 && lineWidth + cw > maxWidth) {
						lines.addElement(line.toString());
						line.setLength(0);
						lineWidth = 0;
					}
					line.append(word.charAt(k));
					lineWidth += cw;
				}
			}
			i = end + 1;
		}
		if (line.length() > 0 || lines.size() == 0)
			lines.addElement(line.toString());
	}
}
