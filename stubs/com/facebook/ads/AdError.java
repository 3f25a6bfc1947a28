// Stand-in for the Facebook Audience Network SDK's AdError: the reason a load failed.
package com.facebook.ads;

public class AdError {
	private final String m_message;

	AdError(String message) {
		m_message = message;
	}

	public String getErrorMessage() {
		return m_message;
	}
}
