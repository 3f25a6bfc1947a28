/*
 * Finds the device's default web user-agent string once and caches it in a static field. It tries
 * the public API on API 17+, then two reflective constructions of settings classes, then a
 * temporary WebView. resetWebView separately blanks, clears and pauses a given WebView. The cache
 * is not synchronized, so concurrent first calls may each compute the value.
 */
package com.misavo.ssp.internal.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UserAgentProvider {
    private static String userAgent = null;

    public static String getUserAgent(Context context) {
        // A null result from a lookup is not cached, so the next call repeats the lookups.
        if (userAgent != null) {
            return userAgent;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = readDefaultUserAgent(context);
            return userAgent;
        }

        // Any exception falls through to the next strategy, including failures inside the
        // reflective construction.
        try {
            userAgent = getUserAgentReflective(
                    context,
                    "android.webkit.WebSettings",
                    "android.webkit.WebView"
            );
            return userAgent;
        } catch (Exception ignored) {
        }

        try {
            userAgent = getUserAgentReflective(
                    context,
                    "android.webkit.WebSettingsClassic",
                    "android.webkit.WebViewClassic"
            );
            return userAgent;
        } catch (Exception ignored) {
        }

        // Fall back to the settings of a real WebView
        WebView webView = new WebView(context.getApplicationContext());
        userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();

        return userAgent;
    }

    private static String getUserAgentReflective(Context context,
                                                 String webSettingsClassName,
                                                 String webViewClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> webSettingsClass = Class.forName(webSettingsClassName);
        Class<?> webViewClass = Class.forName(webViewClassName);
        // Targets a non-public (Context, WebView) constructor, so setAccessible is needed. The
        // WebView argument is passed as null.
        Constructor<?> constructor = webSettingsClass.getDeclaredConstructor(Context.class,
                webViewClass);
        constructor.setAccessible(true);
        Method method = webSettingsClass.getMethod("getUserAgentString");
        try {
            return (String) method.invoke(constructor.newInstance(context, null));
        } finally {
            // Restores the accessibility flag even when construction or invocation throws.
            constructor.setAccessible(false);
        }
    }

    public static void resetWebView(WebView webView) {
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        // Above API 11, onPause is called directly. Older versions go through reflection and
        // ignore any failure.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                WebView.class.getMethod("onPause").invoke(webView);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called only after getUserAgent has checked for API 17 or higher.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static String readDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
