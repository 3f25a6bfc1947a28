/*
 * Reads alpha and color from any drawable, with fallbacks where the platform or the drawable type
 * has no direct getter.
 */
package android.ext.support;

import android.ext.util.Config;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class DrawableCompat
{
    public static int getAlpha(Drawable d)
    {
		// Below KitKat only ColorDrawable exposes its alpha; every other drawable is reported as
		// fully opaque, 255.
		if (Config.API_LEVEL >= Build.VERSION_CODES.KITKAT)
			return d.getAlpha();
		else if (d instanceof ColorDrawable)
			return ((ColorDrawable) d).getAlpha();
		else
			return 255;
    }
    
	public static int getColor(Drawable d)
	{
		if (d instanceof ColorDrawable)
			return ((ColorDrawable)d).getColor();
		else
		{
			// render the drawable into a single pixel and read its color
			Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			// A drawable with zero-width bounds would draw nothing, so it is given a 1x1 area
			// first; this changes the drawable's own bounds.
			if (d.getBounds().width() == 0)
				d.setBounds(0, 0, 1, 1);
			d.draw(new Canvas(bmp));
			
			// The pixel comes back as a packed ARGB int.
			return bmp.getPixel(0, 0);
		}
	}
    
}
