// Stand-in for the legacy Facebook SDK's Settings: keeps the application id, sends nothing.
package com.facebook.legacy;

public final class Settings {
	private static volatile String m_applicationId;

	private Settings() {
	}

	public static void setApplicationId(String applicationId) {
		m_applicationId = applicationId;
	}
}
