// Stand-in for the Facebook Audience Network SDK's NativeAd: loads nothing, reports no fill; it has no assets.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
	private AdListener m_listener;

	public NativeAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void setImpressionListener(ImpressionListener listener) {
	}

	/**
	 * This always fails with a No fill error posted to the main looper and never requests an ad.
	 * The SDK fetches one from the network and may report it loaded.
	 */
	public void loadAd() {
		final AdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onError(NativeAd.this, new AdError("No fill"));
				}
			});
		}
	}

	public String getAdTitle() {
		return null;
	}

	public String getAdBody() {
		return null;
	}

	public String getAdSocialContext() {
		return null;
	}

	public String getAdCallToAction() {
		return null;
	}

	public Image getAdIcon() {
		return null;
	}

	public Image getAdCoverImage() {
		return null;
	}

	public Rating getAdStarRating() {
		return null;
	}

	public void registerViewForInteraction(View view, List<View> clickables) {
	}

	public void unregisterView() {
	}

	public void destroy() {
		m_listener = null;
	}

	public static class Image {
		private final String m_url;

		private Image(String url) {
			m_url = url;
		}

		public String getUrl() {
			return m_url;
		}
	}

	public static class Rating {
		private final double m_value;
		private final double m_scale;

		private Rating(double value, double scale) {
			m_value = value;
			m_scale = scale;
		}

		public double getValue() {
			return m_value;
		}

		public double getScale() {
			return m_scale;
		}
	}
}
