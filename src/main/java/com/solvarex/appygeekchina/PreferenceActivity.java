/*
 * Base for the settings screens. It forwards each lifecycle step to Stats and wraps the preference
 * list under an inflated action bar whose up button finishes the activity. It follows the "night"
 * preference: the theme is chosen when the content view is set, and the stored value is compared
 * again on restart, recreating the activity if it changed. It also gives subclasses helpers for
 * shared preferences, default values, preference removal, debug checks and starting activities
 * with positional extras.
 */
package com.solvarex.appygeekchina;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.app.Application;
import android.ext.content.IntentUtils;
import android.ext.content.res.ResourcesUtils;
import android.ext.preference.Preferences;
import android.ext.support.LayoutInflaterCompat;
import android.ext.support.ViewCompat;
import android.ext.widget.AlertUtils;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygeekchina.stats.Stats;

@SuppressLint("Registered")
public class PreferenceActivity extends android.preference.PreferenceActivity {
	/**
	 * Set in onRestart and read and cleared in onStart, so Stats sees true only for a start that
	 * follows a restart.
	 */
	private boolean m_restart = false;
	/**
	 * The night-mode value seen at the last isNightMode call. handleNightMode uses it to detect a
	 * change made while stopped.
	 */
	private boolean m_lastNight = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Stats.onCreateActivity(this);
	}

	// Called after onStop
	@Override
	protected void onRestart() {
		super.onRestart();
		m_restart = true;
		// Checks whether the night-mode setting changed while the activity was stopped, and
		// recreates the activity if it did.
		handleNightMode();
	}

	// Called after onCreate or onRestart
	@Override
	protected void onStart() {
		super.onStart();
		Stats.onStartActivity(this, m_restart);
		m_restart = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Stats.onPauseActivity(this);
	}

	// Called after onStart or onPause
	@Override
	protected void onResume() {
		super.onResume();
		Stats.onResumeActivity(this);
	}

	// Not guaranteed to be called
	@Override
	protected void onStop() {
		super.onStop();
		Stats.onStopActivity(this);
	}

	// Not guaranteed to be called
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Stats.onDestroyActivity(this);
	}

	@Override
	@SuppressLint("NewApi")
	public void setContentView(int layoutResID) {
		// The theme must be set before initActionBar inflates the views, or they would be created
		// with the old theme. This call also records m_lastNight.
		if (isNightMode()) {
			setTheme(R.style.Theme_Black);
		}

		initActionBar(layoutResID);

		ListView lv = getListView();
		// The list is styled only once the new content view is in place. The padding is cleared
		// and the theme's selector and divider are applied.
		if (lv != null) {
			lv.setPadding(0, 0, 0, 0);
			lv.setSelector(ResourcesUtils.getDrawable(this, android.R.attr.listSelector));
			lv.setDivider(ResourcesUtils.getDrawable(this, android.R.attr.listDivider));
		}
	}

	private void initActionBar(int layoutResID) {
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflaterCompat.from(this);
		inflater.inflate(R.layout.action_bar, container, true);
		View preferences = inflater.inflate(layoutResID, container, false);
		// Zero height with weight 1 makes the preference list fill all the space left below the
		// action bar.
		container.addView(preferences, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		// This calls the View overload of setContentView, not this class's int overload, so there
		// is no recursion.
		setContentView(container);

		View actionbar_ = container.findViewById(R.id.action_bar_);
		ViewCompat.setElevation(actionbar_, getResources().getDimensionPixelOffset(R.dimen.action_bar_elevation));

		View homeAsUp = actionbar_.findViewById(R.id.home_as_up);
		homeAsUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigateUp();
			}
		});

		TextView titleView = (TextView)actionbar_.findViewById(R.id.title);
		titleView.setText(getTitle());
	}

	@Override
	public boolean onNavigateUp() {
		// Up-navigation and the home menu item both end in finish, so subclass finish overrides
		// run on either path.
		finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == android.R.id.home) {
			onNavigateUp();
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true keeps an options menu shown, even though nothing is added to it.
		return true;
	}

	public SharedPreferences getSharedPreferences() {
		return Preferences.getSharedPreferences(this);
	}

	public Preference findPreference(String key) {
		return super.findPreference(key);
	}

	public boolean hasPreference(String key) {
		return findPreference(key) != null;
	}

	public void removePreference(String key) {
		// Removes the preference only from the root screen.
		getPreferenceScreen().removePreference(findPreference(key));
	}

	@SuppressWarnings("deprecation")
	public void setDefaultValue(String key, Object value) {
		SharedPreferences prefs = getSharedPreferences();
		if (!prefs.contains(key)) {
			SharedPreferences.Editor editor = prefs.edit();
			if (value instanceof Boolean)
				editor.putBoolean(key, (boolean)value);
			else
				editor.putString(key, (String)value);
			editor.apply();
		}
	}

	public boolean isDebug() {
		return getSharedPreferences().getBoolean("debug", false);
	}

	public static String getAppName() {
		return Application.getInstance().getString(R.string.app_name);
	}

	public static String getAppVersion() {
		return Activity.getPackageInfo(Application.getInstance()).versionName;
	}

	public boolean isNightMode() {
		// Reading the flag also records it in m_lastNight as a side effect.
		return m_lastNight = getSharedPreferences().getBoolean("night", false);
	}

	private void handleNightMode() {
		if (m_lastNight != isNightMode())
			recreate();
	}

	public void startActivity(Class<?> cls, Object arg0) {
		startActivity(cls, new Object[] {arg0});
	}

	public void startActivity(Class<?> cls, Object... args) {
		startActivity(cls, args, 0);
	}

	/**
	 * Arguments become extras named arg0, arg1 and so on, in order. A null array adds no extras,
	 * and flags of 0 adds no flags.
	 */
	public void startActivity(Class<?> cls, Object[] args, int flags) {
		Intent intent = new Intent(this, cls);
		if (args != null) {
			for (int i = 0; i < args.length; ++i) {
				IntentUtils.putExtra(intent, "arg" + i, args[i]);
			}
		}
		if (flags != 0)
			intent.addFlags(flags);
		startActivity(intent);
	}

	public ProgressDialog makeProgress(String message) {
		return AlertUtils.createProgressDialog(this, message);
	}

	public void showInformationMessage(CharSequence title, CharSequence message) {
		AlertUtils.createDialog(this, title, message, getString(R.string.close), null, null).show();
	}
}
