/*
 * Shows Mocean banner or interstitial ads (id 27) through an AlsaRo view whose download events
 * come back to this object. load() sets the numeric zone and calls update(); onDownloadEnd()
 * reports success and, for interstitials, shows the ad, while onDownloadError() reports failure.
 */
package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;
import android.util.Log;
import android.view.View;

import com.AlsaRo.AlsaRo;
import com.AlsaRo.MASTAdDelegate;

public class MoceanAdvertView extends AdvertView implements MASTAdDelegate.AdDownloadEventHandler {

	private AlsaRo m_adView;

	public MoceanAdvertView(Activity activity, int type) {
		super(activity, 27, "Mocean", type);

		m_adView = new AlsaRo(getActivity(), isInterstitial());
		m_adView.getAdDelegate().setAdDownloadHandler(this);
	}

	/**
	 * Puts "0" in the first slot so that load() always gets a zone that parses as a number.
	 */
	public static void getDefaultParams(String[] params, int type) {
		// no test zone without the SDK
		params[0] = "0";
	}

	@Override
	protected View getView() {
		return isInterstitial() == false ? m_adView : null;
	}

	@Override
	protected void load(String zone, String label) {
		// A zone that is not a decimal int makes parseInt throw NumberFormatException before any
		// request starts.
		m_adView.setZone(Integer.parseInt(zone));
		m_adView.update();
	}

	@Override
	public void onDownloadBegin(AlsaRo view) {
		Log.d("Mocean", "Ad download begin");
	}

	@Override
	public void onDownloadEnd(AlsaRo view) {
		Log.d("Mocean", "Ad download end");
		notifySuccess();
		if (isInterstitial()) {
			m_adView.showInterstitial();
		}
	}

	@Override
	public void onDownloadError(AlsaRo view, String message) {
		Log.d("Mocean", "Ad download error (" + message + ")");
		notifyFailure();
	}

	@Override
	public void onAdViewable(AlsaRo view) {
		Log.d("Mocean", "Ad viewable");
	}
}
