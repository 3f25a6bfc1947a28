package com.google.ads.formats;

import android.graphics.drawable.Drawable;

/**
 * The {@code NativeContentAd} class contains all of the fields needed for the Native Content ad.
 */
public interface NativeContentAd extends NativeAd {
    /**
     * Returns the headline of the ad.
     */
    String getHeadline();

    /**
     * Returns the image that is used as part of the ad.
     */
    Drawable getImage();

    /**
     * Returns the text that is used to describe the ad.
     */
    String getBody();

    /**
     * Returns the logo of the ad.
     */
    Drawable getLogo();

    /**
     * Returns the advertiser of the ad.
     */
    String getAdvertiser();

    /**
     * {@code OnContentAdLoadedListener} defines a callback that is invoked when a Native Content ad
     * is loaded.
     */
    public interface OnContentAdLoadedListener {
        /**
         * Content-ad counterpart of OnAppInstallAdLoadedListener. The ad arrives typed as
         * NativeContentAd, exposing headline, image, body, logo and advertiser.
         */
        public void onContentAdLoaded(NativeContentAd ad);
    }
}
