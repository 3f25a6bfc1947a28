// Stand-in for the Facebook SDK's AppInviteDialog: app invites need the Facebook app, which this host lacks.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

	private AppInviteDialog() {
	}

	public static boolean canShow() {
		return false;
	}

	public static void show(Activity activity, AppInviteContent content) {
	}
}
