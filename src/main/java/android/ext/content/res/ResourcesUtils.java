/*
 * Theme-aware resource helpers. Most methods resolve resId as an attribute against the context's
 * theme, then load the resource that attribute points to. The class also decodes asset images into
 * drawables, formats plural strings with the locale-formatted quantity as argument, and asks
 * Resources to refresh its configuration and layout cache.
 */
package android.ext.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.ext.text.format.NumberFormat;
import android.ext.util.Config;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

public final class ResourcesUtils {

	public static void clearCache( final Context ctx ) {
		final Resources r = ctx.getResources();
		r.updateConfiguration(r.getConfiguration(), r.getDisplayMetrics());
		r.flushLayoutCache();
	}

	public static int getDimensionPixelSize( final Context ctx, final int resId ) {
		final TypedValue value = new TypedValue();
		// resolveRefs is false, so for a reference attribute value.data holds the referenced
		// resource id, which getDimensionPixelSize then loads.
		ctx.getTheme().resolveAttribute(resId, value, false);
		return ctx.getResources().getDimensionPixelSize(value.data);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable( final Context ctx, final int resId ) {
		final TypedValue value = new TypedValue();
		ctx.getTheme().resolveAttribute(resId, value, false);
		// Context.getDrawable exists from API 21; older levels use the deprecated Resources call.
		return Config.API_LEVEL >= Build.VERSION_CODES.LOLLIPOP ? ctx.getDrawable(value.data) : ctx.getResources().getDrawable(value.data);
	}

	/**
	 * file is a path inside the app's assets. Returns null when the asset is missing or cannot be
	 * decoded as an image, and the opened stream is closed whether or not decoding succeeds.
	 */
	public static Drawable getDrawable( final Context ctx, final String file ) {
		Drawable drawable;
		try {
			final InputStream in = ctx.getAssets().open(file);
			try {
				final Bitmap bmp = BitmapFactory.decodeStream(in);
				if( bmp != null ) {
					drawable = new BitmapDrawable(ctx.getResources(), bmp);
				} else throw new IOException("BitmapFactory returned null");
			} finally {
				in.close();
			}
		} catch( IOException ignore ) {
			drawable = null;
		}
		return drawable;
	}

	public static int getColor( final Context ctx, final int resId ) {
		final TypedValue value = new TypedValue();
		// resolveRefs is true here, so references are followed and data is the final color value
		// itself.
		ctx.getTheme().resolveAttribute(resId, value, true);
		return value.data;
	}

	public static ColorStateList getColorStateList( final Context ctx, final int resId ) {
		final TypedValue value = new TypedValue();
		ctx.getTheme().resolveAttribute(resId, value, false);
		return ctx.getResources().getColorStateList(value.data);
	}

	// plural from a plurals resource
	public static String getQuantityString( final Context ctx, final int resId, final int quantity ) {
		return ctx.getResources().getQuantityString(resId, quantity, NumberFormat.format(quantity));
	}

	// plural from a string array indexed by quantity, last entry for larger quantities
	public static String getQuantityString( final Context ctx, final int[] resIds, final int quantity ) {
		// The index is the quantity capped at the last entry. With three ids, 0 and 1 pick their
		// own strings and 5 picks the third. quantity must not be negative.
		return ctx.getString(resIds[Math.min(quantity, resIds.length-1)], NumberFormat.format(quantity));
	}

}
