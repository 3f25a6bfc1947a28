/*
 * Gives Play Store links, an install check and a cached advertising id. The id is fetched on a
 * background thread and kept in a static field. A lifecycle counter, registered on the first id
 * request, clears that field when it reaches zero, so the next request fetches the id again.
 */
package com.google.market;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.ext.util.Log;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solvarex.appygeekchina.R;

public final class Market {
	private static boolean m_registered = false;
	private static String m_advertisingId = null;
	
	// Clears the cached advertising id once no activity is visible anymore
	private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
		// Started minus stopped activities; the cached id is cleared only when this reaches
		// exactly zero.
		private int m_count = 1;
		
		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			
		}
		
		@Override public void onActivityStarted(Activity activity) {
			m_count++;
		}
		
		@Override public void onActivityResumed(Activity activity) {
			
		}
		
		
		@Override public void onActivityPaused(Activity activity) {
			
		}
		
		@Override public void onActivityStopped(Activity activity) {
			m_count--;
			if (m_count == 0)
				m_advertisingId = null;
		}
		
		@Override public void onActivityDestroyed(Activity activity) {
			
		}
		
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			
		}
	};
	
	public static boolean isInstalled(Context context) {
		return android.ext.app.Activity.isInstalled(context, "com.android.vending", true);
	}
	
	public static String getDetailsUri(Context context) {
		return "market://details?id=" + context.getPackageName();
	}
	
	public static String getAppsUri(Context context) {
		return "market://search?q=pub:" + context.getString(R.string.app_publisher);
	}
	
	private static void fetchAdvertisingId(final Context context) {
		new Thread() {
			@Override public void run() {
				try {
					Log.d("Refreshing AdvertisingId...");
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// With limited ad tracking null is stored, so each later call starts a new
					// fetch.
					m_advertisingId = info.isLimitAdTrackingEnabled() ? null : info.getId();
					Log.d("AdvertisingId=" + m_advertisingId);
				}
				catch (Throwable e) {
					Log.e(e);
					// Any failure also leaves null, which makes the next call retry.
					m_advertisingId = null;
				}
			}
		}.start();
	}
	
	/**
	 * Returns whatever is cached right now. When nothing is cached it starts a fetch and still
	 * returns null, so the id only shows up on a later call after the thread has finished.
	 */
	public static String getAdvertisingId(Context context) {
		registerCallbacks(context);
		
		if (m_advertisingId == null)
			fetchAdvertisingId(context);
		
		return m_advertisingId;
	}
	
	/**
	 * Synchronized together with the flag so the callbacks are registered at most once per
	 * process, even when several first calls overlap.
	 */
	private synchronized static void registerCallbacks(Context context) {
		if (!m_registered) {
			Application application = (Application)context.getApplicationContext();
			application.registerActivityLifecycleCallbacks(CALLBACKS);
			m_registered = true;
		}
	}
}
