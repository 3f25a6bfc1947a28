// Stand-in for the legacy Facebook SDK's FacebookOperationCanceledException: the user (here: the host) cancelled.
package com.facebook.legacy;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
