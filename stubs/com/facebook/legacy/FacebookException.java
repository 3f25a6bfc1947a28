// Stand-in for the legacy Facebook SDK's FacebookException.
package com.facebook.legacy;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
