/*
 * Cuts a sheet image into equal-height strips stacked top to bottom, each stripWidth wide starting
 * at x 0, and draws one of them by index through Graphics2.drawRegion.
 */
import javax.microedition.lcdui.Image;

public final class ImageStrips {
	private int stripWidth;
	private int stripHeight;
	private int stripCount;
	private Image sheetImage;
	private int[] stripOffsets;
	private int sheetHeight;

	public ImageStrips(Image sheetImage, int stripWidth, int stripHeight) {
		this.sheetImage = sheetImage;
		this.stripWidth = stripWidth;
		this.stripHeight = stripHeight;
		this.sheetHeight = sheetImage != null ? sheetImage.getHeight() : 0;
		// Integer division drops leftover rows: a 100-pixel sheet with 32-pixel strips gives 3
		// strips, and a null sheet gives 0.
		this.stripCount = this.sheetHeight / stripHeight;
		this.stripOffsets = new int[this.stripCount];

		for (int i = 0; i < this.stripCount; ++i) {
			this.stripOffsets[i] = i * stripHeight;
		}

	}

	public final void drawStrip(int index, int x, int y, int transform, int anchor, Graphics2 g) {
		// An out-of-range index draws nothing instead of throwing.
		if (index >= 0 && index < this.stripCount) {
			g.drawRegion(this.sheetImage, 0, this.stripOffsets[index], this.stripWidth, this.stripHeight, transform, x, y, anchor);
		}

	}
}
