/*
 * Loads cached images on one low-priority background thread. enqueue puts a request into a fixed
 * ring of 64 slots and starts the thread when none is running. run takes requests in order and
 * calls loadImage, which reads local storage, writes the image into the target IconEntry or
 * CachedImage, and asks the server when nothing was found. The thread exits after two idle seconds
 * and is restarted by the next enqueue. Each request carries the target's version at enqueue time;
 * a result is written only if that version is unchanged.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_EFFECT = 1;
	public static final int TYPE_EFFECT_AUTO = 2;
	private static final Object queueLock = new Object();
	private static final int[] typeQueue = new int[64];
	private static final int[] idQueue = new int[64];
	private static final int[] versionQueue = new int[64];
	private static final Object[] objectQueue = new Object[typeQueue.length];
	private static final ImageLoader instance = new ImageLoader();
	private static Thread thread;
	private static int head;
	private static int size;

	private ImageLoader() {
	}

	public static boolean enqueue(int type, int id, Object target) {
		synchronized (queueLock) {
			// Returns false when all 64 slots are taken, leaving the caller to retry.
			if (size == objectQueue.length) {
				return false;
			}
			// Slot after the last queued request, wrapping around: with head 60 and size 6 it is
			// slot 2.
			int index = (head + size) % objectQueue.length;
			typeQueue[index] = type;
			idQueue[index] = id;
			objectQueue[index] = target;
			// remembered so that a result for an entry changed in the meantime is dropped
			versionQueue[index] = type == TYPE_EFFECT ? ((IconEntry) target).version : ((CachedImage) target).version;
			size++;
			// If the thread cannot be started, the request is taken back out and the target's
			// loading flag is cleared, so its owner can ask again later.
			if (thread == null && !startThread()) {
				objectQueue[index] = null;
				size--;
				finishRequest(type, target, versionQueue[index]);
				return false;
			}
			queueLock.notifyAll();
			return true;
		}
	}

	private static boolean startThread() {
		try {
			thread = new Thread(instance, "NSO image loader");
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
			return true;
		} catch (RuntimeException e) {
			System.out.println("Cannot start image loader: " + e);
		} catch (OutOfMemoryError e) {
			System.out.println("Not enough memory to start image loader");
		}
		thread = null;
		return false;
	}

	public void run() {
		while (true) {
			int type;
			int id;
			int version;
			Object target;
			synchronized (queueLock) {
				if (size == 0) {
					try {
						// Waits up to two seconds for work. If the queue is still empty, thread is
						// cleared while the lock is held, so the next enqueue starts a fresh
						// thread instead of relying on one that is exiting.
						queueLock.wait(2000L);
					} catch (InterruptedException e) {
						if (size == 0) {
							thread = null;
							return;
						}
					}
					if (size == 0) {
						thread = null;
						return;
					}
				}
				type = typeQueue[head];
				id = idQueue[head];
				version = versionQueue[head];
				target = objectQueue[head];
				// The slot is cleared so the queue keeps no reference to a target it has already
				// handed out.
				objectQueue[head] = null;
				head = (head + 1) % objectQueue.length;
				size--;
			}
			try {
				loadImage(type, id, target, version);
			} catch (RuntimeException e) {
				// A failed load still clears the loading flag and stamps the time, so the entry's
				// retry delay applies instead of it staying stuck in loading.
				finishRequest(type, target, version);
				System.out.println("Image request failed for " + id + ": " + e);
			} catch (OutOfMemoryError e) {
				finishRequest(type, target, version);
				System.out.println("Not enough memory to load cached image");
			}
		}
	}

	/**
	 * Changes the target only when its version still matches the request, so a newer load or an
	 * eviction is not undone.
	 */
	private static void finishRequest(int type, Object target, int version) {
		synchronized (target) {
			if (type == TYPE_EFFECT) {
				IconEntry iconEntry = (IconEntry) target;
				if (iconEntry.version == version) {
					iconEntry.loadedAtSec = System.currentTimeMillis() / 1000L;
					iconEntry.loading = false;
				}
			} else {
				CachedImage cachedImage = (CachedImage) target;
				if (cachedImage.version == version) {
					cachedImage.loadedAtMs = System.currentTimeMillis();
					cachedImage.loading = false;
				}
			}
		}
	}

	private void loadImage(int type, int id, Object target, int version) {
		String name;
		Image loadedImg = null;
		try {
			byte[] loadedData;
			if (type == TYPE_ITEM) {
				// Storage keys depend on the type. Effect icons try a second key and then a
				// bundled resource when neither stored copy decodes.
				name = String.valueOf(id);
			} else if (type == TYPE_EFFECT) {
				name = "effect " + id;
			} else {
				name = "effauto " + id;
			}
			loadedData = Storage.load(name);
			if (loadedData == null && type == TYPE_EFFECT) {
				loadedData = Storage.load("ImgEffect " + id);
			}
			loadedImg = ImageDecoder.decode(loadedData);
			if (loadedImg == null && type == TYPE_EFFECT && id >= 0) {
				loadedImg = ImageCache.loadImage("/eff_auto/" + id + ".png");
			}
		} catch (RuntimeException e) {
			System.out.println("Cannot load cached image " + id + ": " + e);
		}
		long now = System.currentTimeMillis();
		synchronized (target) {
			if (type == TYPE_EFFECT) {
				IconEntry iconEntry = (IconEntry) target;
				// If the entry changed after the request was queued, this returns before storing
				// the image, and no server request is sent either.
				if (iconEntry.version != version) {
					return;
				}
				iconEntry.image = loadedImg;
				iconEntry.loadedAtSec = now / 1000L;
				iconEntry.lastAccessMs = now;
				iconEntry.loading = false;
			} else {
				CachedImage cachedImage = (CachedImage) target;
				if (cachedImage.version != version) {
					return;
				}
				cachedImage.image = loadedImg;
				cachedImage.loadedAtMs = now;
				cachedImage.lastAccessMs = now;
				cachedImage.loading = false;
			}
		}
		if (type == TYPE_ITEM) {
			Draw.refresh();
		}
		// Nothing usable on the device, so the image is requested from the server, but only while
		// connected; the server's reply arrives through a separate path such as
		// IconCache.setIconData.
		if (loadedImg == null && GameConnection.getInstance().isConnected()) {
			if (type == TYPE_ITEM) {
				NetworkManager.getInstance().requestItemImage(id);
			} else if (type == TYPE_EFFECT) {
				NetworkManager.getInstance().requestIcon((short) id);
			} else {
				NetworkManager.getInstance().requestData(NetworkManager.RES_EFFECT_IMAGE, (short) id);
			}
		}
	}
}
