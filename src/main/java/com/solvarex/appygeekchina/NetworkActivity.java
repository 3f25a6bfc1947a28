/*
 * Network settings screen that listens to its own preferences. onCreate fills the summaries once
 * by calling the change handler with a null key. The change handler applies the bitmap sample size
 * on every change. Clearing the cache runs in the background, and the summary shows zero at once.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.ext.graphics.BitmapFactory;
import android.ext.net.HttpCache;
import android.ext.os.SimpleAsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solvarex.appygeekchina.cms.Cache;
import com.solvarex.appygeekchina.stats.Stats;

public class NetworkActivity extends PreferenceActivity implements 
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		addPreferencesFromResource(R.xml.settings_network);
		
		SharedPreferences prefs = getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		Preference cache_clear = findPreference("cache_clear");
		cache_clear.setSummary(size(Cache.getSize(this) + HttpCache.size()));
		cache_clear.setOnPreferenceClickListener(this);
		
		// The handler ignores the key, so a null key refreshes both summaries and the sample size.
		onSharedPreferenceChanged(prefs, null);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		Stats.onOpenSettings("network");
	}
	
	/**
	 * SharedPreferences.OnSharedPreferenceChangeListener implementation
	 */
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		ListPreference sample_size = (ListPreference) findPreference("sample_size");
		sample_size.setSummary(getString(R.string.settings_sample_size_summary, sample_size.getEntry()));
		
		int sampleSize = Integer.parseInt(sample_size.getValue());
		BitmapFactory.setSampleSize(sampleSize);
		
		ListPreference autoplay = (ListPreference) findPreference("autoplay");
		autoplay.setSummary(getString(R.string.settings_autoplay_summary, autoplay.getEntry()));
	}
	
	/**
	 * Clear offline data
	 */
	
	private void clear() {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				Cache.clear(NetworkActivity.this);
				HttpCache.clear();
			}
		}.execute();
	}
	private String size(long size) {
		String pattern = getString(R.string.offline_cache_clear_summary);
		// Converts bytes to megabytes, so 5,242,880 bytes passes 5.0 to the pattern.
		return String.format(pattern, (size / (1024.0f*1024.0f)));
	}
	
	/**
	 * OnPreferenceClickListener implementation
	 */
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		switch (pref.getKey()) {
		case "cache_clear":
			clear();
			// The summary shows zero before the background clear has finished.
			pref.setSummary(size(0)); break;
		}
		return true;
	}
}
