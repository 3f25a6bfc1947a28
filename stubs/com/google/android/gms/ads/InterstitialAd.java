// Stand-in for the Google Mobile Ads SDK's InterstitialAd: loads nothing, reports no fill, shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private static final int ERROR_NO_FILL = 3;

	private AdListener m_listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		final AdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(ERROR_NO_FILL);
				}
			});
		}
	}

	public void show() {
	}
}
