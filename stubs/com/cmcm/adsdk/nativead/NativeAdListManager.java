// Stand-in for the Cheetah Mobile ad SDK's NativeAdListManager: loads nothing and reports no fill (10002).
package com.cmcm.adsdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.baseapi.ads.INativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdListManager {
	private static final int ERROR_NO_FILL = 10002;

	private final INativeAdListListener m_listener;

	public NativeAdListManager(Context context, String positionId, INativeAdListListener listener) {
		m_listener = listener;
	}

	public void loadAds(int count) {
		final INativeAdListListener listener = m_listener;
		if (listener != null) {
			// Posted, so adFailedToLoad(10002) comes after loadAds returns; a null listener hears
			// nothing.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.adFailedToLoad(ERROR_NO_FILL);
				}
			});
		}
	}

	public List<INativeAd> getAdList() {
		return new ArrayList<INativeAd>();
	}
}
