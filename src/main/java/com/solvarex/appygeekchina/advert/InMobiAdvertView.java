package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;
import android.view.View;

/**
 * InMobi banner and interstitial ads (id 14). The InMobi SDK is not part of this build: every request
 * ends on the no-fill path, reported to the listener like a network error.
 */
public class InMobiAdvertView extends AdvertView {

	public InMobiAdvertView(Activity activity, int type) {
		super(activity, 14, "InMobi", type);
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
