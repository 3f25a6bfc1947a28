// Stand-in for the Cheetah Mobile ad SDK's INativeAdListListener: callbacks of a native ad list load.
package com.cmcm.adsdk.nativead;

import com.cmcm.baseapi.ads.INativeAd;

public interface INativeAdListListener {
	void onLoadProcess();

	void adLoaded();

	void adFailedToLoad(int errorCode);

	void adClicked(INativeAd ad);
}
