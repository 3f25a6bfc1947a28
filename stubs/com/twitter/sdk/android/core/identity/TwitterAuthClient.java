// Stand-in for the Twitter SDK's TwitterAuthClient: no sign-in is ever under way, so results are ignored.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public class TwitterAuthClient {
	private static final int REQUEST_CODE = 140;

	public TwitterAuthClient() {
	}

	public int getRequestCode() {
		return REQUEST_CODE;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
