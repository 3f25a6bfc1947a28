/*
 * Shows a Yandex banner as an AdvertView. The constructor picks a banner size from the full type
 * and builds the AdView. load activates the metrics library once per process and requests an ad.
 * The listener callbacks then report the result to the base class through notifySuccess or
 * notifyFailure. Interstitials are refused.
 */
package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;
import android.util.Log;
import android.view.View;

import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

public class YandexAdvertView extends AdvertView implements AdEventListener {

	private AdView m_adView;
	
	public YandexAdvertView(Activity context, int fullType) {
		super(context, 57, "Yandex", fullType);
		if (fullType == 0)
			throw new IllegalArgumentException("Interstitials are not supported");
		
		AdSize size = null;
		// Types 1 and 3 both map to the 320x50 banner; 2 gives 300x250 and 4 gives 728x90.
		switch (getFullType()) {
		case  1: size = AdSize.BANNER_320x50; break;
		case  2: size = AdSize.BANNER_300x250; break;
		case  3: size = AdSize.BANNER_320x50; break;
		case  4: size = AdSize.BANNER_728x90; break;
		}
		
		m_adView = new AdView(getContext());
		m_adView.setAdSize(size);
	}
	
	/**
	 * Fills the first two slots of params, so the array needs at least two entries; fullType does
	 * not change the values.
	 */
	static public void getDefaultParams(String[] params, int fullType) {
		params[0] = "YANDEX_METRICA_API_KEY";
		params[1] = "R-M-DEMO-320x50";
	}
	
	@Override
	protected View getView() {
		return m_adView;
	}
	
	/**
	 * Static, so activation runs once for all instances, with the appId of the first load.
	 */
	static private boolean m_initialized;
	
	@Override
	protected void load(String appId, String blockId) {
		if (!m_initialized) {
			YandexMetrica.activate(getContext(), appId);
			m_initialized = true;
		}
		
		m_adView.setBlockId(blockId);
		// The listener is registered before loadAd so the load result reaches notifySuccess or
		// notifyFailure.
		m_adView.setAdEventListener(this);
		AdRequest adRequest = AdRequest.builder().build();
		m_adView.loadAd(adRequest);
	}
	
	@Override
	public void onAdLoaded() {
		Log.d("Yandex", "Ad loaded");
		notifySuccess();
	}
	
	@Override
	public void onAdFailedToLoad(AdRequestError adRequestError) {
		Log.d("Yandex", "Ad failed");
		notifyFailure();
	}
	
	@Override
	public void onAdOpened() {
		Log.d("Yandex", "Ad opened");
	}
	
	@Override
	public void onAdClosed() {
		Log.d("Yandex", "Ad closed");
	}
	
	@Override
	public void onAdLeftApplication() {
		Log.d("Yandex", "Ad left application");
	}
	
}
