// Stand-in for Helpshift's Log: messages meant for the support desk go to the device log instead.
package com.helpshift.support;

public final class Log {

	private Log() {
	}

	public static int e(String tag, String message) {
		return android.util.Log.e(tag, message);
	}
}
