// Stand-in for the Adjust attribution SDK's Adjust: accepts the calls and sends nothing.
package com.adjust.sdk;

public final class Adjust {

	private Adjust() {
	}

	public static void onCreate(AdjustConfig config) {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void trackEvent(AdjustEvent event) {
	}
}
