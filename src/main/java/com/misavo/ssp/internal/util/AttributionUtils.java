/*
 * Reads an attribution record from a content provider at a fixed URI, and adds small reflection
 * lookups that return null instead of throwing. It also checks whether the configured URL prefix
 * marks a sandbox. Each helper stands alone and shares no state beyond the constant URI.
 */
package com.misavo.ssp.internal.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.misavo.ads.AdConfigs;

import java.lang.reflect.Method;

/**
 * Helpers to get attribution ID for Facebook, plus small reflection helpers.
 */
public class AttributionUtils {

    private final static Uri attributionUri =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    /**
     * This class is data class to hold result of Facebook's attribution ID provider.
     */
    public static class AttributionInfo {
        public String attributionId;
        public String androidId;
        public boolean limitTracking;

        public AttributionInfo(String attributionId, String androidId, boolean limitTracking) {
            this.attributionId = attributionId;
            this.androidId = androidId;
            this.limitTracking = limitTracking;
        }
    }

    /**
     * Queries three columns and reads only the first row. A null cursor, an empty result or any
     * exception all yield null ids with limitTracking false. The finally block closes the cursor
     * on every path.
     */
    public static AttributionInfo getAttributionInfo(ContentResolver appResolver) {
        Cursor c = null;
        try {
            String [] projection = {"aid", "androidid", "limit_tracking"};
            c = appResolver.query(attributionUri, projection, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return new AttributionInfo(null, null, false);
            } else {
                String attributionId = c.getString(c.getColumnIndex("aid"));
                String androidId = c.getString(c.getColumnIndex("androidid"));
                // Boolean.valueOf is true only for "true" in any letter case, so "1" or a null
                // column gives false.
                boolean limitTracking = Boolean.valueOf(c.getString(c.getColumnIndex("limit_tracking")));
                return new AttributionInfo(attributionId, androidId, limitTracking);
            }
        } catch (Exception e) {
            return new AttributionInfo(null, null, false);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Any failure returns null, including an exception thrown inside the invoked method, so a null
     * result can't be told apart from a method that returned null.
     */
    public static Object invokeQuietly(Object object, Method method, Object... args) {
        try {
            return method.invoke(object, args);
        } catch (Exception e) {
            return null;
        }
    }

    public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * An unknown class and a missing public method both give null.
     */
    public static Method findMethodByClassName(String className, String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> cls = Class.forName(className);
            return findMethod(cls, methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static boolean isSandboxUrl() {
        String urlPrefix = AdConfigs.getUrlPrefix();
        // Example: a prefix of "api.sb" gives true, while "api", an empty string or null gives
        // false.
        return !StringUtils2.isEmpty(urlPrefix) && urlPrefix.endsWith(".sb");
    }

}
