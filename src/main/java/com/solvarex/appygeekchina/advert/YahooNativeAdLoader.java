/*
 * Loads native ads through the Flurry SDK and wraps each fetched ad in a NativeAd that reads its
 * text, images and rating from named Flurry assets. load builds the FlurryAdNative with optional
 * location targeting and registers this loader as its listener. The Flurry callbacks then report
 * the result: onFetched passes a YahooNativeAd to notifySuccess, while a fetch-type error goes to
 * notifyFailure. A static list keeps each loader reachable from the start of a fetch until one of
 * those two outcomes arrives.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;
import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

public class YahooNativeAdLoader extends NativeAdLoader implements FlurryAdNativeListener {
    public YahooNativeAdLoader(Context context) {
        super(context, 51, "Yahoo");
    }

    /**
     * Callers must pass an array of at least two slots; the first gets the default ad space name
     * and the second is set to null.
     */
    public static void getDefaultParams(String[] params) {
        params[0] = "NR_Android-Phone_Native-Ad";
        params[1] = null;
    }

    // ======================================== ACTIONS ========================================

    @Override
    protected void load(String adSpace) {
        FlurryAdNative ad = new FlurryAdNative(getContext(), adSpace);
        ad.setListener(this);
        
        // Targeting is attached only when a location is known; otherwise the fetch goes out
        // untargeted.
        Location location = getLocation();
        if (location != null) {
            FlurryAdTargeting targeting = new FlurryAdTargeting();
            targeting.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            ad.setTargeting(targeting);
        }
        
        Log.d(LOG_TAG, "Fetching ad...");
        ad.fetchAd();
        // The loader is held in the static list so it, and the listener the ad points back to,
        // stay reachable while the fetch is pending; it is removed only on fetch success or fetch
        // error.
        REFS.add(this);
    }

    // ==================== FlurryAdNativeListener ====================

    @Override
    public void onFetched(FlurryAdNative ad) {
        Log.d(LOG_TAG, "Ad fetched");
        notifySuccess(new YahooNativeAd(getContext(), ad));
        REFS.remove(this);
    }

    @Override
    public void onError(FlurryAdNative ad, FlurryAdErrorType errorType, int errorCode) {
        Log.e(LOG_TAG, "Ad error: " + errorType + " (" + errorCode + ")");
        // Only FETCH errors end the load; other error types are just logged, and the loader stays
        // in the list with no failure reported.
        if (errorType == FlurryAdErrorType.FETCH) {
            notifyFailure();
            REFS.remove(this);
        }
    }

    @Override
    public void onClicked(FlurryAdNative ad) {
        Log.d(LOG_TAG, "Ad clicked");
    }
    
    @Override
    public void onImpressionLogged(FlurryAdNative ad) {
        Log.d(LOG_TAG, "Ad impression logged");
    }

    @Override
    public void onExpanded(FlurryAdNative ad) {
        // Nothing
    }

    @Override
    public void onCollapsed(FlurryAdNative ad) {
        // Nothing
    }

    @Override
    public void onShowFullscreen(FlurryAdNative ad) {
        // Nothing
    }

    @Override
    public void onCloseFullscreen(FlurryAdNative ad) {
        // Nothing
    }

    @Override
    public void onAppExit(FlurryAdNative ad) {
        // Nothing
    }

    // ======================================== INNER CLASSES ========================================

    private static class YahooNativeAd extends NativeAd {
        private FlurryAdNative m_ad;

        public YahooNativeAd(Context context, FlurryAdNative ad) {
            super(context);
            m_ad = ad;
        }

        /**
         * Returns the asset's value when the ad carries an asset of that name, otherwise the given
         * default, which may be null.
         */
        private String getString(String name, String def) {
            FlurryAdNativeAsset asset = m_ad.getAsset(name);
            return (asset != null) ? asset.getValue() : def;
        }

        @Override
        public String getTitle() {
            return getString("source", "");
        }

        @Override
        public String getDescription() {
            return getString("headline", "");
        }

        @Override
        public String getSummary() {
            return getString("summary", "");
        }

        @Override
        public String getIconUrl() {
            // Icon and image URLs fall back to null rather than an empty string when the asset is
            // absent.
            return getString("secImage", null);
        }

        @Override
        public String getImageUrl() {
            return getString("secHqImage", null);
        }

        /**
         * Stays 0 unless the showRating asset is exactly "true".
         */
        @Override
        public float getRating() {
            float rating = 0f;
            boolean show = getString("showRating", "false").equals("true");
            if (show) {
                String value = getString("appRating", "0/100");
                String[] items = value.split("/");
                // Scales a "part/whole" string to five stars; for "80/100", 5f * 80 gives 400.0,
                // divided by 100 gives 4.0, and the float factor first keeps the division from
                // truncating.
                rating = 5f * Integer.parseInt(items[0]) / Integer.parseInt(items[1]);
            }
            return rating;
        }

        @Override
        public String getAction() {
            // An ad with any non-empty appCategory is treated as an app and gets the install
            // label; all others get learn more.
            boolean app = !getString("appCategory", "").equals("");
            return getResources().getString(app ? R.string.install : R.string.learn_more);
        }

        @Override
        public String getInformationMessage() {
            return getResources().getString(R.string.edito_sponsored);
        }

        @Override
        public Drawable getInformationIcon() {
            return getResources().getDrawable(R.drawable.ic_starburst);
        }

        @Override
        public String getInformationUrl() {
            return "http://info.yahoo.com/privacy/us/yahoo/relevantads.html";
        }

        @Override
        protected void registerView(View view, View[] actions) {
            // Track the scroll view's content rather than the scroll view itself
            View layout;
            // A ScrollView holds a single direct child, so its first child is the whole content;
            // the actions array is not used.
            if (view instanceof ScrollView) {
                ScrollView scroll = (ScrollView) view;
                layout = scroll.getChildAt(0);
            }
            else {
                layout = view;
            }
            m_ad.setTrackingView(layout);
        }

        @Override
        protected void unregisterView(View view, View[] actions) {
            m_ad.removeTrackingView();
        }

        /**
         * Expiry is decided by Flurry alone, so timeToLive has no effect here.
         */
        @Override
        public boolean isExpired(long timeToLive) {
            return m_ad.isExpired();
        }

        @Override
        public void destroy() {
            m_ad.destroy();
        }
    }

    // ======================================== MEMBERS ========================================

    private static final String LOG_TAG = "Yahoo";

    // Avoid ad being garbage collected
    private static final ArrayList<YahooNativeAdLoader> REFS = new ArrayList<YahooNativeAdLoader>();
}
