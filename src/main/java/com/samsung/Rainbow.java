/*
 * isRainbow returns true only when a stored "rainbow" preference flag is set and the region check
 * passes. It sets that flag, and never clears it, when Config.REFERER equals a fixed referrer and
 * the package id is nonzero. For the region check, region 0 falls back to the device locale's
 * country, region 1 always passes, and any other region fails.
 */
package com.samsung;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;

import java.util.Locale;

public final class Rainbow {

    public static boolean isRainbow(Context context) {

        SharedPreferences preference = Preferences.getSharedPreferences(context);

        if ("GalaxyApps".equals(Config.REFERER) && getPackageId(context) != 0) {
            preference.edit().putBoolean("rainbow", true).apply();
        }

        if (!preference.getBoolean("rainbow", false))
            return false;
        return isUSA(context);
    }

    private static boolean isUSA(Context context) {

        final int region = API.getRegionId();
        if (region == 0) {
            // No region selected: fall back to the device locale
            return Locale.getDefault().getCountry().equals("US");

        } else if (region == 1)
            return true;
        return false;
    }

    public static int getPackageId(Context context) {
        // Integer.parseInt throws NumberFormatException if the string resource is not a plain
        // integer.
        return Integer.parseInt(context.getString(R.string.package_id_samsung_edition));
    }
}
