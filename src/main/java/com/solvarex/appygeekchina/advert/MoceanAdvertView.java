package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;

/**
 * Mocean banner and interstitial ads (id 27). The Mocean SDK is not part of this build: every request
 * ends on the no-fill path, reported to the listener like a network error.
 */
public class MoceanAdvertView extends FakeAdvertView {

	public MoceanAdvertView(Activity activity, int type) {
		super(activity, 27, "Mocean", type);
	}
}
