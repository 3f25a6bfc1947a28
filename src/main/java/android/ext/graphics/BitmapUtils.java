package android.ext.graphics;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public final class BitmapUtils {

	/** The bitmap scaled (filtered) to exactly width x height; the same bitmap if it already has that size. */
	public static Bitmap resize(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

}
