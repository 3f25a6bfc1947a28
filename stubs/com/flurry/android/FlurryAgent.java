// Stand-in for the Flurry Analytics SDK's FlurryAgent: accepts the calls and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void setReportLocation(boolean report) {
	}

	/**
	 * The API key is ignored; no session is ever started.
	 */
	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
	}
}
