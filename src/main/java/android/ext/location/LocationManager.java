/*
 * Caches one device location, gated by a "location" preference flag and by coarse or fine location
 * permission. getLocation checks the flag and permissions only while the cache is empty, then
 * fills it with the newest fix across all providers. Disabling through setEnabled clears the
 * cache, so the next call checks everything again. Once a fix is cached, it is returned as is,
 * even if permissions later change.
 */
package android.ext.location;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.ext.preference.Preferences;
import android.ext.support.PermissionChecker;
import android.ext.util.Log;
import android.location.Location;

public final class LocationManager {

    /**
     * Shared static cache. If the lookup returns null, this stays null, so later calls try again.
     */
    private static Location m_location = null;

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context).edit();
        editor.putBoolean("location", enabled);
        editor.apply();
        if (!enabled)
            m_location = null;
    }

    public static boolean isEnabled(Context context) {
        SharedPreferences sp = Preferences.getSharedPreferences(context);
        return sp.getBoolean("location", false);
    }

    public static Location getLocation(Context context) {
        if (m_location == null) {
            if (!isEnabled(context))
                return null;
            // Either permission is enough; the method returns null only when both are denied.
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)
                return null;
            m_location = getLastKnownLocation(context);
        }

        return m_location;
    }

    private static Location getLastKnownLocation(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : lm.getAllProviders()) {
            try {
                Location loc = lm.getLastKnownLocation(provider);
                // A missing fix counts as time 0, and a fix replaces the current pick only when it
                // is strictly newer. For example, if two providers both report time 500, the first
                // provider's fix is kept.
                if ((loc != null ? loc.getTime() : 0) >
                        (last != null ? last.getTime() : 0))
                    last = loc;
            } catch (SecurityException ex) {
                /* NOP */
            } catch (Exception ex) {
                android.util.Log.e("Location", Log.getStackTraceString(ex));
            }
        }
        // Null when no provider has a fix with a time above zero.
        return last;
    }
}
