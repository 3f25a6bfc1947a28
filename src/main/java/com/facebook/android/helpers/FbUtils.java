package com.facebook.android.helpers;

/**
 * Facebook helpers.
 */
public final class FbUtils {

	/** Graph API picture of a Facebook user (redirects to the image). */
	public static String getProfileIconUrl(String uid) {
		return "https://graph.facebook.com/" + uid + "/picture?type=large";
	}
}
