/*
 * Loads native ads through the Cheetah Mobile SDK and passes them to NativeAdLoader wrapped as
 * NativeAd objects. load builds a NativeAdListManager with this object as listener and asks it for
 * a number of ads, and the SDK then calls adLoaded or adFailedToLoad. adLoaded reads the list from
 * that same manager, wraps each entry in CheetahNativeAd and reports success. An empty list or an
 * SDK error ends in notifyFailure after logging a readable error name. A static flag shared by all
 * instances makes the SDK initialise only once per process.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.nativead.INativeAdListListener;
import com.cmcm.adsdk.nativead.NativeAdListManager;
import com.cmcm.baseapi.ads.INativeAd;
import com.solvarex.appygeekchina.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad loader that loads native ads from the Cheetah Mobile ad SDK.
 */

public class CheetahNativeAdLoader extends NativeAdLoader implements INativeAdListListener {
    /**
     * Static, so applicationInit runs for the first loader built in the process rather than once
     * per instance.
     */
    private static boolean m_initialized;

    static {
        m_initialized = false;
    }

    /**
     * Replaced on every load call; adLoaded reads the ad list from whichever manager was created
     * last.
     */
    private NativeAdListManager m_manager;

    public CheetahNativeAdLoader(Context context) {
        super(context, 56, "Cheetah");
        if (!m_initialized) {
            CMAdManager.applicationInit(context, "YOUR_CHEETAH_APP_ID", "");
            m_initialized = true;
        }
    }

    /**
     * Gets the default list of parameters.
     */

    public static void getDefaultParams(String[] _params) {
        // Slot 0 gets the position id that is later passed to load, and slot 1 is left null, so
        // the array must hold at least two entries.
        _params[0] = "YOUR_CHEETAH_POSITION_ID";
        _params[1] = null;
    }// end getDefaultParams

    protected void load(String _placementId, int _maxAds) {
        m_manager = new NativeAdListManager(getContext(), _placementId, this);
        Log.d("Cheetah", "Loading ad...");
        m_manager.loadAds(_maxAds);
    }// end load

    protected void load(String _placementId) {
        // Without a count, a single ad is requested.
        load(_placementId, 1);
    }// end load

    public void onLoadProcess() {
        Log.d("Cheetah", "Ad loading...");
    }// end onLoadProcess

    public void adLoaded() {
        List<INativeAd> ads = m_manager.getAdList();
        // An empty list counts as no fill: it goes through adFailedToLoad with 10002, so the log
        // shows NO_FILL_ERROR and failure is reported instead of success with nothing.
        if (ads.size() > 0) {
            Log.d("Cheetah", "Ad loaded");
            _notifySuccess(ads);
        }// end if
        else
            adFailedToLoad(10002); // no fill
    }// end adLoaded

    public void adFailedToLoad(int _code) {
        Log.e("Cheetah", "Ad failed to load (" + getErrorMessage(_code) + ")");
        notifyFailure();
    }// end adFailedToLoad

    public void adClicked(INativeAd _ad) {
        Log.d("Cheetah", "Ad clicked");
    }// end adClicked

    // Private classes

    private static class CheetahNativeAd extends NativeAd {
        private INativeAd m_ad;

        public CheetahNativeAd(Context _context, INativeAd _ad) {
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
            return m_ad.getAdIconUrl();
        }// end getIconUrl

        public String getImageUrl() {
            return m_ad.getAdCoverImageUrl();
        }// end getImageUrl

        public float getRating() {
            // The SDK rating is only narrowed to float, with no rescaling.
            return (float)m_ad.getAdStarRating();
        }// end getRating

        public String getAction() {
            return m_ad.getAdCallToAction();
        }// end getAction

        public String getInformationMessage() {
            Resources resources = getResources();
            return resources.getString(R.string.edito_sponsored);
        }// end getInformationMessage

        public Drawable getInformationIcon() {
            // No ad-choices icon or link is offered for this network, so callers get null here and
            // from getInformationUrl.
            return null;
        }// end getInformationIcon

        public String getInformationUrl() {
            return null;
        }// end getInformationUrl

        protected void registerView(View _view, View[] _actions) {
            // Only the container is registered and the action views are ignored, so the SDK
            // handles interaction on the whole view.
            m_ad.registerViewForInteraction(_view);
        }// end registerView

        protected void unregisterView(View _view, View[] _actions) {
            m_ad.unregisterView();
        }// end unregisterView

        public boolean isExpired(long _time) {
            // Expiry is left to the SDK, and the load time passed in is not consulted.
            return m_ad.hasExpired();
        }// end isExpired

        public void destroy() {
        }// end destroy

    }// end CheetahNativeAd

    private void _notifySuccess(List<INativeAd> _ads) {
        // Each SDK ad is wrapped in list order; for example, three returned ads become three
        // CheetahNativeAd entries passed in a single notifySuccess call.
        ArrayList<NativeAd> ads = new ArrayList<NativeAd>();
        for (INativeAd ad : _ads)
            ads.add(new CheetahNativeAd(getContext(), ad));
        notifySuccess(ads);
    }// end _notifySuccess

    /**
     * Turns an SDK error code into a name for the log, and unknown codes fall back to the number
     * itself; for example, 10011 becomes "10011".
     */
    private static String getErrorMessage(int _errorCode) {
        String errorMessage;
        switch (_errorCode) {
            case 10002:
                errorMessage = "NO_FILL_ERROR";
                break;
            case 10006:
                errorMessage = "NETWORK_ERROR";
                break;
            case 10010:
                errorMessage = "SIZE_ERROR";
                break;
            case 10007:
                errorMessage = "FREQUENCY_CONTROL";
                break;
            case 10001:
                errorMessage = "NO_CONFIG_ERROR";
                break;
            case 10004:
                errorMessage = "TIMEOUT_ERROR";
                break;
            case 10009:
                errorMessage = "PARAMS_ERROR";
                break;
            case 10005:
                errorMessage = "NO_AD_TYPE_EROOR";
                break;
            case 10003:
                errorMessage = "INTERNAL_ERROR";
                break;
            case 10008:
                errorMessage = "PICKS_LOAD_ERROR";
                break;
            default:
                errorMessage = "" + _errorCode;
                break;
        }
        return errorMessage;
    }// end getErrorMessage

}// end CheetahNativeAdLoader
