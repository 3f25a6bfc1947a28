// Stand-in for the legacy Facebook SDK's UiLifecycleHelper: tracks a pending native dialog call; as no Facebook app
// is there to answer, a result that comes back completes the call without a post (the caller reads that as cancel).
package com.facebook.legacy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.legacy.widget.FacebookDialog;

public class UiLifecycleHelper {
	private FacebookDialog.PendingCall m_pendingCall;

	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		m_pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		FacebookDialog.PendingCall call = m_pendingCall;
		m_pendingCall = null;
		if (call != null && callback != null) {
			callback.onComplete(call, new Bundle());
		}
	}
}
