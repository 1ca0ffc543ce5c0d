import javax.microedition.lcdui.Image;

/**
 * Cache entry for an image.
 */
public final class CachedImage {
	/**
	 * volatile lets a loader thread publish image and loaded to readers without a lock.
	 */
	public volatile Image image = null;
	public int refCount = 0;
	public long lastUsed = 0;
	public long created = System.currentTimeMillis();
	public volatile boolean loaded = false;
}
