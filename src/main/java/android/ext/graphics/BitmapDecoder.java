/*
 * Scheme-matched loader: accept claims a URL, decodeUrl turns it into a bitmap.
 */
package android.ext.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public interface BitmapDecoder {

	public boolean accept( String url );

	public Bitmap decodeUrl( Context ctx, String url ) throws IOException;
}
