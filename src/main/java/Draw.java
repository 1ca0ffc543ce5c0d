import javax.microedition.lcdui.Image;

/**
 * Draws images by id: each id is an item image kept in a CachedImage and loaded in the background
 * by ImageLoader (type 0); an image that is not there yet draws nothing. An instance is one
 * region of an effect sheet, read from 5 unsigned bytes: index, x, y, width, height.
 */
public final class Draw {
	public short srcX;
	public short srcY;
	public int width;
	public int height;

	private static final IntObjectMap cache = new IntObjectMap();

	/**
	 * The first byte is the region's own index, which its position in the array already gives.
	 */
	public Draw(int index, int x, int y, int w, int h) {
		srcX = (short) x;
		srcY = (short) y;
		width = w;
		height = h;
	}

	/**
	 * Creates the entry if absent. A load is queued when there is no image, none is pending and
	 * the last attempt ended more than 10 s ago. lastAccessMs records the last use.
	 */
	public static CachedImage getCachedImage(int id) {
		CachedImage ci;
		synchronized (cache) {
			ci = (CachedImage) cache.get(id);
			if (ci == null) {
				ci = new CachedImage();
				cache.put(id, ci);
			}
		}
		long now = System.currentTimeMillis();
		ci.lastAccessMs = now;
		if (ci.image == null && !ci.loading) {
			synchronized (ci) {
				if (ci.image == null && !ci.loading && now - ci.loadedAtMs > 10000L) {
					ci.loading = true;
					if (!ImageLoader.enqueue(ImageLoader.TYPE_ITEM, id, ci))
						ci.loading = false;
				}
			}
		}
		return ci;
	}

	public static void drawSprite(Graphics2 g, int id, int x, int y, int transform, int anchor) {
		Image img = getCachedImage(id).image;
		if (img != null)
			drawImageTransformed(g, img, x, y, transform, anchor);
	}

	public static void drawImageTransformed(Graphics2 g, Image img, int x, int y, int transform, int anchor) {
		if (img == null)
			return;
		g.drawRegion(img, 0, 0, Graphics2.getImageWidth(img), Graphics2.getImageHeight(img), transform, x, y, anchor);
	}

	/**
	 * Called by ImageLoader when an item image arrives, so it shows without waiting for the next
	 * frame.
	 */
	public static void refresh() {
		if (GameCanvas.instance != null)
			GameCanvas.instance.repaint();
	}

	/**
	 * Drops images not drawn for 60 s. Entries with a load pending are kept; bumping version
	 * makes the loader discard a late result for a dropped entry.
	 */
	public static void clearCache() {
		long now = System.currentTimeMillis();
		synchronized (cache) {
			for (int i = 0; i < cache.capacity(); i++) {
				CachedImage ci = (CachedImage) cache.getIfActive(i);
				if (ci != null && !ci.loading && now - ci.lastAccessMs > 60000L) {
					synchronized (ci) {
						ci.version++;
						ci.image = null;
					}
					cache.remove(cache.keyAt(i));
				}
			}
		}
	}
}
