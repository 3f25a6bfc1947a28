// Stand-in for the Cheetah Mobile ad SDK's INativeAd: one native ad. None is ever served.
package com.cmcm.baseapi.ads;

import android.view.View;

public interface INativeAd {
	String getAdTitle();

	String getAdBody();

	String getAdSocialContext();

	String getAdIconUrl();

	String getAdCoverImageUrl();

	double getAdStarRating();

	String getAdCallToAction();

	void registerViewForInteraction(View view);

	void unregisterView();

	boolean hasExpired();
}
