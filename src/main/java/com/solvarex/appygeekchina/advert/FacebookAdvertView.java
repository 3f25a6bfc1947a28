/*
 * Shows Facebook Audience Network banners or interstitials through the AdvertView base class.
 * Unless the type is 0, the constructor prepares a FrameLayout and picks a banner size from the
 * full type. load then builds either an InterstitialAd or an AdView with this object as listener.
 * The SDK replies through onAdLoaded, which shows an interstitial at once before reporting
 * success, or through onError, which reports failure. Interstitial requests are also limited per
 * calendar day by a counter kept in shared preferences.
 */
package com.solvarex.appygeekchina.advert;

import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.preference.Preferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solvarex.appygeekchina.cms.API;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FacebookAdvertView extends AdvertView implements AdListener, InterstitialAdListener {
    private FrameLayout m_layout;
    private AdView m_adview;
    private InterstitialAd m_interstitial;
    private AdSize m_size;

    public FacebookAdvertView(Activity _activity, int _type) {
        super(_activity, 46, "Facebook", _type);
        // Type 0 gets no container and no size, so getView returns null for it.
        if (_type != 0) {
            m_layout = new FrameLayout(getContext());
            // Full types outside 1 to 4 leave m_size null.
            switch (getFullType()) {
                case 1:
                    m_size = AdSize.BANNER_HEIGHT_50;
                    break;
                case 2:
                    m_size = AdSize.RECTANGLE_HEIGHT_250;
                    break;
                case 3:
                case 4:
                    m_size = AdSize.BANNER_HEIGHT_90;
                    break;
            }// end switch
        }// end if
    }// end Constructor

    /**
     * Gets the default list of parameters.
     */

    public static void getDefaultParams(String[] _params, int _type) {
        // Types 0 and 1 choose a phone or tablet placement through isTablet, type 2 has a single
        // placement, and any other type leaves the array untouched.
        switch (_type) {
            case 0:
                _params[0] = !isTablet() ? "YOUR_FACEBOOK_PLACEMENT_ID_0_PHONE" : "YOUR_FACEBOOK_PLACEMENT_ID_0_TABLET";
                _params[1] = null;
                break;
            case 1:
                _params[0] = !isTablet() ? "YOUR_FACEBOOK_PLACEMENT_ID_1_PHONE" : "YOUR_FACEBOOK_PLACEMENT_ID_1_TABLET";
                _params[1] = null;
                break;
            case 2:
                _params[0] = "YOUR_FACEBOOK_PLACEMENT_ID_2";
                _params[1] = null;
                break;
        }// end switch
    }// end getDefaultParams

    protected View getView() {
        return m_layout;
    }// end getView

    protected void load(String _placementId, String _tag) {
        // Capping is checked before an interstitial is built, and a capped request is reported as
        // a failure without contacting the SDK.
        if (isInterstitial() && isCapping()) {
            Log.d("FacebookAds", "Ad interstitial skipped");
            notifyFailure();
        }// end if
        else {
            if (isInterstitial()) {
                m_interstitial = new InterstitialAd(getActivity(), _placementId);
                m_interstitial.setAdListener(this);
                m_interstitial.loadAd();
            }// end if
            else {
                m_adview = new AdView(getActivity(), _placementId, m_size);
                m_adview.setAdListener(this);
                m_adview.loadAd();
            }// end else
            if (m_layout != null)
                m_layout.addView(m_adview);
        }// end else
    }// end load

    public void onAdLoaded(Ad _ad) {
        if (isInterstitial()) {
            // An interstitial is shown as soon as it loads; if show throws, failure is reported
            // and the method returns, so notifySuccess is not called.
            try {
                m_interstitial.show();
            }// end try
            catch (Exception _e) {
                Log.d("FacebookAds", "Ad error (" + _e.getMessage() + ")");
                notifyFailure();
                return;
            }// end catch
        }// end if
        Log.d("FacebookAds", "Ad loaded");
        notifySuccess();
    }// end onAdLoaded

    public void onError(Ad _ad, AdError _error) {
        Log.d("FacebookAds", "Ad error (" + _error.getErrorMessage() + ")");
        notifyFailure();
    }// end onError

    public void onInterstitialDisplayed(Ad _ad) {
        Log.d("FacebookAds", "Ad interstitial displayed");
    }// end onInterstitialDisplayed

    public void onInterstitialDismissed(Ad _ad) {
        Log.d("FacebookAds", "Ad interstitial dismissed");
    }// end onInterstitialDismissed

    public void onAdClicked(Ad _ad) {
        Log.d("FacebookAds", "Ad clicked");
    }// end onAdClicked

    protected void destroy() {
        // Either object may still be null when load was never called or when it took the other
        // branch.
        if (m_adview != null)
            m_adview.destroy();
        if (m_interstitial != null)
            m_interstitial.destroy();
    }// end destroy

    /**
     * Every call is counted against today's date, including calls that end up capped. With
     * facebook_capping at 3, the first three calls of a day give counts 1 to 3 and pass, while the
     * fourth gives 4 > 3 and is capped. A value of 0 or less turns capping off.
     */
    private boolean isCapping() {
        boolean capping;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int times = API.getInt("facebook_capping");
        SharedPreferences prefs = Preferences.getSharedPreferences(getContext(), "facebook");
        // The epoch default never equals today, so on a first run the count starts from zero.
        String lastdate = prefs.getString("date", "1970-01-01");
        int delta = prefs.getInt("times", 0);
        // On a new day the count is reset before it is incremented.
        if (!lastdate.equals(today))
            delta = 0;
        delta++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("date", today);
        editor.putInt("times", delta);
        // apply writes to disk asynchronously, but the next read of these preferences already sees
        // the new values.
        editor.apply();
        capping = times > 0 && delta > times;
        return capping;
    }// end isCapping

}// end FacebookAdvertView
