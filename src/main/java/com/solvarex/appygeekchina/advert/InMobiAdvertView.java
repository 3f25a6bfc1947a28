package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;

/**
 * InMobi banner and interstitial ads (id 14). The InMobi SDK is not part of this build: every request
 * ends on the no-fill path, reported to the listener like a network error.
 */
public class InMobiAdvertView extends FakeAdvertView {

	public InMobiAdvertView(Activity activity, int type) {
		super(activity, 14, "InMobi", type);
	}
}
