// Stand-in for the Google Mobile Ads SDK's native AdLoader: loads nothing and reports no fill to the AdListener set.
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.formats.NativeAppInstallAd;
import com.google.ads.formats.NativeContentAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public final class AdLoader {
	private static final int ERROR_NO_FILL = 3;

	private final AdListener m_listener;

	private AdLoader(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		reportNoFill();
	}

	public void loadAd(PublisherAdRequest request) {
		reportNoFill();
	}

	private void reportNoFill() {
		final AdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(ERROR_NO_FILL);
				}
			});
		}
	}

	public static final class Builder {
		private AdListener m_listener;

		public Builder(Context context, String adUnitId) {
		}

		/**
		 * The listener is dropped, so no content ad ever reaches it, whereas the SDK's builder
		 * hands each loaded ad of that format to it.
		 */
		public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
			return this;
		}

		public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			m_listener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(m_listener);
		}
	}
}
