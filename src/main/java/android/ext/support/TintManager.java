/*
 * Loads a drawable resource and tints it with a color resource.
 */
package android.ext.support;

import android.content.Context;
import android.content.res.ColorStateList;
import android.ext.content.res.ResourcesUtils;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class TintManager
{
	public static Drawable getDrawable(Context context, int resourceId, int tint)
	{
		// SRC_ATOP keeps the drawable's alpha and paints the tint over its opaque parts.
		return getDrawable(context, resourceId, tint, PorterDuff.Mode.SRC_ATOP);
	}

	public static Drawable getDrawable(Context context, int resourceId, int tint, PorterDuff.Mode mode)
	{
		Drawable d = context.getResources().getDrawable(resourceId);
		// Stateful drawables get a color state list through the support-library wrapper, so each
		// state can take its own tint; the object returned may be the wrapper rather than the
		// loaded drawable.
		if (d.isStateful())
		{
			ColorStateList color = ResourcesUtils.getColorStateList(context, tint);
			d = android.support.v4.graphics.drawable.DrawableCompat.wrap(d);
			android.support.v4.graphics.drawable.DrawableCompat.setTintList(d, color);
		}
		else
		{
			int color = ResourcesUtils.getColor(context, tint);
			// mutate comes first, so the filter does not spread to other drawables that share the
			// same loaded state.
			d.mutate().setColorFilter(color, mode);
		}
		
		return d;
	}

}
