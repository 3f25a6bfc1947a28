/*
 * A display settings screen that keeps the autoplay and font size summaries showing the chosen
 * entries and recreates itself when night mode is toggled. It registers as a shared-preference
 * listener in onCreate and unregisters in onDestroy, so changes are only handled while it exists.
 * The "mag" preference is removed on non-tablets.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solvarex.appygeekchina.stats.Stats;

public class DisplayActivity extends PreferenceActivity 
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_display);
        SharedPreferences sp = getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);
        
        if (!Config.isTablet(this)) {
            removePreference("mag");
        }
        
        CheckBoxPreference np = (CheckBoxPreference) findPreference("night");
        np.setOnPreferenceChangeListener(this);
        
        // The handler ignores the key, so calling it with null fills both summaries at startup.
        onSharedPreferenceChanged(sp, null);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        Stats.onOpenSettings("display");
    }
    
    @Override
    protected void onDestroy()
    {
        SharedPreferences sp = getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) 
    {
        ListPreference lp = (ListPreference) findPreference("autoplay");
        // Every change refreshes both summaries, whichever key changed.
        lp.setSummary(getString(R.string.settings_autoplay_summary, lp.getEntry()));
        ListPreference fp = (ListPreference) findPreference("fontSize_");
        fp.setSummary(getString(R.string.settings_font_size_summary, fp.getEntry()));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) 
    {
        String key = preference.getKey();
        switch (key) {
            case "night":
                // A night mode change recreates the activity. Returning true for every key lets
                // each change be stored.
                recreate();
                break;
        }
        return true;
    }
}
