// Stand-in for the Google Mobile Ads SDK's native ad type (com.google.ads.formats.NativeAd), the parent of the
// app's NativeContentAd and NativeAppInstallAd. No instance is ever made: the AdLoader stand-in loads nothing.
package com.google.ads.formats;

import android.graphics.drawable.Drawable;

public interface NativeAd {
	void performClick(int assetId);

	void recordImpression();

	String getAttributionText();

	Drawable getAttributionIcon();
}
