package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;

/**
 * MoPub banner and interstitial ads (id 17). The MoPub SDK is not part of this build: every request
 * ends on the no-fill path, reported to the listener like a network error.
 */
public class MoPubAdvertView extends FakeAdvertView {

	public MoPubAdvertView(Activity activity, int type) {
		super(activity, 17, "MoPub", type);
	}
}
