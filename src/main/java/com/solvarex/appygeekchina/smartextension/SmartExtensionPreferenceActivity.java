package com.solvarex.appygeekchina.smartextension;

import android.os.Bundle;

import com.solvarex.appygeekchina.PreferenceActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.stats.Stats;

/**
 * Configuration screen of the Sony Smart Extension, opened by the LiveWare host
 * ("configurationActivity" of SmartExtensionRegistrationInformation). Its checkboxes
 * "smartextension_enable" and "smartextension_images" are read by NotificationUtil2.
 */
public class SmartExtensionPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setDefaultValue("smartextension_enable", true);
		setDefaultValue("smartextension_images", true);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_smartextension);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Stats.onOpenSettings("smartextension");
	}
}
