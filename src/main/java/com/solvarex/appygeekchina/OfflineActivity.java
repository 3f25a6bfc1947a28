/*
 * Builds the offline-reading settings screen: which topics to save, manual save, scheduled saving
 * and cache clearing. onCreate builds the topic list from offlinable tags, shows the combined size
 * of the two caches, and then calls onSharedPreferenceChanged to set the summaries and enabled
 * states. That method runs again on every preference write. Clicks either start an immediate save
 * or clear both caches in the background. Leaving the screen reports the chosen topics to Stats
 * and starts the offline service.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpCache;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.MultiSelectListPreference;
import android.ext.preference.TimePreference;
import android.ext.util.ArrayUtils;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Cache;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.offline.Offline;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class OfflineActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_offline);

		SharedPreferences prefs = getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);

		ArrayList<Tag> tags = Database.loadFavorites(this);
		Collections.sort(tags, Tag.ORDER_BY_NAME);
		// The list order is fixed as: tag -1014, tag -1015, the fake favorites from index 2, then
		// the name-sorted favorites. Anything not offlinable is removed by the backward loop,
		// which goes backwards so removals skip nothing.
		tags.add(0, Tag.makeTag(this, -1014, null, 0, null));
		tags.add(1, Tag.makeTag(this, -1015, null, 0, null));
		tags.addAll(2, Database.loadFakeFavorites(this));
		for (int i = tags.size() - 1; i >= 0; --i) {
			Tag tag = tags.get(i);
			if (!tag.isOfflinable())
				tags.remove(tag);
		}

		MultiSelectListPreference topics = (MultiSelectListPreference)findPreference("offline_topics");
		topics.setEntries(getTagEntries(tags));
		topics.setEntryValues(getTagEntryValues(tags));

		Preference save = findPreference("offline_save");
		save.setOnPreferenceClickListener(this);

		Preference clear = findPreference("offline_clear");
		// The summary shows the sum of the app cache and the HTTP cache sizes, in megabytes.
		clear.setSummary(size(Cache.getSize(this) + HttpCache.size()));
		clear.setOnPreferenceClickListener(this);

		// Called directly to initialise summaries and enabled flags. The key is not used.
		onSharedPreferenceChanged(prefs, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Stats.onOpenSettings("offline");
	}

	@Override
	protected void onDestroy() {
		SharedPreferences prefs = getSharedPreferences();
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
	 * Counts the selected values that match a listed entry, then picks one of three consecutive
	 * plural resource ids by that count. With entries {"1","2"} and selections {"2"}, the count is
	 * 1.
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
		MultiSelectListPreference topics = (MultiSelectListPreference)findPreference("offline_topics");
		topics.setSummary(getQuantityString(R.string.offline_topics_summary, topics.getEntryValues(), topics.getValues()));
		// With no selection the values are null. That disables saving and scheduling, and the time
		// and notification options also need the schedule checkbox ticked.
		boolean hasTopics = topics.getValues() != null;
		Preference save = findPreference("offline_save");
		save.setEnabled(hasTopics);
		CheckBoxPreference cron = (CheckBoxPreference)findPreference("offline_cron");
		cron.setEnabled(hasTopics);
		boolean hasCron = cron.isChecked();
		TimePreference time = (TimePreference)findPreference("offline_time");
		time.setEnabled(hasTopics && hasCron);
		time.setSummary(getString(R.string.offline_time_summary, time.getValue()));
		CheckBoxPreference notif = (CheckBoxPreference)findPreference("offline_notif");
		notif.setEnabled(hasTopics && hasCron);
	}

	/**
	 * Both caches are cleared off the calling thread.
	 */
	private void clear() {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				Cache.clear(OfflineActivity.this);
				HttpCache.clear();
			}
		}.execute();
	}

	/**
	 * Converts bytes to megabytes as a float. For example, 5,242,880 bytes becomes 5.0 before it
	 * is formatted into the summary.
	 */
	private String size(long bytes) {
		return String.format(getString(R.string.offline_cache_clear_summary), bytes / (float)(1024 * 1024));
	}

	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		switch (key) {
			case "offline_save": {
				Offline.saveFlows(this);
				break;
			}
			case "offline_clear": {
				clear();
				// The summary is set to zero at once, without waiting for the background clear to
				// finish.
				preference.setSummary(size(0));
				break;
			}
		}

		return true;
	}

	@Override
	public void finish() {
		MultiSelectListPreference topics = (MultiSelectListPreference)findPreference("offline_topics");
		String[] tagsKeys = topics.getValues();
		CheckBoxPreference images = (CheckBoxPreference)findPreference("offline_images");
		// Reports the number of selected topics (0 when nothing is selected) and the images flag,
		// then starts the offline service.
		Stats.onStartOffline(tagsKeys != null ? tagsKeys.length : 0, images.isChecked(), false);
		Offline.startService(this);
		super.finish();
	}
}
