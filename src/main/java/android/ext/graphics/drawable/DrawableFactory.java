/*
 * Turns an image URL into a Drawable. URLs ending in .gif are fetched over HTTP and decoded into
 * an animated MovieDrawable, and all others go through the bitmap decoder and are wrapped in a
 * BitmapDrawable.
 */
package android.ext.graphics.drawable;

import android.content.Context;
import android.ext.graphics.BitmapFactory;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.concurrent.Executor;

public final class DrawableFactory {
    
    public static final Executor DEFAULT_EXECUTOR = BitmapFactory.DEFAULT_EXECUTOR;
    
    public static Drawable decodeUrl (Context context, String url, boolean allowBlocking) {
        Drawable drawable = null;
        // GIF loading always does network I/O, so when blocking is not allowed the result is null.
        // A null url takes the bitmap branch.
        if (url != null && url.endsWith(".gif")) {
            if (allowBlocking) {
                drawable = decodeUrl(context, url);
            }
        } else {
            Bitmap bmp = BitmapFactory.decodeUrl(context, url, allowBlocking);
            if (bmp != null) {
                drawable = new BitmapDrawable(context.getResources(), bmp);
            }
        }
        return drawable;
    }
    
    private static Drawable decodeUrl (Context context, String url) {
        Drawable drawable = null;
        try {
            final HttpConnection cnx = HttpClient.doGet(context, url);
            try {
                final InputStream in = cnx.getInputStream();
                drawable = new MovieDrawable(in, cnx.getContentLength());
            } finally {
                // Disconnects whether or not decoding succeeded. Decode and out-of-memory errors
                // are logged and give a null result.
                cnx.disconnect();
            }
        } catch (OutOfMemoryError e) {
            Log.e("Out of memory error", e);
        } catch (Exception e) {
            Log.e("Could not decode URL " + url, e);
        }
        return drawable;
    }
}
