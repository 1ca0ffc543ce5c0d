/*
 * Caches images in memory. loadImage keeps resource images by path in a Hashtable, while
 * getCachedImage and cacheImage use two id-keyed maps, one for kind 0 and one for every other
 * kind. clearBackgroundImages frees memory by dropping paths containing /bg/ and emptying both id
 * maps, and loadImage calls it when loading runs out of memory. Each map has its own lock.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static final Hashtable imageMap;
    private static final IntObjectMap tileCache;
    private static final IntObjectMap spriteCache;
    private static final int CACHE_LIMIT = 96;
    private static int[][] colorTable;

    private ImageCache() {
    }

    public static Image loadImage(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        synchronized (imageMap) {
            Image cached = (Image) imageMap.get(path);
            if (cached != null) {
                return cached;
            }
        }
        // The lock is not held while loading, so another thread may cache the same path meanwhile;
        // the second lookup keeps the copy that was stored first.
        try {
            Image loaded = Image.createImage(path);
            if (loaded == null) {
                return loaded;
            }
            synchronized (imageMap) {
                Image existing = (Image) imageMap.get(path);
                if (existing == null) {
                    imageMap.put(path, loaded);
                    return loaded;
                }
                return existing;
            }
        } catch (IOException ignored) {
            return null;
        } catch (OutOfMemoryError ignored) {
            // After an out-of-memory error there is a single retry after the cleanup; the retried
            // image is returned but not cached.
            clearBackgroundImages();
            System.gc();
            try {
                return Image.createImage(path);
            } catch (Throwable retryFailed) {
                return null;
            }
        }
    }

    public static synchronized int[][] getColorTable() {
        return colorTable;
    }

    public static synchronized void setColorTable(int[][] value) {
        colorTable = value;
    }

    public static Image getCachedImage(int kind, int id) {
        // Both id-cache methods do nothing until SlotManager reports the runtime as ready, and
        // they refuse negative ids.
        if (!SlotManager.isRuntimeReady() || id < 0) {
            return null;
        }
        IntObjectMap cache = kind == 0 ? tileCache : spriteCache;
        synchronized (cache) {
            return (Image) cache.get(id);
        }
    }

    public static void cacheImage(int kind, int id, Image image) {
        if (!SlotManager.isRuntimeReady() || id < 0 || image == null) {
            return;
        }
        IntObjectMap cache = kind == 0 ? tileCache : spriteCache;
        synchronized (cache) {
            // There is no per-entry eviction: adding a new id when 96 are stored empties the whole
            // map first, leaving one entry, while replacing an existing id never clears it.
            if (cache.size() >= CACHE_LIMIT && cache.get(id) == null) {
                cache.clear();
            }
            cache.put(id, image);
        }
    }

    public static void clearBackgroundImages() {
        synchronized (imageMap) {
            Enumeration keys = imageMap.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key != null && key.indexOf("/bg/") != -1) {
                    imageMap.remove(key);
                }
            }
        }
        synchronized (tileCache) {
            tileCache.clear();
        }
        synchronized (spriteCache) {
            spriteCache.clear();
        }
    }

    static {
        imageMap = new Hashtable(128);
        tileCache = new IntObjectMap();
        spriteCache = new IntObjectMap();
    }
}
