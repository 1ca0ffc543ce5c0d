/*
 * Manages short animated effects, keeping per-id animation data and images in shared 20-slot
 * caches and reusing finished effect objects from a pool of up to 32. spawn takes an object from
 * the pool, sets it up and adds it to Screen.entities. update runs advance, which requests missing
 * data, queues the image load, steps through the frame sequence and recycles the effect when its
 * time or its loops run out. setData and setImage fill the caches when responses arrive, render
 * draws the current frame, and cleanImages and cleanData drop entries left unused for a while.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Effect extends Screen {

	private short effectId;
	private CachedImage effectImage;
	private int x;
	private int y;
	private int frameIndex;

	private int direction;
	private byte loopCount = 0;
	private long expireTime = 0L;

	private static EffectData[] dataCache = new EffectData[20];
	private static CachedImage[] imageCache = new CachedImage[20];
	private static final Effect[] pool = new Effect[32];
	private static int poolSize;
	private static long nextImageClean;
	private static long nextDataClean;
	private boolean active;
	private boolean endless;

	public static void spawn(short effectId, int x, int y, byte loopCount, short life, int direction) {
		// Ids outside 0 to 19 are ignored because they index the 20-slot caches.
		if (effectId < 0 || effectId >= dataCache.length)
			return;
		Effect eff = obtain();
		synchronized (eff) {
			eff.effectId = effectId;
			eff.x = x;
			eff.y = y;
			eff.frameIndex = 0;
			eff.effectImage = null;
			eff.loopCount = loopCount;
			// A negative loop count makes the effect repeat without limit.
			eff.endless = loopCount < 0;
			// Life is given in seconds, so for example 3 gives now plus 3000 ms; zero or less
			// stores -1, which advance treats as no time limit.
			eff.expireTime = life > 0 ? System.currentTimeMillis() + life * 1000L : -1L;
			eff.direction = direction;
			eff.active = true;
		}
		Screen.entities.addElement(eff);
	}

	private static synchronized Effect obtain() {
		// An empty pool allocates a new effect; a pooled one has every field reset by spawn.
		if (poolSize == 0)
			return new Effect();

		Effect eff = pool[--poolSize];
		// Clearing the slot stops the pool array from holding an effect that is now in use.
		pool[poolSize] = null;
		return eff;
	}

	private synchronized void recycle() {
		// The active flag turns repeat calls into no-ops, so an effect is pooled at most once;
		// when the pool already holds 32, the effect is simply dropped.
		if (!active)
			return;
		active = false;
		Screen.entities.removeElement(this);
		effectImage = null;
		synchronized (Effect.class) {
			if (poolSize < pool.length)
				pool[poolSize++] = this;

		}
	}

	public static void recycleAll() {
		// The loop walks from the end because recycle removes entries from this same vector.
		for (int i = entities.size() - 1; i >= 0; i--) {
			Object obj = entities.elementAt(i);
			if (obj instanceof Effect)
				((Effect) obj).recycle();

		}

	}

	private EffectData currentData() {
		synchronized (Effect.class) {
			return dataCache[effectId];
		}
	}

	public final synchronized void render(Graphics2 g) {
		if (!active || effectImage == null || effectImage.image == null)
			return;
		// skip effects lying well outside the visible area
		if (x + 120 < Notifier.cameraX || x - 120 > Notifier.cameraX + Notifier.viewWidth || y + 120 < Notifier.cameraY
				|| y - 120 > Notifier.cameraY + Notifier.viewHeight)
			return;
		EffectData data = currentData();
		if (data == null || data.sequence == null)
			return;
		// sequence maps each step to a frame, and each part of that frame draws one rectangle of the
		// shared image. Mirrored parts (transform 2) subtract the x offset and use anchor 24
		// instead of 20.
		SpriteData frame = data.frames[data.sequence[frameIndex]];
		for (int i = 0; i < frame.partX.length; i++) {
			byte rectIndex = frame.partRect[i];
			Rect rect = data.rects[rectIndex];
			if (direction > 0)
				g.drawRegion(effectImage.image, rect.x, rect.y, rect.width, rect.height, 0, x + frame.partX[i],
						(y + frame.partY[i]) - 1, 20);
			else
				g.drawRegion(effectImage.image, rect.x, rect.y, rect.width, rect.height, 2, x - frame.partX[i],
						(y + frame.partY[i]) - 1, 24);
		}

	}

	public final synchronized void update() {
		if (!active)
			return;
		// The class lock guards the shared caches that advance reads and writes.
		synchronized (Effect.class) {
			advance();
		}
	}

	private void advance() {
		try {
			long now = System.currentTimeMillis();
			EffectData data = dataCache[effectId];
			// First use stores an empty placeholder and requests data. While sequence stays null,
			// the request repeats at most every 3 seconds.
			if (data == null) {
				data = new EffectData();
				dataCache[effectId] = data;
				data.requestedAt = now;
				NetworkManager.getInstance().requestData(NetworkManager.RES_EFFECT_DATA, effectId);
			} else if (data.sequence == null && now - data.requestedAt > 3000L) {
				data.requestedAt = now;
				NetworkManager.getInstance().requestData(NetworkManager.RES_EFFECT_DATA, effectId);
			}
			if (data.sequence != null) {
				effectImage = imageCache[effectId];
				if (effectImage == null) {
					effectImage = new CachedImage();
					imageCache[effectId] = effectImage;
				}
				// The check repeats under the image lock so only one caller enqueues a load.
				// loading marks a pending load and is reset if the queue refuses it.
				if (effectImage.image == null && !effectImage.loading) {
					synchronized (effectImage) {
						if (effectImage.image == null && !effectImage.loading
								&& now - effectImage.loadedAtMs > 6000L) {
							effectImage.loading = true;
							boolean queued = ImageLoader.enqueue(ImageLoader.TYPE_EFFECT_AUTO, effectId, effectImage);
							if (!queued)
								effectImage.loading = false;
						}
					}
				}
			}
			if (effectImage == null || effectImage.image == null || data.sequence == null)
				return;
			effectImage.lastAccessMs = now;
			data.usedAt = now;
			// With a 4-step sequence, frameIndex moves through 1, 2 and 3, and at 4 it wraps to 0
			// or the effect ends.
			frameIndex++;
			if (frameIndex >= data.sequence.length) {
				// A time limit takes precedence over loops: the sequence repeats until expireTime
				// passes, which is checked only at the end of each pass.
				if (expireTime != -1L) {
					if (expireTime - now <= 0L)
						recycle();
					else
						frameIndex = 0;
					return;
				}
				// A loopCount of 2 plays the sequence twice: the first end leaves 1 and the second
				// reaches 0 and recycles.
				if (!endless) {
					loopCount--;
					if (loopCount <= 0) {
						recycle();
						return;
					}
				}
				frameIndex = 0;
			}
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("Err update effauto:").append(e.toString()).toString());
		}
	}

	public static synchronized void setData(short id, byte[] bytes) {
		if (id < 0 || id >= dataCache.length)
			return;
		// Parsed data is never replaced, but a placeholder without sequence is.
		if (dataCache[id] != null && dataCache[id].sequence != null)
			return;
		// A parse failure leaves the cache as it was, so advance keeps requesting the data every 3
		// seconds.
		EffectData data = parseData(id, bytes);
		if (data != null)
			dataCache[id] = data;
	}

	/**
	 * The input holds a rect count byte, then a skipped byte and x, y, width and height per rect.
	 * Next come a frame count short, with a part count byte, two shorts and a byte per part. Last
	 * are a step count and that many shorts. Any read error returns null.
	 */
	private static EffectData parseData(short id, byte[] bytes) {
		try {
			EffectData data = new EffectData();
			ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(byteIn);
			data.rects = new Rect[in.readByte()];
			for (int i = 0; i < data.rects.length; i++) {
				data.rects[i] = new Rect();
				in.readByte();
				data.rects[i].x = in.readUnsignedByte();
				data.rects[i].y = in.readUnsignedByte();
				data.rects[i].width = in.readUnsignedByte();
				data.rects[i].height = in.readUnsignedByte();
			}
			data.frames = new SpriteData[in.readShort()];
			for (int i = 0; i < data.frames.length; i++) {
				data.frames[i] = new SpriteData();
				byte partCount = in.readByte();
				data.frames[i].partX = new short[partCount];
				data.frames[i].partY = new short[partCount];
				data.frames[i].partRect = new byte[partCount];
				for (int k = 0; k < partCount; k++) {
					data.frames[i].partX[k] = in.readShort();
					data.frames[i].partY[k] = in.readShort();
					data.frames[i].partRect[k] = in.readByte();
				}

			}
			short stepCount = in.readShort();
			data.sequence = new short[stepCount];
			for (int i = 0; i < stepCount; i++)
				data.sequence[i] = in.readShort();

			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static synchronized void setImage(short id, byte[] bytes) {
		if (id < 0 || id >= imageCache.length)
			return;
		CachedImage cached;
		if ((cached = imageCache[id]) == null) {
			cached = new CachedImage();
			imageCache[id] = cached;
		}
		Image image = ImageDecoder.decode(bytes);
		synchronized (cached) {
			cached.version++;
			cached.image = image;
			// Clearing loading lets advance queue another load if this entry is later cleared.
			cached.loading = false;
			cached.loadedAtMs = System.currentTimeMillis();
		}
		// Outside client mode 1, the raw bytes are also written to Storage under "effauto "
		// followed by the id.
		if (GameMidlet.clientMode != 1)
			Storage.write((new StringBuffer()).append("effauto ").append(id).toString(), bytes);
	}

	public static void cleanImages() {
		long now = System.currentTimeMillis();
		// The unlocked check avoids taking the lock on most calls, and the repeat check inside
		// keeps two callers from both running the sweep.
		if (now < nextImageClean)
			return;
		synchronized (Effect.class) {
			if (now < nextImageClean)
				return;
			nextImageClean = now + 5000L;
			for (int i = 0; i < imageCache.length; i++) {
				CachedImage cached = imageCache[i];
				// Images unused for more than 60 s are dropped, and advance creates a new entry
				// and reloads the image the next time it is needed.
				if (cached != null && now - cached.lastAccessMs > 60000L)
					imageCache[i] = null;
			}

		}
	}

	public static void cleanData() {
		long now = System.currentTimeMillis();
		if (now < nextDataClean)
			return;
		synchronized (Effect.class) {
			if (now < nextDataClean)
				return;
			nextDataClean = now + 10000L;
			for (int i = 0; i < dataCache.length; i++) {
				EffectData data = dataCache[i];
				// Data unused for 10 minutes is dropped and requested again when an effect with
				// that id next updates.
				if (data != null && now - data.usedAt > 600000L)
					dataCache[i] = null;
			}

		}
	}

}
