/*
 * Installs the process-wide HttpResponseCache once and wraps its size, clear and flush calls. When
 * no cache is installed these calls do nothing, and size reports 0. Errors are logged, never
 * thrown.
 */
package android.ext.net;

import android.content.Context;
import android.ext.util.Log;
import android.net.http.HttpResponseCache;

import java.io.File;

public final class HttpCache {

    public static void install(Context context) {
        try {
            // Only the first call does any work, so callers may invoke this before every request.
            if (HttpResponseCache.getInstalled() == null) {
                // Prefers external cache storage and falls back to internal storage when it is
                // absent or not writable.
                File cacheDir = context.getExternalCacheDir();
                if (cacheDir == null || !cacheDir.canWrite())
                    cacheDir = context.getCacheDir();

                // Two percent of the volume's total size, clamped to the range 5 MB to 50 MB. A
                // 100 MB volume gives 2 MB, which is raised to 5 MB; a 1 GiB volume gives about 20
                // MB; an 8 GiB volume gives about 164 MB, which is capped at 50 MB.
                int size = (int) (cacheDir.getTotalSpace() / 50);
                size = Math.min(Math.max(5 * 1024 * 1024, size), 50 * 1024 * 1024);
                Log.d("Creating HTTP cache (" + size / (1024 * 1024) + " MB)");
                HttpResponseCache.install(new File(cacheDir, "http"), size);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    public static long size() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            try {
                return cache.size();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return 0;
    }

    public static void clear() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            try {
                // HttpResponseCache.delete also uninstalls the cache, so the next HttpClient
                // request installs a fresh one.
                cache.delete();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    public static void flush() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            try {
                cache.flush();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
}
