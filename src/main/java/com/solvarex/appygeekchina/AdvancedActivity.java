/*
 * Settings screen for image options. It shows the disk cache size in megabytes and clears the
 * cache when that entry is tapped. It also keeps the "sample_size" list summary and
 * BitmapFactory's sample size in step with the stored choice. The change listener is registered in
 * onCreate and then called once with a null key, so the current value takes effect before any
 * edit.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.ext.graphics.BitmapFactory;
import android.ext.os.SimpleAsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solvarex.appygeekchina.stats.Stats;

public class AdvancedActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		addPreferencesFromResource(R.xml.advanced);

		SharedPreferences prefs = getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		Preference cache = findPreference("cache_clear");
		cache.setSummary(size(BitmapFactory.getDiskCacheSize()));
		cache.setOnPreferenceClickListener(this);

		onSharedPreferenceChanged(prefs, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Stats.onOpenSettings("advanced");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (hasPreference("sample_size")) {
			ListPreference sample_size = (ListPreference) findPreference("sample_size");
			sample_size.setSummary(getString(R.string.settings_sample_size_summary,
					sample_size.getEntry()));

			// The list's values must be integer strings, or parseInt throws.
			int sampleSize = Integer.parseInt(sample_size.getValue());
			BitmapFactory.setSampleSize(sampleSize);
		}
	}

	private void clear() {
		// Clearing is done by switching the disk cache off and back on, on SimpleAsyncTask's
		// background work method.
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				BitmapFactory.setDiskCacheEnabled(AdvancedActivity.this, false);
				BitmapFactory.setDiskCacheEnabled(AdvancedActivity.this, true);
			}
		} .execute();
	}

	private String size(long bytes) {
		String pattern = getString(R.string.settings_cache_clear_summary);
		// Bytes become megabytes as a float for the pattern, e.g. 3145728 bytes gives 3.0.
		return String.format(pattern, bytes / (1024f * 1024f));
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		String key = pref.getKey();

		switch (key) {
			case "cache_clear":
				clear();
				// The summary drops to zero at once, without waiting for the background task.
				pref.setSummary(size(0));
				break;
		}

		// Returns true for every key, so the click is always reported as handled.
		return true;
	}
}
