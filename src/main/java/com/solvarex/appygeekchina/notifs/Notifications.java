/*
 * Keeps the notification settings in the default shared preferences: digest and breaking news as
 * booleans, and custom topics as a comma-separated list of tag ids under "custom_news", which
 * getCustomNews and join read and write back. Alarm times are anchored at local midnight and
 * pushed past the current time in whole steps of their interval by next. Both sendNotification
 * methods start from makeBuilder's shared defaults and post through the NotificationManager under
 * the caller's id. Any exception from starting the service, playing a sound or posting a
 * notification is logged rather than thrown.
 */
package com.solvarex.appygeekchina.notifs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.content.pm.PackageUtils;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.solvarex.appygeekchina.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

/**
 * Notification settings and helpers. Receives the system broadcasts (boot, time change, package replaced)
 * to set up the polling alarm of the NotificationService again.
 */
public class Notifications extends BroadcastReceiver {

	/**
	 * One shared generator for the random offset inside the polling window.
	 */
	private static final Random RANDOM = new Random();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only actions in the platform's namespace restart the setup; a broadcast without an
		// action is ignored.
		if (action != null && action.startsWith("android.intent.action.")) {
			startService(context);
		}
	}

	public static void startService(Context context) {
		try {
			Intent service = new Intent(context, NotificationService.class);
			service.setAction("notifs.intent.action.SETUP");
			context.startService(service);
		} catch (Exception e) {
			Log.e(e);
		}
	}

	// Settings

	private static SharedPreferences getSharedPreferences(Context context) {
		return Preferences.getSharedPreferences(context);
	}

	public static boolean hasDigestByDefault(Context context) {
		return true;
	}

	public static boolean hasBreakingNewsByDefault(Context context) {
		return true;
	}

	public static boolean hasSoundByDefault(Context context) {
		return true;
	}

	private static ArrayList<String> getCustomNews(SharedPreferences prefs) {
		String values = prefs.getString("custom_news", "");
		ArrayList<String> ids = new ArrayList<String>();
		// Without this check an empty preference would split into one empty id, and the list would
		// count as one custom topic.
		if (values.length() > 0) {
			ids.addAll(Arrays.asList(values.split(",")));
		}
		return ids;
	}

	private static String join(ArrayList<String> ids) {
		StringBuilder buf = new StringBuilder();
		for (String id : ids) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(id);
		}
		return buf.toString();
	}

	/**
	 * Digest (-1015), breaking news (-1003), any custom topic (0) or the given topic.
	 */
	public static boolean isNotificationsEnabled(Context context, int tagId) {
		SharedPreferences prefs = getSharedPreferences(context);
		switch (tagId) {
			case -1015:
				return prefs.getBoolean("digest", hasDigestByDefault(context));
			case -1003:
				return prefs.getBoolean("breaking_news", hasBreakingNewsByDefault(context));
			case 0:
				// Zero asks whether any custom topic is on, so it is true as soon as the list
				// holds one id.
				return getCustomNews(prefs).size() > 0;
			default:
				// Ids are stored as strings, so tag 42 is matched as "42".
				return getCustomNews(prefs).contains(tagId + "");
		}
	}

	public static void setNotificationsEnabled(Context context, int tagId, boolean enabled) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		switch (tagId) {
			case -1015:
				editor.putBoolean("digest", enabled);
				break;
			case -1003:
				editor.putBoolean("breaking_news", enabled);
				break;
			default:
				// The whole list is rewritten on each change, so an id already present is not
				// added twice.
				ArrayList<String> ids = getCustomNews(prefs);
				String id = tagId + "";
				if (enabled && !ids.contains(id)) {
					ids.add(id);
				} else if (!enabled) {
					// Removes by value because id is a String; an absent id leaves the list
					// unchanged.
					ids.remove(id);
				}
				editor.putString("custom_news", join(ids));
				break;
		}
		editor.apply();
	}

	public static boolean isWearableEnabled(Context context) {
		return PackageUtils.isInstalled(context, "com.google.android.wearable.app", true);
	}

	public static boolean isSilentHoursEnabled(Context context) {
		return getSharedPreferences(context).getBoolean("notifs_silent", true);
	}

	public static int getSilentHoursStart(Context context) {
		return 22;
	}

	public static int getSilentHoursEnd(Context context) {
		return 8;
	}

	// Sounds

	private static Uri getSoundUri(Context context, String sound) {
		Uri uri = null;
		if ("notif".equals(sound)) {
			uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notif);
		} else if ("default".equals(sound)) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		// Any other value, null included, gives null, which callers treat as silent.
		return uri;
	}

	public static void playNotification(Context context, String sound) {
		try {
			Uri uri = getSoundUri(context, sound);
			// The ringtone is checked for null before it is played.
			Ringtone ringtone = uri != null ? RingtoneManager.getRingtone(context, uri) : null;
			if (ringtone != null) {
				ringtone.play();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	// Alarms

	private static long getMidnight() {
		// Calendar.getInstance uses the default time zone, so this is today's local midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static long next(long time, long interval) {
		long now = System.currentTimeMillis();
		// A future time is returned as is, and so is a past one when interval is not positive.
		// Otherwise whole intervals are added until the time is strictly after now: time 1000, now
		// 3500, interval 1000 gives (2500 / 1000 + 1) * 1000 = 3000 added, so 4000. A time equal
		// to now moves one interval ahead.
		if (time <= now && interval > 0) {
			time += ((now - time) / interval + 1) * interval;
		}
		return time;
	}

	/**
	 * Next wall-clock time at the given time of day (ms since midnight), stepping by interval.
	 */
	public static long computeTriggerAtTime(long timeOfDay, long interval) {
		// With 7:00 as timeOfDay and a one-day interval, this is 7:00 today if it is still ahead,
		// and 7:00 tomorrow otherwise.
		return next(getMidnight() + timeOfDay, interval);
	}

	/**
	 * Next poll time: today at timeInWindow plus a random offset within windowLength (spreads the load
	 * on the servers), then stepping by the repeat interval.
	 */
	public static long computeTriggerAtTime(long timeInWindow, long windowLength, long repeatInterval) {
		// The offset falls in [0, windowLength), since nextDouble is below 1.
		long offset = windowLength > 0 ? (long) (RANDOM.nextDouble() * windowLength) : 0;
		return next(getMidnight() + timeInWindow + offset, repeatInterval);
	}

	// Notifications

	private static int getFlags() {
		// Every PendingIntent here uses request code 0, so intents that match share one
		// PendingIntent, and FLAG_UPDATE_CURRENT gives it the newest extras.
		return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
	}

	private static NotificationBuilder makeBuilder(Context context, String title, String text, String ticker) {
		NotificationBuilder builder = new NotificationBuilder(context);
		builder.setSmallIcon(R.drawable.notif_icon);
		builder.setColor(context.getResources().getColor(R.color.notif_background));
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setTicker(ticker);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		return builder;
	}

	private static void notify(Context context, int id, Notification notif) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notif);
	}

	/**
	 * Simple notification opening the given activity intent.
	 */
	public static void sendNotification(Context context, int id, String title, String text, Intent intent) {
		try {
			NotificationBuilder builder = makeBuilder(context, title, text, text);
			builder.setBigText(text);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, getFlags()));
			notify(context, id, builder.build());
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Article notification: the click intent goes to the NotificationService, the two optional actions
	 * (skipped when null) are activity intents. The sound is "notif" (app sound), "default" or null (silent).
	 */
	public static void sendNotification(Context context, int id, Bitmap largeIcon, String iconText, String alertText,
			String alertLongMessage, Bitmap wearableBackground, int number, boolean onlyOnce, String sound, Intent intent,
			int icon1, String label1, Intent action1, int icon2, String label2, Intent action2) {
		try {
			// With iconText "Tech" and alertText "Launch", the ticker reads "Tech: Launch".
			String ticker = iconText != null ? iconText + ": " + alertText : alertText;
			NotificationBuilder builder = makeBuilder(context, alertText, alertLongMessage, ticker);
			if (iconText != null) {
				builder.setContentInfo(iconText);
			}
			builder.setBigText(alertLongMessage);
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);
			}
			if (wearableBackground != null) {
				builder.setWearableBackground(wearableBackground);
			}
			builder.setNumber(number);
			builder.setOnlyAlertOnce(onlyOnce);
			Uri uri = getSoundUri(context, sound);
			// Without a URI no sound is set; only the default lights are added below.
			if (uri != null) {
				builder.setSound(uri);
			}
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
			// A click is delivered to the service given by intent, not to an activity, unlike the
			// two actions below.
			builder.setContentIntent(PendingIntent.getService(context, 0, intent, getFlags()));
			if (action1 != null) {
				builder.addAction(icon1, label1, PendingIntent.getActivity(context, 0, action1, getFlags()));
			}
			if (action2 != null) {
				builder.addAction(icon2, label2, PendingIntent.getActivity(context, 0, action2, getFlags()));
			}
			notify(context, id, builder.build());
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
