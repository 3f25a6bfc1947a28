/*
 * Adapts a Facebook ads SDK native ad to the NativeAd contract. load creates the SDK ad and makes
 * this object its ad and impression listener, and the SDK's loaded and error callbacks become
 * notifySuccess or notifyFailure. Once loaded, the content getters read straight from the SDK ad,
 * while registerView and unregisterView hand the rendered view to the SDK and take it back.
 */
package com.solvarex.appygeekchina.advert;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.solvarex.appygeekchina.R;

import java.util.Arrays;

public class FacebookNativeAd extends NativeAd implements AdListener, ImpressionListener {

	/**
	 * Null until load runs; the title, description, summary, icon, image, rating and action
	 * getters and both register methods dereference it, so they need load first.
	 */
	private com.facebook.ads.NativeAd m_ad;

	public FacebookNativeAd() {
		super(46, "Facebook");
	}

	/**
	 * Fills slot 0 with the default placement and clears slot 1, so the array needs at least two
	 * elements.
	 */
	public static void getDefaultParams(String[] params) {
		params[0] = "YOUR_FACEBOOK_PLACEMENT_ID";
		params[1] = null;
	}

	@Override
	public int getBackgroundColor(boolean isInverted) {
		return getResources().getColor(!isInverted ? R.color.native_background : R.color.native_background_inverse);
	}

	public String getTitle() {
		return m_ad.getAdTitle();
	}

	public String getDescription() {
		return m_ad.getAdBody();
	}

	public String getSummary() {
		return m_ad.getAdSocialContext();
	}

	public String getIconUrl() {
		com.facebook.ads.NativeAd.Image icon = m_ad.getAdIcon();

		return icon != null ? icon.getUrl() : null;
	}

	public String getImageUrl() {
		com.facebook.ads.NativeAd.Image cover = m_ad.getAdCoverImage();

		return cover != null ? cover.getUrl() : null;
	}

	public float getRating() {
		com.facebook.ads.NativeAd.Rating rating = m_ad.getAdStarRating();

		if (rating != null) {
			// Rescales the SDK rating onto five points: a value of 4 on a scale of 10 gives 5.0 ×
			// 4 / 10 = 2.0; a missing rating gives 0.
			return (float) (5.0 * rating.getValue() / rating.getScale());
		} else {
			return 0.0f;
		}
	}

	public String getAction() {
		return m_ad.getAdCallToAction();
	}

	public void registerView(View view, View[] clickables) {
		Log.d("FacebookAds", "Ad register ON");

		m_ad.registerViewForInteraction(view, Arrays.asList(clickables));
	}

	public void unregisterView(View view, View[] clickables) {
		Log.d("FacebookAds", "Ad register OFF");

		// After unregistering with the SDK, each clickable also loses its click listener and
		// clickability, so it no longer reacts to clicks.
		m_ad.unregisterView();
		for (View clickable : clickables) {
			clickable.setOnClickListener(null);
			clickable.setClickable(false);
		}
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
	public void showInformation() {
		openBrowser("http://m.facebook.com/ads/ad_choices");
	}

	@Override
	protected void load(String placementId) {
		// Each call builds a new SDK ad that replaces the previous one; both listeners are set
		// before loadAd so its callbacks reach this object.
		m_ad = new com.facebook.ads.NativeAd(getContext(), placementId);

		m_ad.setAdListener(this);
		m_ad.setImpressionListener(this);
		m_ad.loadAd();
	}

	/***************
	 * AdListener *
	 ***************/

	@Override
	public void onAdLoaded(Ad ad) {
		Log.d("FacebookAds", "Ad loaded");
		// Only this callback and onError reach the NativeAd listener; clicks and impressions are
		// just logged.
		notifySuccess();
	}

	@Override
	public void onError(Ad ad, AdError error) {
		Log.e("FacebookAds", "Ad error: " + error.getErrorMessage());
		notifyFailure();
	}

	@Override
	public void onAdClicked(Ad ad) {
		Log.d("FacebookAds", "Ad clicked");
	}

	/*************************
	 * ImpressionListener *
	 *************************/

	@Override
	public void onLoggingImpression(Ad ad) {
		Log.d("FacebookAds", "Ad impression");
	}

}
