/*
 * Returns display metrics: the real metrics of the default display from KitKat on, and the
 * resources' metrics on earlier versions.
 */
package android.ext.support;

import android.content.Context;
import android.ext.util.Config;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public final class DisplayCompat
{
	/**
	 * One shared instance is filled and returned by every KitKat-or-later call, so each call
	 * overwrites what earlier callers received.
	 */
	private static final DisplayMetrics metrics = new DisplayMetrics();

	public static DisplayMetrics getRealMetrics(Context context)
	{
		if (Config.API_LEVEL >= Build.VERSION_CODES.KITKAT)
		{
			((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
	        return metrics;
		}
        return context.getResources().getDisplayMetrics();
	}

}
