/*
 * At class-load time, probes by reflection for a renderer class and its Listener, and caches the
 * renderer's method handles and capability string in static fields. If any step fails, the static
 * block logs the failure and leaves the later fields unset. isAvailable then reports false when
 * the capabilities are empty or either class is missing.
 */
package com.misavo.ssp.internal.util;

import android.content.Context;

import com.misavo.ssp.internal.Size;
import com.misavo.ssp.internal.dev.Debug;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class AudienceNetworkBridge {

    private static Class<?> rendererClass;
    private static Class<?> listenerClass;
    private static Method renderAdMethod;
    private static String supportedCapabilities = "";
    private static Method getTemplateIdMethod;

    static {
        try {
            rendererClass = Class.forName("com.facebook.ads.internal.ssp.ANAdRenderer");
            listenerClass = Class.forName("com.facebook.ads.internal.ssp.ANAdRenderer$Listener");

            Method capabilityMethod = rendererClass.getMethod("getSupportedCapabilities");
            renderAdMethod = rendererClass.getMethod("renderAd", Context.class, JSONObject.class, int.class, int.class, int.class, listenerClass);

            supportedCapabilities = (String) capabilityMethod.invoke(null);

            // This lookup comes last, so it can stay null even when isAvailable is true.
            // getTemplateId then catches the failure and returns 0.
            getTemplateIdMethod = rendererClass.getMethod("getTemplateID", int.class, int.class);
        } catch (Exception e) {
            Debug.e("Audience Network sdk is not present", e);
        }
    }

    /**
     * Passes width then height. A null size, a missing method or a throwing call all yield 0.
     */
    public static int getTemplateId(Size size) {
        int res = 0;
        try {
            res = (Integer) getTemplateIdMethod.invoke(null, size.getWidth(), size.getHeight());
        } catch (Exception e) {
            Debug.e("getTemplateID is not invoked correctly on ANAdRenderer", e);
        }
        return res;
    }

    public static boolean isAvailable() {
        return !StringUtils2.isEmpty(supportedCapabilities) && rendererClass != null && listenerClass != null;
    }

    public static String getSupportedCapabilities() {
        return supportedCapabilities;
    }

}
