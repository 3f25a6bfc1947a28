/*
 * Forwards application, activity, referrer and account events to the Adjust SDK, skipping all of
 * them for preload builds. Every SDK call is wrapped so that any Throwable is logged under
 * "Adjust" rather than propagated. The SDK is configured once on application creation; resume and
 * pause calls ignore the splash activity.
 */
package com.solvarex.appygeekchina.stats;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.SplashActivity;

public final class StatsAdjust
{
  private static boolean isEnabled(Context context)
  {
    // Preload builds never reach the SDK.
    return (!Config.isPreload(context));
  }

  // ##########################################################################

  public static void onCreateApplication(Application context)
  {
    if (isEnabled(context))
    {
      try {
        String appToken = context.getString(R.string.adjust_app_token);
        // The environment is fixed to production for every build.
        String environment = "production";
        AdjustConfig config = new AdjustConfig(context, appToken, environment);
        Adjust.onCreate(config);

      } catch (Throwable exc) {
        Log.e("Adjust", ""+exc.getMessage());
      }
    }
  }

  public static void onResumeActivity(Activity context)
  {
    // The splash is excluded in both resume and pause, so the pair stays balanced.
    if (isEnabled(context) && !(context instanceof SplashActivity))
    {
      try {
        Adjust.onResume();
      } catch (Throwable exc) {
        Log.e("Adjust", ""+exc.getMessage());
      }
    }
  }

  public static void onPauseActivity(Activity context)
  {
    if (isEnabled(context) && !(context instanceof SplashActivity))
    {
      try {
        Adjust.onPause();
      } catch (Throwable exc) {
        Log.e("Adjust", ""+exc.getMessage());
      }
    }
  }

  public static void onTracker(Context context, Intent intent)
  {
    if (isEnabled(context))
    {
      try {
        // The tracker intent is handed straight to a new Adjust referrer receiver instead of being
        // broadcast.
        BroadcastReceiver receiver = new AdjustReferrerReceiver();
        receiver.onReceive(context, intent);

      } catch (Throwable exc) {
        Log.e("Adjust", ""+exc.getMessage());
      }
    }
  }

  public static void onCreateAccount(Context context)
  {
    if (isEnabled(context))
    {
      try {
        String registerToken = context.getString(R.string.adjust_register_token);
        // An empty register token sends no event.
        if (!registerToken.isEmpty()) {
          AdjustEvent registerEvent = new AdjustEvent(registerToken);
          Adjust.trackEvent(registerEvent);
        }

      } catch (Throwable exc) {
        Log.e("Adjust", ""+exc.getMessage());
      }
    }
  }
}
