// Stand-in for the Facebook SDK's FacebookSdk: remembers that it was initialised, talks to nobody.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static volatile boolean m_initialized;
	private static volatile String m_applicationId;

	private FacebookSdk() {
	}

	public static boolean isInitialized() {
		return m_initialized;
	}

	public static void setApplicationId(String applicationId) {
		m_applicationId = applicationId;
	}

	public static void sdkInitialize(Context context) {
		m_initialized = true;
	}
}
