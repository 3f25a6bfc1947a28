// Stand-in for the Localytics analytics SDK's Localytics: accepts the calls and sends nothing. The only state kept is
// the push registration id that its PushReceiver was handed in this process.
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.Map;

public final class Localytics {
	static String m_pushRegistrationId;

	private Localytics() {
	}

	public static void integrate(Context context) {
	}

	public static void setLoggingEnabled(boolean enabled) {
	}

	public static void setSessionTimeoutInterval(long seconds) {
	}

	public static void openSession() {
	}

	public static void closeSession() {
	}

	public static void upload() {
	}

	public static void tagScreen(String name) {
	}

	public static void tagEvent(String name, Map<String, String> attributes, long customerValueIncrease) {
	}

	public static void setCustomDimension(int index, String value) {
	}

	public static void setProfileAttribute(String key, String value) {
	}

	public static void setCustomerId(String id) {
	}

	public static void setCustomerFullName(String name) {
	}

	public static void setCustomerEmail(String email) {
	}

	public static void setLocation(Location location) {
	}

	public static void setInAppMessageDisplayActivity(Activity activity) {
	}

	public static void clearInAppMessageDisplayActivity() {
	}

	public static void dismissCurrentInAppMessage() {
	}

	public static void handlePushNotificationOpened(Intent intent) {
	}

	public static void handlePushNotificationReceived(Intent intent) {
	}

	public static void setPushDisabled(boolean disabled) {
	}

	public static void registerPush(String senderId) {
	}

	public static String getPushRegistrationId() {
		return m_pushRegistrationId;
	}
}
