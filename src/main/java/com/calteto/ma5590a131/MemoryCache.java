package com.calteto.ma5590a131;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Keeps the most recently used images, up to a fixed number, so each address is downloaded once.
 */
public class MemoryCache {
    /**
     * The limit counts entries, not bytes, because LruCache sizes each entry as 1 by default. That
     * allows twenty images of any size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(20);

    public Bitmap get(String key) {
        return cache.get(key);
    }

    /**
     * An image that did not decode is null; it is not kept, so the next call tries again.
     */
    public void put(String key, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
