// Stand-in for the Twitter SDK's TwitterSession: a signed-in user.
package com.twitter.sdk.android.core;

public class TwitterSession {
	private final TwitterAuthToken m_authToken;
	private final long m_userId;
	private final String m_userName;

	public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
		m_authToken = authToken;
		m_userId = userId;
		m_userName = userName;
	}

	public TwitterAuthToken getAuthToken() {
		return m_authToken;
	}

	public long getUserId() {
		return m_userId;
	}

	public String getUserName() {
		return m_userName;
	}
}
