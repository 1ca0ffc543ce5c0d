import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an lcdui Graphics. Game code works in logical pixels and every coordinate is multiplied
 * by scale on the way to the device (GameCanvas sets scale; it is 1 unless scaling is on).
 * Images are device-sized, so their logical size is their pixel size divided by scale.
 * Anchor 0 means TOP|LEFT, and a null Image draws nothing.
 */
public final class Graphics2 {
	public static int scale = 1;

	final Graphics g;

	public Graphics2(Graphics g) {
		this.g = g;
	}

	public static int getImageWidth(Image img) {
		// Integer division: a 33-pixel image at scale 2 is 16 logical pixels wide.
		return img == null ? 0 : img.getWidth() / scale;
	}

	public static int getImageHeight(Image img) {
		return img == null ? 0 : img.getHeight() / scale;
	}

	public final void setColor(int rgb) {
		g.setColor(rgb);
	}

	public final void fillRect(int x, int y, int w, int h) {
		// Size scales with position: fillRect(10, 5, 20, 4) at scale 2 fills 40 x 8 device pixels
		// at 20, 10.
		g.fillRect(x * scale, y * scale, w * scale, h * scale);
	}

	public final void drawRect(int x, int y, int w, int h) {
		g.drawRect(x * scale, y * scale, w * scale, h * scale);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1 * scale, y1 * scale, x2 * scale, y2 * scale);
	}

	public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		g.fillRoundRect(x * scale, y * scale, w * scale, h * scale, arcW * scale, arcH * scale);
	}

	public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		g.drawRoundRect(x * scale, y * scale, w * scale, h * scale, arcW * scale, arcH * scale);
	}

	public final void setClip(int x, int y, int w, int h) {
		g.setClip(x * scale, y * scale, w * scale, h * scale);
	}

	public final void clipRect(int x, int y, int w, int h) {
		g.clipRect(x * scale, y * scale, w * scale, h * scale);
	}

	public final void translate(int x, int y) {
		g.translate(x * scale, y * scale);
	}

	public final int getTranslateX() {
		// The device offset is divided back, so an offset that is not a multiple of scale rounds
		// down.
		return g.getTranslateX() / scale;
	}

	public final int getTranslateY() {
		return g.getTranslateY() / scale;
	}

	public final void drawImage(Image img, int x, int y, int anchor) {
		if (img == null)
			return;
		// Anchor 0 becomes TOP|LEFT. Any other anchor is passed through as given.
		g.drawImage(img, x * scale, y * scale, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public final void drawRegion(Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		if (img == null)
			return;
		// The source region is scaled too, because images are device-sized.
		g.drawRegion(img, srcX * scale, srcY * scale, w * scale, h * scale, transform, x * scale, y * scale,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Draws text already laid out by Font2: the font and colour are set here, the anchor is an
	 * lcdui anchor.
	 */
	final void drawString(String text, javax.microedition.lcdui.Font font, int color, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		// Only the position is scaled; the lcdui font is drawn at its own size.
		g.drawString(text, x * scale, y * scale, anchor);
	}
}
