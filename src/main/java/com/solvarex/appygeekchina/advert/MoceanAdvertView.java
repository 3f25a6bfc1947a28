package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;
import android.view.View;

/**
 * Mocean banner and interstitial ads (id 27). The Mocean SDK is not part of this build: every request
 * ends on the no-fill path, reported to the listener like a network error.
 */
public class MoceanAdvertView extends AdvertView {

	public MoceanAdvertView(Activity activity, int type) {
		super(activity, 27, "Mocean", type);
	}

	public static void getDefaultParams(String[] params, int type) {
		// No test ids without the SDK
	}

	@Override
	protected View getView() {
		return null;
	}

	@Override
	protected void load(String adSpaceId, String label) {
		post(new Runnable() {
			public void run() {
				notifyFailure();
			}
		});
	}
}
