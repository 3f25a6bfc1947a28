/*
 * Wraps a NotificationCompat.Builder: most setters forward straight to it, while the big-text
 * style, the wearable extender and the badge number are held in fields and applied only in
 * build(). build() sets the style if one was given, always attaches the wearable extender, builds,
 * and then writes a positive number directly onto the resulting Notification.
 */
package com.solvarex.appygeekchina.notifs;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationBuilder {
	
	private NotificationCompat.Builder m_builder;
	/**
	 * Stays null until setBigText is called, and build() only sets a style when it is non-null.
	 */
	private NotificationCompat.Style m_style = null;
	/**
	 * Collects wearable-only actions and the background; build() always attaches it, even when
	 * nothing was added.
	 */
	private NotificationCompat.WearableExtender m_extender = new NotificationCompat.WearableExtender();
	/**
	 * Kept alongside the builder's own number so build() can copy it onto the built Notification;
	 * 0 or negative values are never copied.
	 */
	private int m_number = 0;

	public NotificationBuilder(Context context) {
		m_builder = new NotificationCompat.Builder(context);
	}
	
	public void addAction(int icon, CharSequence title, PendingIntent intent) {
		m_builder.addAction(icon, title, intent);
	}

	public void setAutoCancel(boolean autoCancel) {
		m_builder.setAutoCancel(autoCancel);
	}
	
	public void setColor(int color) {
		m_builder.setColor(color);
	}
	
	public void setContentInfo(CharSequence info) {
		m_builder.setContentInfo(info);
	}
	
	public void setContentIntent(PendingIntent intent) {
		m_builder.setContentIntent(intent);
	}
	
	public void setContentText(CharSequence text) {
		m_builder.setContentText(text);
	}

	public void setContentTitle(CharSequence title) {
		m_builder.setContentTitle(title);
	}

	public void setDefaults(int defaults) {
		m_builder.setDefaults(defaults);
	}

	public void setLargeIcon(Bitmap icon) {
		m_builder.setLargeIcon(icon);
	}
	
	public void setLights(int argb, int onMs, int offMs) {
		m_builder.setLights(argb, onMs, offMs);
	}
	
	public void setNumber(int number)
	{
		m_builder.setNumber(number);
		m_number = number;
	}
	
	public void setOnlyAlertOnce(boolean onlyAlertOnce) {
		m_builder.setOnlyAlertOnce(onlyAlertOnce);
	}
	
	public void setPriority(int priority) {
		m_builder.setPriority(priority);
	}

	public void setSmallIcon(int icon) {
		m_builder.setSmallIcon(icon);
	}
	
	public void setSound(Uri sound) {
		m_builder.setSound(sound);
	}

	public void setTicker(CharSequence tickerText) {
		m_builder.setTicker(tickerText);
	}
	
	public void setWhen(long when) {
		m_builder.setWhen(when);
	}
	
	public void setBigText(CharSequence text) {
		// Each call replaces the previous style, so only the last text passed here is shown.
		m_style = new NotificationCompat.BigTextStyle().bigText(text);
	}

	public void addWearableAction(int icon, CharSequence title, PendingIntent intent) {
		// These actions reach only the wearable extender, apart from those added through addAction
		// on the main builder.
		m_extender.addAction(new NotificationCompat.Action(icon, title, intent));
	}

	public void setWearableBackground(Bitmap bmp) {
		m_extender.setBackground(bmp);
	}

	/**
	 * The style and extender must be applied before m_builder.build(), and the number only after
	 * it, because it is written onto the built object.
	 */
	public Notification build() {
		if (m_style != null) {
			m_builder.setStyle(m_style);
		}
		m_builder.extend(m_extender);
		Notification notif = m_builder.build();
		if (m_number > 0) {
			// reapply the number directly on the built notification
			notif.number = m_number;
		}
		return notif;
	}

}
