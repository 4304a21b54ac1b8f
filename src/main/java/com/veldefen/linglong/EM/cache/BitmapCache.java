/*
 * Holds decoded bitmaps in one shared in-memory LRU cache keyed by a path or URL string;
 * getInstance lazily creates the single instance under a lock, and put and get go straight to that
 * cache.
 */
package com.veldefen.linglong.EM.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {
	private BitmapCache() {
		// The budget is one eighth of the maximum heap in bytes, and sizeOf weighs each bitmap in
		// bytes, e.g. 100 x 100 at 4 bytes per pixel counts 400 x 100 = 40000; least recently used
		// entries are evicted once the total passes the budget.
		cache = new LruCache<String, Bitmap>((int) (Runtime
				.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return getBitmapSize(key, bitmap);
			}

			protected int getBitmapSize(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}

		};
	}

	private static BitmapCache instance = null;

	public synchronized static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	private LruCache<String, Bitmap> cache = null;

	public Bitmap put(String path, Bitmap bitmap) {
		return cache.put(path, bitmap);
	}

	public Bitmap get(String url) {
		return cache.get(url);
	}
}
