package com.bh.price.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory by url, a quarter of the heap at most; safe across threads.
 */
public class MemoryCache {
	/**
	 * The limit and sizeOf are both in bytes; for example, a 64 MB heap allows 16 MB of bitmaps.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public Bitmap get(String key) {
		return mCache.get(key);
	}

	public void put(String key, Bitmap bmp) {
		// LruCache throws on a null key or bitmap.
		mCache.put(key, bmp);
	}
}
