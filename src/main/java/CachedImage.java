import javax.microedition.lcdui.Image;

/**
 * Cache entry for an image.
 */
public final class CachedImage {
	/**
	 * volatile lets a loader thread publish image and loading to readers without a lock.
	 */
	public volatile Image image = null;
	public int version = 0;
	public long loadedAtMs = 0;
	public long lastAccessMs = System.currentTimeMillis();
	public volatile boolean loading = false;
}
