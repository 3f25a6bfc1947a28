// Stand-in for the Flurry (Yahoo) ads SDK's FlurryAdNative: fetches nothing and reports a fetch error (no fill).
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class FlurryAdNative {
	private FlurryAdNativeListener m_listener;

	public FlurryAdNative(Context context, String adSpace) {
	}

	public void setListener(FlurryAdNativeListener listener) {
		m_listener = listener;
	}

	public void setTargeting(FlurryAdTargeting targeting) {
	}

	public void fetchAd() {
		final FlurryAdNativeListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, 0);
				}
			});
		}
	}

	// Nothing was fetched, so there is no asset.
	public FlurryAdNativeAsset getAsset(String name) {
		return null;
	}

	public void setTrackingView(View view) {
	}

	public void removeTrackingView() {
	}

	public boolean isExpired() {
		return true;
	}

	public void destroy() {
		m_listener = null;
	}
}
