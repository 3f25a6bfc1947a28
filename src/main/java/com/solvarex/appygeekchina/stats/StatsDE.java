/*
 * Reports activity lifecycle and page views to the INFOnline IOLSession library. Reporting happens
 * only when an offer id resource is set, the API level is at least 10, the device is not a tablet,
 * stats are enabled and the region id is 9. m_count tracks started activities even before a
 * session exists, while m_reportedCount tracks how many starts the library has been told about.
 * The two counts are reconciled when the session is first initialized and on every stop.
 */
package com.solvarex.appygeekchina.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.util.Log;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

public final class StatsDE {
	
	/**
	 * Set once by initSession and never cleared, so a session is initialized at most once per
	 * process.
	 */
	private static boolean m_initialized = false;
	private static boolean m_enabled = true;
	private static int m_count = 0;
	private static int m_reportedCount = 0;
	
	public static void setEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context).edit();

		m_enabled = enabled;
		editor.putBoolean("stats", enabled);

		editor.apply();
	}
	
	public static boolean isEnabled(Context context) {
		// The assignment also refreshes the cached m_enabled, so shouldLog follows the stored
		// preference; it defaults to true when unset.
		return m_enabled = Preferences.getSharedPreferences(context).getBoolean("stats", true);
	}
	
	private static void initSession(Context context) {
		if (!m_initialized) {
			String OFFER_IDENTIFIER = context.getString(R.string.infonline_id);
			if (OFFER_IDENTIFIER.length() != 0) {
				if (Config.API_LEVEL >= 10 && !Config.isTablet(context) && isEnabled(context) && shouldLog()) {
					IOLSession.initIOLSession(context, OFFER_IDENTIFIER);
					m_initialized = true;
					// Replay the activity starts counted before the session existed
					while (m_count > m_reportedCount) {
						IOLSession.onActivityStart();
						m_reportedCount++;
					}
				}
			}
		}
	}
	
	private static boolean shouldLog() {
		return m_enabled && API.getRegionId() == 9;
	}
	
	private static boolean canLog() {
		return m_initialized && shouldLog();
	}
	
	public static void onStartActivity(Context context) {
		initSession(context);
		if (canLog()) {
			IOLSession.onActivityStart();
			m_reportedCount++;
		}
		m_count++;
	}
	
	public static void onStopActivity(Context context) {
		// Guards against the count going negative on an unmatched stop.
		if (m_count == 0) {
			Log.w("INFOnline", "Activity.onStop() called without former call to onStart()");
		} else {
			m_count--;
			if (canLog()) {
				IOLSession.onActivityStop();
				m_reportedCount--;
			}
			
			// If reporting stopped after starts were sent, for example because stats were
			// disabled, stops are still sent until the library's count matches. With 2 reported, a
			// stop while canLog is false leaves m_count at 1, and this loop sends one stop.
			while (m_reportedCount > m_count) {
				IOLSession.onActivityStop();
				m_reportedCount--;
			}
		}
	}
	
	public static void onOpenSession(Context context) {
		initSession(context);
		if (canLog()) {
			Log.d("INFOnline", "startSession()");
			IOLSession.startSession();
		}
	}
	
	public static void onCloseSession() {
		if (canLog()) {
		}
	}
	
	private static void logEvent(String name) {
		if (canLog()) {
			Log.d("INFOnline", "logEvent(" + name + ")");
			IOLSession.logEvent(IOLEventType.ViewAppeared, name, null);
		}
	}
	
	public static void onOpenHome() {
		logEvent("HomePage");
	}
	
	public static void onOpenFlow() {
		logEvent("TopicPage");
	}
	
	public static void onOpenNews() {
		logEvent("ArticlePage");
	}
	
	public static void onOpenCgu() {
		logEvent("CompanyCommunicationPage");
	}
	
	public static void onOpenAbout() {
		// About uses the same page name as the terms page.
		logEvent("CompanyCommunicationPage");
	}
	
}
