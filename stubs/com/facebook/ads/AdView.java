// Stand-in for the Facebook Audience Network SDK's AdView: an empty view that loads nothing and reports no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
	private AdListener m_listener;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		final AdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onError(AdView.this, new AdError("No fill"));
				}
			});
		}
	}

	public void destroy() {
		m_listener = null;
	}
}
