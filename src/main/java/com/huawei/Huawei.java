package com.huawei;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.ext.content.pm.PackageUtils;
import android.ext.preference.Preferences;
import android.os.Build;

import com.solvarex.appygeekchina.R;

/**
 * Huawei preload: the app came with a Huawei device (system or removable preloaded app) of a build that
 * has a Huawei package id. Once seen, it is remembered, so updates from the store keep it.
 */
public final class Huawei {

	private static boolean isPreloaded(Context context) {
		if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
			return false;
		}
		ApplicationInfo info = PackageUtils.getApplicationInfo(context);
		String dir = info.sourceDir != null ? info.sourceDir : "";
		return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
				|| dir.startsWith("/system/delapp/") || dir.startsWith("/data/cust/") || dir.startsWith("/cust/");
	}

	public static boolean isPreload(Context context) {
		if (getPackageId(context) == 0) {
			return false;
		}
		SharedPreferences prefs = Preferences.getSharedPreferences(context);
		if (!prefs.getBoolean("huawei", false) && isPreloaded(context)) {
			prefs.edit().putBoolean("huawei", true).apply();
		}
		return prefs.getBoolean("huawei", false);
	}

	public static int getPackageId(Context context) {
		return Integer.parseInt(context.getString(R.string.package_id_huawei));
	}
}
