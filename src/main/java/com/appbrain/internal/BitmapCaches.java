/*
 * Two bitmap caches keyed by url: BitmapCache is the interface, and MemoryBitmapCache fills it
 * with an Android LruCache held in memory. The cap is counted in bytes, not entries, because
 * sizeOf weighs each bitmap by its pixel bytes.
 */
package com.appbrain.internal;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCaches {
    private BitmapCaches() {
    }

    public interface BitmapCache {
        Bitmap get(String url);

        void put(String url, Bitmap bitmap);
    }

    /** Keeps the most recently used bitmaps in memory, up to an eighth of the heap. */
    public static final class MemoryBitmapCache implements BitmapCache {
        /**
         * The cap is fixed when the cache is built: with a 256 MiB heap limit it is 32 MiB.
         * Putting an entry past the cap evicts the least recently used ones.
         */
        private final LruCache<String, Bitmap> cache =
                new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                    @Override
                    protected int sizeOf(String url, Bitmap bitmap) {
                        // Each entry's weight is its pixel bytes, so a 100 x 100 ARGB_8888 bitmap
                        // counts 40000 toward the cap.
                        return bitmap.getByteCount();
                    }
                };

        @Override
        public Bitmap get(String url) {
            return cache.get(url);
        }

        @Override
        public void put(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }
}
