// Stand-in for the legacy Facebook SDK's DialogError: a dialog failed to load.
package com.facebook.legacy.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
