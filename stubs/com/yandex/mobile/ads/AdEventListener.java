// Stand-in for the Yandex Mobile Ads SDK's AdEventListener: callbacks of a banner.
package com.yandex.mobile.ads;

public interface AdEventListener {
	void onAdLoaded();

	void onAdFailedToLoad(AdRequestError error);

	void onAdOpened();

	void onAdClosed();

	void onAdLeftApplication();
}
