// Stand-in for Google Play services' UserRecoverableAuthException: an auth failure the user could fix through an intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
	private final Intent m_intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		m_intent = intent;
	}

	public Intent getIntent() {
		return m_intent == null ? null : new Intent(m_intent);
	}
}
