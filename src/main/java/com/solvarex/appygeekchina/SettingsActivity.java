/*
 * Settings screen built from R.xml.settings. The subscription entry is dropped when billing is
 * unsupported, and the debug entry is dropped outside debug builds. onResume refreshes the
 * subscription title, summary and check state and the regions and providers summaries every time,
 * so changes made in other screens show on return.
 */
package com.solvarex.appygeekchina;

import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Region;
import com.solvarex.appygeekchina.stats.Stats;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		
		addPreferencesFromResource(R.xml.settings);
		
		Preference account = findPreference("account");
		// Points the account entry at the app's own scheme with host "account" and tags the launch
		// with source "settings".
		account.getIntent().setData(Uri.parse(getString(R.string.app_scheme)+"://account"));
		account.getIntent().putExtra("source", "settings");
		
		if (!BaseActivity.isBillingSupported(this))
			removePreference("subscription");
		
		if (!isDebug())
			removePreference("debug");
	}
	
	@Override
	protected void onResume()
	{
		// Guarded because onCreate may have removed this entry.
		if (hasPreference("subscription"))
		{
			CheckBoxPreference subscription = (CheckBoxPreference)findPreference("subscription");
			
			String name = BaseActivity.isSubscribed(this)?BaseActivity.getSubscriptionStatus(this):getString(R.string.settings_subscription_summary);
			subscription.setTitle(getString(R.string.settings_subscription_title, getAppName()));
			subscription.setSummary(name);
			subscription.setChecked(BaseActivity.isSubscribed(this));
			subscription.setOnPreferenceChangeListener(this);
		}
		
		Preference regions = findPreference("regions");
		regions.setSummary(getString(R.string.settings_regions_summary, getRegionName()));
		
		Preference providers = findPreference("providers");
		providers.setSummary(getString(R.string.settings_providers_summary));
		
		super.onResume();
		
		Stats.onOpenSettings("general");
	}
	
	private String getRegionName()
	{
		Region region = API.getRegion(API.getRegionId());
		
		// Falls back to the numeric region id as text when no Region is found for it.
		return region!=null?region.name:""+API.getRegionId();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning false rejects every change, so the subscription checkbox keeps the state set
		// from isSubscribed.
		return false;
	}
}
