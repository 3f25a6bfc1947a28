// Stand-in for the Google Mobile Ads SDK's SearchAdView (Ads for Search): an empty view that loads nothing and reports no fill.
package com.google.android.gms.ads.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class SearchAdView extends FrameLayout {
	private static final int ERROR_NO_FILL = 3;

	private AdListener m_listener;

	public SearchAdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(SearchAdRequest request) {
		final AdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(ERROR_NO_FILL);
				}
			});
		}
	}

	public void destroy() {
		m_listener = null;
	}
}
