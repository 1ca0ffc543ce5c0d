/*
 * Caches effect icons by id. getIcon creates the entry on first use, stamps its access time, and
 * queues a background load through ImageLoader when no image is present. setIconData stores bytes
 * received from the server, and evictStale drops entries left unused for three minutes.
 */
import javax.microedition.lcdui.Image;

public final class IconCache {

	public static int counter = 0;
	public static final IntObjectMap iconCache = new IntObjectMap();
	public static final IntObjectMap effectCache = new IntObjectMap();

	public static IconEntry getIcon(short iconId) {
		IconEntry iconEntry = getEntry(iconId);
		long now = System.currentTimeMillis();
		iconEntry.lastAccessMs = now;
		// Checked once without the lock and again inside it, so only one caller queues the load. A
		// failed load sets loadedAtSec, which blocks retries for ten seconds: a failure stamped at
		// second 100 allows no new request until second 111. A new entry has loadedAtSec 0, so it
		// loads at once.
		if (iconEntry.image == null && !iconEntry.loading) {
			synchronized (iconEntry) {
				if (iconEntry.image == null && !iconEntry.loading) {
					long elapsedSec = now / 1000L - iconEntry.loadedAtSec;
					if (elapsedSec > 10L) {
						iconEntry.loading = true;
						// A full queue or a loader thread that cannot start leaves loading false,
						// so a later call retries.
						if (!ImageLoader.enqueue(ImageLoader.TYPE_EFFECT, iconId, iconEntry)) {
							iconEntry.loading = false;
						}
					}
				}
			}
		}
		return iconEntry;
	}

	private static IconEntry getEntry(int iconId) {
		IconEntry iconEntry;
		synchronized (iconCache) {
			iconEntry = (IconEntry) iconCache.get(iconId);
			if (iconEntry == null) {
				iconEntry = new IconEntry();
				iconCache.put(iconId, iconEntry);
			}
		}
		return iconEntry;
	}

	public static void setIconData(short iconId, byte[] data) {
		try {
			IconEntry iconEntry = getEntry(iconId);
			// Empty data stores a null image. Raising the version makes any load still in flight
			// discard its result.
			Image image = data.length > 0 ? Image.createImage(data, 0, data.length) : null;
			long now = System.currentTimeMillis();
			synchronized (iconEntry) {
				iconEntry.version++;
				iconEntry.image = image;
				iconEntry.loading = false;
				iconEntry.loadedAtSec = now / 1000L;
				iconEntry.lastAccessMs = now;
			}
		} catch (Exception e) {
			System.out.println("Cannot decode server effect icon " + iconId + ": " + e);
		}
	}

	public static void evictStale(long now) {
		synchronized (iconCache) {
			for (int i = 0; i < iconCache.capacity(); i++) {
				IconEntry iconEntry = (IconEntry) iconCache.getIfActive(i);
				if (iconEntry != null) {
					synchronized (iconEntry) {
						// Entries still loading are skipped. The version bump keeps a late result
						// from filling an entry already removed.
						if (!iconEntry.loading && iconEntry.lastAccessMs > 0L
								&& now - iconEntry.lastAccessMs > 180000L) {
							iconEntry.version++;
							iconEntry.image = null;
							iconCache.remove(iconCache.keyAt(i));
						}
					}
				}
			}
		}
	}
}
