// Stand-in for the Yandex Mobile Ads SDK's AdRequestError: why a banner did not load.
package com.yandex.mobile.ads;

public final class AdRequestError {
	private final String m_description;

	AdRequestError(String description) {
		m_description = description;
	}

	@Override
	public String toString() {
		return m_description;
	}
}
