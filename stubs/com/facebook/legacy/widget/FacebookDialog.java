// Stand-in for the legacy Facebook SDK's FacebookDialog: the native share dialog needs the Facebook app,
// which this host lacks, so it can't be presented.
package com.facebook.legacy.widget;

import android.app.Activity;
import android.os.Bundle;

public class FacebookDialog {

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);
		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Activity activity) {
		return false;
	}

	// The post id is in the answer only when something was posted.
	public static String getNativeDialogPostId(Bundle result) {
		return result == null ? null : result.getString("postId");
	}

	public PendingCall present() {
		return new PendingCall();
	}
}
