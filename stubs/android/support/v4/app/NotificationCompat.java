// Stand-in for the support library's NotificationCompat: Builder, Style, BigTextStyle, Action and WearableExtender
// over the framework's Notification.Builder and its nested classes.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder m_builder;

		public Builder(Context context) {
			m_builder = new Notification.Builder(context);
		}

		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			m_builder.addAction(icon, title, intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			m_builder.setAutoCancel(autoCancel);
			return this;
		}

		/**
		 * Calls the framework method directly with no SDK check; the support library stores the
		 * colour and applies it only on Lollipop and later, where Notification.Builder.setColor
		 * exists.
		 */
		public Builder setColor(int argb) {
			m_builder.setColor(argb);
			return this;
		}

		public Builder setContentInfo(CharSequence info) {
			m_builder.setContentInfo(info);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			m_builder.setContentIntent(intent);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			m_builder.setContentText(text);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			m_builder.setContentTitle(title);
			return this;
		}

		public Builder setDefaults(int defaults) {
			m_builder.setDefaults(defaults);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			m_builder.setLargeIcon(icon);
			return this;
		}

		public Builder setLights(int argb, int onMs, int offMs) {
			m_builder.setLights(argb, onMs, offMs);
			return this;
		}

		public Builder setNumber(int number) {
			m_builder.setNumber(number);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			m_builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setPriority(int priority) {
			m_builder.setPriority(priority);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			m_builder.setSmallIcon(icon);
			return this;
		}

		public Builder setSound(Uri sound) {
			m_builder.setSound(sound);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			m_builder.setTicker(tickerText);
			return this;
		}

		public Builder setWhen(long when) {
			m_builder.setWhen(when);
			return this;
		}

		/**
		 * This stub converts the style into a framework style at this call, so a later bigText()
		 * on the same style is lost; the support library applies the style when build() runs.
		 */
		public Builder setStyle(Style style) {
			m_builder.setStyle(style != null ? style.toFramework() : null);
			return this;
		}

		public Builder extend(WearableExtender extender) {
			m_builder.extend(extender.m_extender);
			return this;
		}

		public Notification build() {
			return m_builder.build();
		}
	}

	public static abstract class Style {

		abstract Notification.Style toFramework();
	}

	public static class BigTextStyle extends Style {

		private CharSequence m_text;

		public BigTextStyle bigText(CharSequence text) {
			m_text = text;
			return this;
		}

		@Override
		Notification.Style toFramework() {
			return new Notification.BigTextStyle().bigText(m_text);
		}
	}

	public static class Action {

		final Notification.Action m_action;

		public Action(int icon, CharSequence title, PendingIntent intent) {
			m_action = new Notification.Action.Builder(icon, title, intent).build();
		}
	}

	public static class WearableExtender {

		final Notification.WearableExtender m_extender = new Notification.WearableExtender();

		public WearableExtender addAction(Action action) {
			m_extender.addAction(action.m_action);
			return this;
		}

		public WearableExtender setBackground(Bitmap background) {
			m_extender.setBackground(background);
			return this;
		}
	}
}
