/*
 * Keeps decoded bitmaps in an LRU map keyed by string, bounded by their total size in kilobytes.
 */
package com.bravano.vvportal.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemoryCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapMemoryCache() {
        // The budget is one eighth of the maximum heap, in KB: a 256 MB heap gives 262,144 / 8 =
        // 32,768 KB, measured by sizeOf below.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmap(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    /**
     * An existing entry for the key is never replaced; the lookup and the insert take the lock
     * separately.
     */
    public void putBitmap(String key, Bitmap value) {
        if (getBitmap(key) == null) {
            synchronized (cache) {
                cache.put(key, value);
            }
        }
    }
}
