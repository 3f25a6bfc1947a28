// Stand-in for the Flurry (Yahoo) ads SDK's FlurryAdNativeAsset: one named asset of a native ad. None is ever made.
package com.flurry.android.ads;

public final class FlurryAdNativeAsset {
	private final String m_value;

	private FlurryAdNativeAsset(String value) {
		m_value = value;
	}

	public String getValue() {
		return m_value;
	}
}
