// Stand-in for the Helpshift support-desk SDK: accepts install, user and push calls; its FAQ and conversation
// screens live on Helpshift's service, which this host can't reach, so they say so in a toast instead.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.helpshift.support.HSCallable;

import java.util.Map;

public final class Helpshift {
	private static volatile boolean m_installed;
	private static volatile HSCallable m_metadataCallback;

	private Helpshift() {
	}

	public static void install(Application application, String apiKey, String domain, String appId, Map<?, ?> config) {
		m_installed = true;
	}

	public static void setMetadataCallback(HSCallable callback) {
		m_metadataCallback = callback;
	}

	public static void setNameAndEmail(String name, String email) {
	}

	public static void setUserIdentifier(String userIdentifier) {
	}

	public static void registerDeviceToken(Context context, String deviceToken) {
	}

	public static void handlePush(Context context, Intent intent) {
	}

	public static void showFAQs(Activity activity, Map<?, ?> config) {
		unavailable(activity);
	}

	public static void showConversation(Activity activity, Map<?, ?> config) {
		unavailable(activity);
	}

	private static void unavailable(Activity activity) {
		Toast.makeText(activity, "Help center unavailable", Toast.LENGTH_SHORT).show();
	}
}
