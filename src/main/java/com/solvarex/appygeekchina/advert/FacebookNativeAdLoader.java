/*
 * Loads single native ads from Facebook Audience Network and passes them to NativeAdLoader as
 * FacebookNativeAd objects. load creates an SDK native ad with this object as both its ad listener
 * and its impression listener. onAdLoaded casts the returned ad back and wraps it, and onError
 * reports failure. The wrapper maps SDK fields onto the NativeAd getters and supplies the
 * ad-choices icon and link. When a view is registered it inserts a MediaView after each action
 * view's image, and it removes that view again on unregister.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.MediaView;
import com.solvarex.appygeekchina.R;

import java.util.Arrays;

/**
 * The ad loader that loads ads from Facebook Audience Network.
 */

public class FacebookNativeAdLoader extends NativeAdLoader implements AdListener, ImpressionListener {

    public FacebookNativeAdLoader(Context _context) {
        super(_context, 46, "Facebook");
    }// end Constructor

    /**
     * Gets the default list of parameters.
     */

    public static void getDefaultParams(String[] _params) {
        // The phone or tablet placement is chosen through AdvertView.isTablet, and slot 1 is left
        // null.
        _params[0] = !AdvertView.isTablet() ? "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID_PHONE" : "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID_TABLET";
        _params[1] = null;
    }// end getDefaultParams

    protected void load(String _placementId) {
        // A new SDK ad is created on each call and is kept only once onAdLoaded wraps it.
        com.facebook.ads.NativeAd nativead = new com.facebook.ads.NativeAd(getContext(), _placementId);
        nativead.setAdListener(this);
        nativead.setImpressionListener(this);
        Log.d("FacebookAds", "Loading ad...");
        nativead.loadAd();
    }// end load

    public void onAdLoaded(Ad _ad) {
        Log.d("FacebookAds", "Ad loaded");
        // The cast holds because this listener is only attached to the NativeAd built in load.
        notifySuccess(new FacebookNativeAd(getContext(), (com.facebook.ads.NativeAd)_ad));
    }// end onAdLoaded

    public void onError(Ad _ad, AdError _error) {
        Log.e("FacebookAds", "Ad error: " + _error.getErrorMessage());
        notifyFailure();
    }// end onError

    public void onAdClicked(Ad _ad) {
        Log.d("FacebookAds", "Ad clicked");
    }// end onAdClicked

    public void onLoggingImpression(Ad _ad) {
        Log.d("FacebookAds", "Ad impression");
    }// end onLoggingImpression

    // Private classes

    private static class FacebookNativeAd extends NativeAd {
        private com.facebook.ads.NativeAd m_ad;

        public FacebookNativeAd(Context _context, com.facebook.ads.NativeAd _ad) {
            super(_context);
            m_ad = _ad;
        }// end Constructor

        public String getTitle() {
            return m_ad.getAdTitle();
        }// end getTitle

        public String getDescription() {
            return m_ad.getAdBody();
        }// end getDescription

        public String getSummary() {
            return m_ad.getAdSocialContext();
        }// end getSummary

        public String getIconUrl() {
            // Returns null when the SDK supplies no icon.
            return m_ad.getAdIcon() != null ? m_ad.getAdIcon().getUrl() : null;
        }// end getIconUrl

        public String getImageUrl() {
            // A fixed resource address is returned instead of an SDK image URL, and the ad media
            // is shown by the MediaView inserted in registerView.
            return "res://transparent";
        }// end getImageUrl

        public float getRating() {
            com.facebook.ads.NativeAd.Rating rating = m_ad.getAdStarRating();
            // Rescales to a five-star range; for example, 8 on a scale of 10 gives 5.0 * 8 / 10 =
            // 4.0, and a missing rating gives 0.
            return rating != null ? (float)(5.0 * (double)rating.getValue() / (double)rating.getScale()) : 0;
        }// end getRating

        public String getAction() {
            return m_ad.getAdCallToAction();
        }// end getAction

        public String getInformationMessage() {
            Resources resources = getResources();
            return resources.getString(R.string.edito_sponsored);
        }// end getInformationMessage

        public Drawable getInformationIcon() {
            Resources resources = getResources();
            return resources.getDrawable(R.drawable.ic_adchoices);
        }// end getInformationIcon

        public String getInformationUrl() {
            return "http://m.facebook.com/ads/ad_choices";
        }// end getInformationUrl

        protected void registerView(View _view, View[] _actions) {

            // Register the view so that clicks are handled by the ad network
            // and impressions recorded.

            if (_view instanceof ScrollView)
                _view = ((ScrollView)_view).getChildAt(0);
            // A ScrollView has just been swapped for its first child, so the content is what gets
            // registered, with the action views as the clickable list.
            m_ad.registerViewForInteraction(_view, Arrays.asList(_actions));

            // Add a media view just after the image of each action view

            for (View action : _actions)
                if (action != _view) {
                    // Only action views that contain an img view get a MediaView, and the
                    // registered container itself is skipped.
                    View img = action.findViewById(R.id.img);
                    if (img != null) {
                        MediaView media = new MediaView(getContext(), null);
                        media.setId(R.id.media_view);
                        media.setAutoplay(false);
                        ViewGroup parent = (ViewGroup)action;
                        int index = parent.indexOfChild(img);
                        // The media view is inserted right after the image with the image's own
                        // layout parameters, so it takes the same place and size; autoplay is off.
                        parent.addView(media, index + 1, img.getLayoutParams());
                        media.setNativeAd(m_ad);
                    }// end if
                }// end for
        }// end registerView

        protected void unregisterView(View _view, View[] _actions) {
            m_ad.unregisterView();
            for (View action : _actions) {
                // Click handlers are also cleared on every action view, so none stays clickable
                // once the SDK lets go.
                action.setOnClickListener(null);
                action.setClickable(false);
            }// end for
            // Searches the container for the id given to the media view in registerView and
            // removes the first match from its parent.
            MediaView media = (MediaView)_view.findViewById(R.id.media_view);
            if (media != null) {
                ViewGroup parent = (ViewGroup)media.getParent();
                parent.removeView(media);
            }// end if
        }// end unregisterView

        public boolean isExpired(long _time) {
            // Ads expire one hour after _time: 60 * 60 * 1000 = 3,600,000 ms, so an ad loaded at t
            // is expired from t + 3,600,000 on.
            return System.currentTimeMillis() >= _time + (long)(60 * 60 * 1000);
        }// end isExpired

        public void destroy() {
            m_ad.destroy();
        }// end destroy

    }// end FacebookNativeAd

}// end FacebookNativeAdLoader
