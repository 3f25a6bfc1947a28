/*
 * Answers device, screen, app and thread questions for a Context, each method reading platform
 * state fresh on every call with no caching.
 */
package android.ext.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.ext.app.Activity;
import android.ext.support.ConfigurationCompat;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;

/**
 * Application settings.
 */
public class Config
{
    /** SDK level. */
    public static final int API_LEVEL = Build.VERSION.SDK_INT;

    public static boolean isSystem(Context context)
    {
        ApplicationInfo info = Activity.getApplicationInfo(context);
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * A tablet here means the smallest screen width is at least 520 dp, so a 600 dp device
     * qualifies and a 360 dp phone does not.
     */
    public static boolean isTablet(Context context)
    {
        return ConfigurationCompat.smallestScreenWidthDp(context) >= 520;
    }

    public static boolean isLarge(Context context)
    {
        // Only layout sizes above NORMAL, such as LARGE or XLARGE, count as large.
        return ConfigurationCompat.screenLayoutSize(context) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLandscape(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Raw pixel sizes are compared, so a square display reports false.
        return metrics.widthPixels > metrics.heightPixels;
    }

    public static boolean isOnUiThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
