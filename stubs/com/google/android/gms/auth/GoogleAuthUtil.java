// Stand-in for Google Play services' GoogleAuthUtil: without Play services no token can be had; the call fails.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException {
		throw new IOException("Google Play services are missing: no token for " + accountName);
	}

	/**
	 * A no-op here; real clears tokens.
	 */
	public static void clearToken(Context context, String token) throws IOException {
	}
}
