/*
 * Starts AppsFlyer tracking and forwards tracker intents to it, unless the build is a preload or
 * the dev key resource is empty. SDK errors are logged under "AppsFlyer" and not propagated.
 */
package com.solvarex.appygeekchina.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;

public final class StatsAppsFlyer
{
  private static boolean isEnabled(Context context)
  {
    return (!Config.isPreload(context) && !getKey(context).isEmpty());
  }

  private static String getKey(Context context)
  {
    // Read from resources on every call.
    return context.getString(R.string.appsflyer_dev_key);
  }

  // ##########################################################################

  public static void onCreateActivity(Activity context)
  {
    // Runs on every activity creation, so startTracking is called repeatedly with the application
    // context.
    if (isEnabled(context))
    {
      try {
        Application application = (Application)context.getApplicationContext();
        AppsFlyerLib.getInstance().startTracking(application, getKey(context));

      } catch (Throwable exc) {
        Log.e("AppsFlyer", ""+exc.getMessage());
      }
    }
  }

  public static void onTracker(Context context, Intent intent)
  {
    if (isEnabled(context))
    {
      try {
        AppsFlyerLib receiver = AppsFlyerLib.getInstance();
        receiver.onReceive(context, intent);

      } catch (Throwable exc) {
        Log.e("AppsFlyer", ""+exc.getMessage());
      }
    }
  }
}
