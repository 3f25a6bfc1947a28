package com.google.ads.formats;

import android.graphics.drawable.Drawable;

/**
 * The {@code NativeAppInstallAd} class contains all of the fields needed for an App Install ad.
 */
public interface NativeAppInstallAd extends NativeAd {
    /**
     * Returns the headline of the ad.
     */
    String getHeadline();

    /**
     * Returns a prompt to install the app being advertised.
     */
    String getCallToAction();

    /**
     * Returns the preview icon of the app.
     */
    Drawable getIcon();

    /**
     * Returns the text that's used to describe the ad.
     */
    String getBody();

    /**
     * Returns a numeric value that represents the app's star rating.
     */
    Double getStarRating();

    /**
     * Returns the store that the app is available in.
     */
    String getStore();

    /**
     * Returns the price of the app.
     */
    String getPrice();

    /**
     * Returns the promotional image for the app.
     */
    Drawable getImage();

    /**
     * {@code OnAppInstallAdLoadedListener} defines a callback that is invoked when a Native App
     * Install ad is loaded.
     */
    public interface OnAppInstallAdLoadedListener {
        /**
         * Single-method callback that receives the loaded ad typed as NativeAppInstallAd. It
         * declares no failure callback, so it carries only successful loads.
         */
        public void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
