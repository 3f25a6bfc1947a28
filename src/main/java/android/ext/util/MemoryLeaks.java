/*
 * Calls hidden framework methods through reflection when the application starts and when an
 * activity is torn down. Any Throwable is swallowed, so devices that lack these methods simply
 * skip the step.
 */
package android.ext.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * Workarounds for memory leaks in Android.
 */
public final class MemoryLeaks
{
    public static void onCreateApplication(Application context)
    {
        try
        {
            Class<?> UserManager_class = Class.forName("android.os.UserManager");
            Method get = UserManager_class.getDeclaredMethod("get", Context.class);
            get.setAccessible(true);
            // The static UserManager instance is created here with the application context, before
            // any activity could be the first to create it.
            get.invoke(null, context);
        }
        catch (Throwable e)
        {
            // missing class/method
        }
    }

    public static void onDestroyActivity(Activity context)
    {
        try
        {
            Class<?> TextLine_class = Class.forName("android.text.TextLine");
            Method obtain = TextLine_class.getDeclaredMethod("obtain");
            obtain.setAccessible(true);
            // Each call takes one cached instance out of TextLine's static pool.
            for (int i = 0; i < 3; i++)
                obtain.invoke(null);
        }
        catch (Throwable e)
        {
            // missing class/method
        }
    }
}
