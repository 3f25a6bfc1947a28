/*
 * Builds the notification settings screen from stored preferences, the user's favorite tags and
 * push state, and keeps its titles, summaries and enabled states in step with the stored values.
 * onCreate seeds missing defaults, inflates the XML, fills the custom-news list from filtered tags
 * and wires the listeners, then calls onSharedPreferenceChanged once to draw the initial state.
 * Every later preference write calls it again, while the per-preference change callbacks report
 * toggles to Stats or preview a sound. In debug mode a test entry fires a fake push through
 * NotificationService, and leaving the screen restarts the notification service and requests a
 * poll.
 */
package com.solvarex.appygeekchina;

import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.MultiSelectListPreference;
import android.ext.util.ArrayUtils;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.google.gcm.PushReceiver;
import com.localytics.android.helpers.PushHelper;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.notifs.NotificationService;
import com.solvarex.appygeekchina.notifs.Notifications;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, MultiSelectListPreference.OnPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	@SuppressWarnings("deprecation") @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults are written only for keys that are still absent, and before the XML is
		// inflated, so the checkboxes and sound list read these values rather than their XML
		// defaults.
		setDefaultValue("digest", Notifications.hasDigestByDefault(this));
		setDefaultValue("breaking_news", Notifications.hasBreakingNewsByDefault(this));
		setDefaultValue("notifs_sound_", Notifications.hasSoundByDefault(this) ? "custom" : "null");

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_notifs);

		SharedPreferences prefs = getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Favorites are sorted by name, then the fake favorites are placed ahead of them. So the
		// list shows fake entries first and real ones alphabetically after.
		ArrayList<Tag> tags = Database.loadFavorites(this);
		Collections.sort(tags, Tag.ORDER_BY_NAME);
		tags.addAll(0, Database.loadFakeFavorites(this));
		// The loop walks backwards so each removal does not shift the items still to be visited.
		// Ids -1015 and -1003 are dropped because the digest and breaking-news checkboxes report
		// those same ids on their own.
		for (int i = tags.size() - 1; i >= 0; --i) {
			Tag tag = tags.get(i);
			if (tag.id == -1015 || tag.id == -1003 || !tag.isNotifiable())
				tags.remove(tag);
		}

		CheckBoxPreference digest = (CheckBoxPreference)findPreference("digest");
		digest.setOnPreferenceChangeListener(this);
		CheckBoxPreference breakingNews = (CheckBoxPreference)findPreference("breaking_news");
		breakingNews.setOnPreferenceChangeListener(this);
		MultiSelectListPreference customNews = (MultiSelectListPreference)findPreference("custom_news");
		// Entries and entry values are built from the same list in the same order, so index i in
		// both refers to the same tag. The multi-select callback relies on this.
		customNews.setEntries(getTagEntries(tags));
		customNews.setEntryValues(getTagEntryValues(tags));
		// The cast picks the MultiSelectListPreference listener interface, so toggles arrive with
		// an item index in the three-argument onPreferenceChange.
		customNews.setOnPreferenceChangeListener((MultiSelectListPreference.OnPreferenceChangeListener)this);
		ListPreference sound = (ListPreference)findPreference("notifs_sound_");
		// The "custom" entry label is a format string. It is replaced by its formatted form with
		// the app name substituted.
		int soundIndex = sound.findIndexOfValue("custom");
		sound.getEntries()[soundIndex] = getString(sound.getEntries()[soundIndex], getAppName());
		sound.setOnPreferenceChangeListener(this);
		if (isDebug()) {
			Preference test = findPreference("notifs_test");
			test.setOnPreferenceClickListener(this);
			Preference push = findPreference("notifs_push");
			push.setSummary(getPushStatus());
			Preference token = findPreference("notifs_token");
			token.setSummary(getPushToken());
		}
		else {
			removePreference("notifs_test");
			removePreference("notifs_push");
			removePreference("notifs_token");
		}

		// Run once by hand so that summaries and enabled states are correct before any preference
		// changes. The key argument is ignored.
		onSharedPreferenceChanged(prefs, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Stats.onOpenSettings("notifications");
	}

	@Override
	protected void onDestroy() {
		SharedPreferences prefs = getSharedPreferences();
		// Unregistered here to match the registration in onCreate, so no callbacks reach a
		// destroyed activity.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private String[] getTagEntries(ArrayList<Tag> tags) {
		String[] entries = new String[tags.size()];
		for (int i = 0; i < entries.length; ++i) {
			Tag tag = tags.get(i);
			String entry = API.getTagInternationalName(tag);
			entries[i] = entry;
		}

		return entries;
	}

	private String[] getTagEntryValues(ArrayList<Tag> tags) {
		String[] entryValues = new String[tags.size()];
		for (int i = 0; i < entryValues.length; ++i) {
			Tag tag = tags.get(i);
			entryValues[i] = tag.id + "";
		}

		return entryValues;
	}

	/**
	 * Formats a CharSequence template, such as a list entry, with one argument.
	 */
	private String getString(CharSequence format, Object arg) {
		return String.format(format.toString(), arg);
	}

	/**
	 * Counts how many listed entry values are among the selected values. Selections that no longer
	 * have an entry are not counted. For example, entries {"5","7","9"} and selections
	 * {"7","9","12"} give 2. The plural resource ids are assumed consecutive, id to id+2, and the
	 * helper picks one by the count.
	 */
	private String getQuantityString(int idResourcePlurals, CharSequence[] entryValues, String[] values) {
		int itemCount = 0;
		if (entryValues != null && values != null) {
			for (CharSequence entryValue : entryValues)
				if (ArrayUtils.indexOf(values, entryValue) != -1)
					++itemCount;
		}

		return ResourcesUtils.getQuantityString(this, new int[] {idResourcePlurals, idResourcePlurals + 1, idResourcePlurals + 2}, itemCount);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		CheckBoxPreference digest = (CheckBoxPreference)findPreference("digest");
		digest.setTitle(getString(R.string.notifs_digest_title, getString(R.string.tag_digest)));
		digest.setSummary(getString(R.string.notifs_digest_summary, getString(R.string.tag_digest)));
		CheckBoxPreference breakingNews = (CheckBoxPreference)findPreference("breaking_news");
		breakingNews.setTitle(getString(R.string.notifs_breaking_news_title, getString(R.string.tag_breaking_news)));
		breakingNews.setSummary(getString(R.string.notifs_breaking_news_summary, getString(R.string.tag_breaking_news)));
		MultiSelectListPreference customNews = (MultiSelectListPreference)findPreference("custom_news");
		customNews.setSummary(getQuantityString(R.string.notifs_custom_news_summary, customNews.getEntryValues(), customNews.getValues()));
		boolean has_breaking_news = Notifications.isNotificationsEnabled(this, -1003);
		boolean has_custom_news = Notifications.isNotificationsEnabled(this, 0);
		boolean has_notifs = has_breaking_news || has_custom_news;
		boolean has_push = PushHelper.isPushEnabled(this) && API.getInt("push") != 0;
		// && binds tighter than ||: polling is needed when breaking news is on without push, or
		// whenever custom news is on. For example, breaking news on, push on and custom off gives
		// false, which disables the delay setting.
		boolean has_poll = has_breaking_news && !has_push || has_custom_news;
		ListPreference delay = (ListPreference)findPreference("notifs_delay");
		delay.setEnabled(has_poll);
		delay.setSummary(getString(R.string.notifs_delay_summary, delay.getEntry()));
		CheckBoxPreference silent = (CheckBoxPreference)findPreference("notifs_silent");
		silent.setEnabled(has_notifs);
		ListPreference sound = (ListPreference)findPreference("notifs_sound_");
		sound.setEnabled(has_notifs);
		sound.setSummary(getString(R.string.notifs_sound_summary, sound.getEntry()));
		CheckBoxPreference once = (CheckBoxPreference)findPreference("notifs_once");
		// The "play once" option is enabled only when a sound is chosen, meaning the stored value
		// is not the literal string "null".
		once.setEnabled(has_notifs && !sound.getValue().equals("null"));
	}

	/**
	 * Fetches one item of the -1003 tag's flow, then starts NotificationService with a PUSH action
	 * and extras shaped like a push payload. articleId falls back to "0" when the flow is empty.
	 */
	private void test() {
		new AsyncTask<Tag>(this) {
			protected void doInBackground() throws Exception {
				Tag tag = Tag.makeTag(NotificationsActivity.this, -1003, null, 0, null);
				tag.flow = API.getFlow(NotificationsActivity.this, tag, 1, 0, 1, false, "test");

				publishProgress(tag);
			}

			protected void onProgressUpdate(Tag tag) {
				ArrayList<News> flow = tag.flow;
				News news = flow.size() > 0 ? flow.get(0) : null;
				Bundle extras = new Bundle();
				extras.putString("tagId", tag.id + "");
				extras.putString("tagName", tag.name);
				extras.putString("articleId", news != null ? news.id + "" : "0");
				Intent service = new Intent(NotificationsActivity.this, NotificationService.class);
				service.setAction("notifs.intent.action.PUSH");
				service.putExtras(extras);
				startService(service);
			}
		}.execute();
	}

	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		switch (key) {
			case "notifs_test": {
				test();
				break;
			}
		}

		return true;
	}

	/**
	 * Only reports the toggle to Stats. The stored preference value itself is written by the
	 * preference framework after the change listener returns true.
	 */
	private void setNotifications(int id, String name, int country, boolean activate) {
		Tag tag = Tag.makeTag(this, id, name, country, null);
		if (activate)
			Stats.onActivateNotification(tag);
		else
			Stats.onDesactivateNotification(tag);
	}

	/**
	 * Returning true lets each new value be saved. A sound change previews "notif" for custom or
	 * "default" otherwise, and plays nothing for the "null" choice.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		switch (key) {
			case "digest": {
				setNotifications(-1015, null, 0, (boolean)newValue);
				break;
			}
			case "breaking_news": {
				setNotifications(-1003, null, 0, (boolean)newValue);
				break;
			}
			case "notifs_sound_": {
				if (!newValue.equals("null"))
					Notifications.playNotification(this, newValue.equals("custom") ? "notif" : "default");
				break;
			}
		}

		return true;
	}

	/**
	 * which indexes the entry arrays filled in onCreate. The entry value is parsed back to the tag
	 * id, the label is used as the tag name, and newValue is the item's new checked state.
	 */
	public boolean onPreferenceChange(MultiSelectListPreference preference, int which, Object newValue) {
		String key = preference.getKey();
		switch (key) {
			case "custom_news": {
				int id = Integer.parseInt(preference.getEntryValues()[which].toString());
				String name = preference.getEntries()[which].toString();
				setNotifications(id, name, 0, (boolean)newValue);
			}
		}

		return true;
	}

	/**
	 * Poll is reported enabled whenever push is not both enabled on the device and allowed by the
	 * API "push" setting. This matches the push test in onSharedPreferenceChanged.
	 */
	private String getPushStatus() {
		boolean push = PushHelper.isPushEnabled(this);
		boolean poll = !(push && API.getInt("push") != 0);
		return "Push " + status(push) + " - Poll " + status(poll);
	}

	private String getPushToken() {
		return PushReceiver.getRegistrationId(this);
	}

	private static String status(boolean enabled) {
		return enabled ? "enabled" : "disabled";
	}

	private void poll() {
		Intent service = new Intent(this, NotificationService.class);
		service.setAction("notifs.intent.action.POLL");
		startService(service);
	}

	@Override
	public void finish() {
		Notifications.startService(this);
		poll();
		super.finish();
	}
}
