// Stand-in for the Facebook Audience Network SDK's InterstitialAd: loads nothing, reports no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private InterstitialAdListener m_listener;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		final InterstitialAdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onError(InterstitialAd.this, new AdError("No fill"));
				}
			});
		}
	}

	// Nothing was loaded, so nothing is shown.
	public boolean show() {
		return false;
	}

	public void destroy() {
		m_listener = null;
	}
}
