/*
 * Process-wide LRU cache of decoded bitmaps keyed by URL, limited to one eighth of the heap limit
 * and measured in bytes through getByteCount.
 */
package android.ext.graphics;

import android.ext.util.Log;
import android.ext.util.WeakArrayMap;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public final class BitmapMemoryCache {

	private static final LruCache<String,Bitmap> CACHE;
	private static WeakArrayMap<Bitmap,String> REFS = null;

	static {
		final int MAX_MEMORY = (int)Runtime.getRuntime().maxMemory();
		final int CACHE_SIZE = MAX_MEMORY / 8;
		Log.d(new StringBuilder().append("Creating memory image cache (").append((CACHE_SIZE / (1024 * 1024))).append(" MB)").toString());
		CACHE = new LruCache<String,Bitmap>(CACHE_SIZE) {
			@Override
			protected int sizeOf( String url, Bitmap bmp ) {
				return bmp.getByteCount();
			}
		};
	}

	public static Bitmap get( final String url ) {
		return CACHE.get(url);
	}

	public static void put( final String url, final Bitmap bmp ) {
		// Bitmaps of a fifth of the cache or more are not stored: a 256 MB heap gives a 32 MB
		// cache and a 6.4 MB limit per bitmap.
		final int MAX_SIZE = CACHE.maxSize() / 5;
		if( bmp.getByteCount() < MAX_SIZE ) {
			CACHE.put(url, bmp);
		}
	}

	public static void clear() {
		Log.d("Clearing memory image cache");
		CACHE.evictAll();
		// After evicting everything, asks the runtime to collect garbage.
		Runtime.getRuntime().gc();
	}

}
