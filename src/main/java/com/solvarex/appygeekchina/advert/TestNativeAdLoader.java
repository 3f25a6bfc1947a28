/*
 * Fake native ad loader. load immediately hands the base class a TestNativeAd whose content is
 * fixed text, a 3.5 rating, and a sponsor label and icon taken from resources. registerView makes
 * each action view open a browser, and unregisterView clears those listeners and makes the views
 * unclickable. The ad never expires and has nothing to release on destroy.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;

public class TestNativeAdLoader extends NativeAdLoader {
    public TestNativeAdLoader(Context context) {
        super(context, 99, "Test");
    }

    public static void getDefaultParams(String[] params) {
        // Nothing
    }
    
    // ======================================== ACTIONS ========================================

    @Override
    protected void load(String publisherId) {
        // Delivered synchronously with a new ad on every call; publisherId is not used.
        notifySuccess(new TestNativeAd(getContext()));
    }

    // ======================================== INNER CLASSES ========================================

    private static class TestNativeAd extends NativeAd {
        public TestNativeAd(Context context) {
            super(context);
        }

        @Override
        public String getTitle() {
            return "Test title";
        }

        @Override
        public String getDescription() {
            return "Test description";
        }

        @Override
        public String getSummary() {
            return "Test summary";
        }

        @Override
        public String getIconUrl() {
            return "res://icon";
        }

        @Override
        public String getImageUrl() {
            return "res://default_image_big";
        }

        @Override
        public float getRating() {
            return 3.5f;
        }

        @Override
        public String getAction() {
            return "Test action";
        }

        @Override
        public String getInformationMessage() {
            return getResources().getString(R.string.edito_sponsored);
        }

        @Override
        public Drawable getInformationIcon() {
            return getResources().getDrawable(R.drawable.ic_adchoices);
        }

        @Override
        public String getInformationUrl() {
            return "http://www.foo.com";
        }

        @Override
        protected void registerView(View view, View[] actions) {
            // One listener is shared by all action views; the root view gets none, so only the
            // listed actions respond to taps.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.openBrowser(getContext(), "http://www.foo.com", null);
                }
            };
            
            for (View action : actions) {
                action.setOnClickListener(listener);
            }
        }

        @Override
        protected void unregisterView(View view, View[] actions) {
            for (View action : actions) {
                action.setOnClickListener(null);
                // setOnClickListener can leave a view clickable, so clickable is turned off
                // explicitly after the listener is removed.
                action.setClickable(false);
            }
        }

        @Override
        public boolean isExpired(long timeToLive) {
            // timeToLive is ignored, so cached test ads stay usable indefinitely.
            return false; // Never
        }

        @Override
        public void destroy() {
            // Nothing
        }
    }
}
