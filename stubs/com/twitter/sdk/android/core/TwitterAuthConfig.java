// Stand-in for the Twitter SDK's TwitterAuthConfig: the consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
	private final String m_consumerKey;
	private final String m_consumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
		m_consumerKey = consumerKey;
		m_consumerSecret = consumerSecret;
	}
}
