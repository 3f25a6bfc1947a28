package com.htc.blinkfeed;

import android.content.Context;
import android.ext.content.pm.PackageUtils;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.htc.blinkfeed.plugin.NRBIProvider;
import com.htc.blinkfeed.plugin.NRFilterProvider;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

/**
 * HTC BlinkFeed integration: on when the device has the BlinkFeed launcher and the build has a BlinkFeed
 * package id (DebugActivity can switch it with the "blinkfeed" preference).
 */
public final class Blinkfeed {

	private static final boolean DEBUG = false;

	public static void debug(String message) {
		if (DEBUG) {
			Log.d("BlinkFeed: " + message);
		}
	}

	public static int getPackageId(Context context) {
		return Integer.parseInt(context.getString(R.string.package_id_blinkfeed));
	}

	private static boolean isInstalled(Context context) {
		return PackageUtils.isInstalled(context, "com.htc.launcher", true);
	}

	public static boolean isEnabled(Context context) {
		if (getPackageId(context) == 0) {
			return false;
		}
		return Preferences.getSharedPreferences(context).getBoolean("blinkfeed", isInstalled(context));
	}

	/** A China ROM comes without the Play Store. */
	public static boolean isChinaROM(Context context) {
		return !PackageUtils.isInstalled(context, "com.android.vending", true);
	}

	/**
	 * The favourites or the region changed. A reset (region or session change) makes the filter provider
	 * clear the filters of BlinkFeed before it lists the new ones.
	 */
	public static void onSubscriptionChanged(Context context, boolean reset) {
		if (isEnabled(context)) {
			debug("Subscription changed (reset=" + reset + ")");
			if (reset) {
				NRFilterProvider.resetFilters();
			}
		}
	}

	public static void onArticleRead(Context context, News news, Tag tag) {
		if (isEnabled(context)) {
			NRBIProvider.NotifyArticleRead(context, news, tag);
		}
	}

	public static void onVideoViewed(Context context, News news, Tag tag) {
		if (isEnabled(context)) {
			NRBIProvider.NotifyVideoViewed(context, news, tag);
		}
	}
}
