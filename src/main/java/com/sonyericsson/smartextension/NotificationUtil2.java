package com.sonyericsson.smartextension;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.solvarex.appygeekchina.smartextension.SmartExtensionProvider;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

@SuppressWarnings("unused")
public class NotificationUtil2 {

	public static class Event {
		public String displayName;
		public String profileImageUrl;
		public String title;
		public String message;
		public String imageUrl;
		public long publishedTime;
		public String link;
	}

	public static boolean isEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Needs registration explicitly set (default false) and the enable switch not turned off
		// (default true).
		return prefs.getBoolean("smartextension_register", false) && prefs.getBoolean("smartextension_enable", true);
	}

	public static boolean addEvent(Context context, String displayName, String profileImageUrl, String title, String message, String imageUrl, long publishedTime, String link) {
		boolean success = false;
		long id = NotificationUtil.getSourceId(context, "APPY");
		// -1 means no source is found for "APPY"; nothing is inserted and false is returned.
		if (id == -1) success = false;
		else {
			boolean images_enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("smartextension_images", true);
			ContentValues values = new ContentValues();
			values.put("sourceId", id);
			values.put("display_name", displayName);
			// With images disabled both image URI columns are left out of the row.
			if (images_enabled) values.put("profile_image_uri", SmartExtensionProvider.getUri(context, profileImageUrl));
			values.put("title", title);
			values.put("message",  message);
			if (images_enabled) values.put("imageUri", SmartExtensionProvider.getUri(context, imageUrl));
			values.put("publishedTime",  publishedTime);
			values.put("readStatus",  false);
			values.put("personal", 1);
			values.put("friend_key", link);
			success = NotificationUtil.addEvent(context, values) != null;
		}
		return success;
	}

	/**
	 * Returns null when no row has this id or any read fails; the cursor is closed in every case.
	 */
	public static Event getEvent(Context context, int id) {
		Event event = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Notification.Event.URI, null, "_id="+id, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				event = new Event();
				event.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				String profile_image_uri = cursor.getString(cursor.getColumnIndex("profile_image_uri"));
				// Stored URIs are mapped back to the original URLs through the same provider that
				// made them.
				event.profileImageUrl = SmartExtensionProvider.getUrl(context, profile_image_uri);
				event.title = cursor.getString(cursor.getColumnIndex("title"));
				event.message = cursor.getString(cursor.getColumnIndex("message"));
				String imageUri = cursor.getString(cursor.getColumnIndex("imageUri"));
				event.imageUrl = SmartExtensionProvider.getUrl(context, imageUri);
				event.publishedTime = cursor.getLong(cursor.getColumnIndex("publishedTime"));
				event.link = cursor.getString(cursor.getColumnIndex("friend_key"));
			}
		} catch (Exception e) {
			event = null;
		} finally {
			if (cursor != null) cursor.close();
		}
		return event;
	}

}
