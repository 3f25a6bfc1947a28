package com.samsung.multiwindow;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Utility for checking device system features by index into FEATURES.
 */
public final class SMultiWindow {

    private static final String[] FEATURES = new String[] {
        "com.sec.feature.multiwindow",
    };

    /**
     * below method is used to check whether given feature is allowed or not.
     * @param mContext Activity Ex: Activity.this
     * @param feature index of the system feature to check
     * @return true if feature is allowed otherwise false
     */
    public static boolean isFeatureEnabled(Activity mContext, int feature) {
        final PackageManager pm = mContext.getPackageManager();
        // Only index 0 exists, so any other value throws ArrayIndexOutOfBoundsException.
        return pm.hasSystemFeature(FEATURES[feature]);
    }
}
