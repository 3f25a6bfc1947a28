// Stand-in for the Yandex Mobile Ads SDK's AdView: an empty view that loads nothing and reports no fill.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
	private AdEventListener m_listener;

	public AdView(Context context) {
		super(context);
	}

	public void setBlockId(String blockId) {
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdEventListener(AdEventListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		final AdEventListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(new AdRequestError("No fill"));
				}
			});
		}
	}
}
