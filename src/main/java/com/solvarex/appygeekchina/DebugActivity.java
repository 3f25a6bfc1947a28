/*
 * A developer settings screen. onCreate inflates the preference XML and registers this activity as
 * the click or change listener for each entry by key, and removes entries whose availability check
 * fails. onPreferenceClick and onPreferenceChange switch on that key to open chooser dialogs, run
 * background tasks or call restartApp. restartApp fetches config and session in a task and then
 * reopens the home screen. The ad-test chooser keeps its selection in a boolean array shared by
 * its adapter and listeners until OK stores it.
 */
package com.solvarex.appygeekchina;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.os.StrictMode;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gcm.PushReceiver;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.advert.AdvertTest;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.launcher.LauncherService;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tagnav.TagNav;
import com.solvarex.appygeekchina.test.Test;
import com.solvarex.appygeekchina.widget.Disclaimer;
import com.solvarex.appygeekchina.widget.RatingDialog;
import com.samsung.Rainbow;

import java.util.ArrayList;

public class DebugActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * The index picked in the wizard chooser is passed unchanged to WizardActivity, so these
	 * labels must stay in the order that activity expects.
	 */
	private static final String[] ENTRIES = {"Catalog in wizard", "Catalog in home"};

	/**
	 * As with ENTRIES, the picked position is handed to TutorialActivity, so the order of these
	 * labels is significant.
	 */
	private static final String[] TUTORIALS = new String[] {
		"Home menu", "Home edit", "Home catalog", "List cloud",
		"List favorite", "List trained", "News swipe", "Social changes"
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// This is called before super.onCreate and addPreferencesFromResource, so the default is
    	// set before the XML preferences are inflated.
    	setDefaultValue("blinkfeed", Blinkfeed.isEnabled(this));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_debug);

        //Crash
        Preference crash_report = findPreference("crash_report");
        crash_report.setOnPreferenceClickListener(this);

        //AdvertTest
        CheckBoxPreference advert_test = (CheckBoxPreference) findPreference("advert_test");
        // The checkbox reflects whether any test ids are stored. Its change listener returns
        // false, so only the chooser's OK button can change it.
        advert_test.setChecked(AdvertTest.hasTestIds(this));
        advert_test.setOnPreferenceClickListener(this);
        advert_test.setOnPreferenceChangeListener(this);
        
        //Region
        EditTextPreference region = (EditTextPreference) findPreference("region");
        EditText region_edit_text = region.getEditText();
        // Digit-only input matches the Integer.parseInt done on this value in onPreferenceChange.
        region_edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
        region.setOnPreferenceChangeListener(this);

        //Blinkfeed
        if(Blinkfeed.getPackageId(this) != 0) {
        	CheckBoxPreference blinkfeed = (CheckBoxPreference) findPreference("blinkfeed");
            blinkfeed.setOnPreferenceChangeListener(this);
        } else {
            removePreference("blinkfeed");
        }

        //Rainbow
        if(Rainbow.getPackageId(this) != 0) {
        	CheckBoxPreference rainbow = (CheckBoxPreference) findPreference("rainbow");
            rainbow.setOnPreferenceChangeListener(this);
        } else {
            removePreference("rainbow");
        }

        //Preprod
        CheckBoxPreference preprod = (CheckBoxPreference) findPreference("preprod");
        preprod.setOnPreferenceChangeListener(this);

        //Expert
        CheckBoxPreference expert = (CheckBoxPreference) findPreference("expert");
        expert.setOnPreferenceChangeListener(this);

        //TagNav
        Preference tagnav_dump = findPreference("tagnav_dump");
        tagnav_dump.setOnPreferenceClickListener(this);

        Preference tagnav_train = findPreference("tagnav_train");
        tagnav_train.setOnPreferenceClickListener(this);

        Preference tagnav_clear = findPreference("tagnav_clear");
        // The summary shows the current read count. It is refreshed after a clear and after
        // training.
        tagnav_clear.setSummary(getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(this)));
        tagnav_clear.setOnPreferenceClickListener(this);

        //Wizard
        Preference wizard = findPreference("wizard");
        wizard.setOnPreferenceClickListener(this);

        //Disclaimer
        Preference disclaimer = findPreference("disclaimer");
        disclaimer.setOnPreferenceClickListener(this);
        
        //Cgu
        Preference cgu = findPreference("cgu");
        cgu.setOnPreferenceClickListener(this);

        //Rating dialog
        Preference rating = findPreference("rating");
        rating.setOnPreferenceClickListener(this);

        //Tutorial
        Preference tutorial = findPreference("tutorial");
        tutorial.setOnPreferenceClickListener(this);

        //Tutorials
        Preference tutorials = findPreference("tutorials");
        tutorials.setOnPreferenceClickListener(this);

        //Test
        Preference test = findPreference("test");
        // The summary shows the name of the stored test type. The test chooser updates it when a
        // new type is picked.
        test.setSummary(Test.getName(Test.getType(this)));
        test.setOnPreferenceClickListener(this);

        //Launcher
        if(hasLauncher()) {
            CheckBoxPreference launcher = (CheckBoxPreference) findPreference("launcher");
            launcher.setOnPreferenceChangeListener(this);
        } else {
            removePreference("launcher");
        }

        //UserInfos
        Preference infos = findPreference("infos");
        infos.setOnPreferenceClickListener(this);

        //Strict mode
        removePreference("strict_mode");
    }

    @Override
    protected void onResume() {
    	// This runs on every return to the screen, including after the overlay permission screen.
    	// With false it either starts the service or unchecks the box, and it never asks for
    	// permission again.
    	if(hasPreference("launcher")) startLauncher(false);
    	super.onResume();
    	Stats.onOpenSettings("debug");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
    	String key = preference.getKey();
    	// A switch on a String throws NullPointerException for a null key. Keys with no case are
    	// ignored, but the click is still reported as handled.
    	switch(key) {
    	case "crash_report" :
    		// Sends a crash report to a fixed pair of recipients, with the app name and version in
    		// the subject.
    		Log.sendCrashReport(this, "dev1@mail.example, dev2@mail.example",
				getAppName() + " " + getAppVersion() + " crash report",
				null
    		);
    		break;
    	case "advert_test" :
    		showAdvertTestChooser();
    		break;
    	case "tagnav_dump" :
    		dump();
    		break;
    	case "tagnav_train" :
    		train();
    		break;
    	case "tagnav_clear" :
    		TagNav.clearProfile(this);
    		// The summary is set straight to 0 after clearing, instead of reading the count again.
    		preference.setSummary(getString(R.string.settings_tagnav_clear_summary, 0));
    		break;
    	case "wizard" :
    		showWizardChooser();
    		break;
    	case "disclaimer" :
    		Disclaimer.showDisclaimerDialog(this, null);
    		break;
    	case "cgu" :
    		Disclaimer.showCguDialog(this, null);
    		break;
    	case "rating" :
    		RatingDialog.show(this);
    		break;
    	case "tutorial" :
    		showTutorialsChooser();
    		break;
    	case "tutorials" :
    		// The stored flags are reset first, so the restarted app reads the reset values. The
    		// current region is kept.
    		resetTutorials();
    		restartApp(API.getRegionId());
    		break;
    	case "test" :
    		showTestChooser();
    		break;
    	case "infos" :
    		showUserInfos();
    		break;
    	}
		return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	String key = preference.getKey();
    	switch(key) {
    	// Returning false tells the framework not to save the new value, so the checkbox stays as
    	// it was.
    	case "advert_test" :
    		// The checkbox state is driven by the chooser dialog only
    		return false;
    	case "region" :
    		// An empty entry is rejected and not saved. Any other value is parsed and used as the
    		// region for the restart.
    		if(((String) newValue).isEmpty()) return false;
    		restartApp(Integer.parseInt((String) newValue));
    		break;
    	case "blinkfeed" :
    		restartApp(API.getRegionId());
    		break;
    	case "rainbow" :
    		// Unlike the other toggles, which keep the current region, this one passes 1 or 0 as
    		// the region id depending on the new checked state.
    		restartApp(((Boolean) newValue) ? 1 : 0);
    		break;
    	case "preprod" :
    		restartApp(API.getRegionId());
    		break;
    	case "expert" :
    		AccountManager.sync(this);
    		break;
    	case "launcher" :
    		// Posting defers startLauncher to a later pass of the main thread, after this method
    		// has returned true and the new checked state has been applied.
    		getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					startLauncher(true);
				}
			});
    		break;
    	case "strict_mode" :
    		// A checked state maps to policy 0, an unchecked state to 1.
    		StrictMode.setPolicy(((Boolean) newValue) ? 0 : 1);
    		break;
    	}
    	return true;
    }

    private void showAdvertTestChooser() {
    	// The list is flattened group by group: a header with id -1, then one row per available
    	// id, then a "Default" row with id 0.
    	final ArrayList<AdvertTestItem> items = new ArrayList<AdvertTestItem>();
    	for(int type : AdvertTest.getAvailableTypes()) {
    		items.add(new AdvertTestItem(-1, type, AdvertTest.getTypeName(type)));
        	for(int id : AdvertTest.getAvailableIds(type)) {
        		items.add(new AdvertTestItem(id, type, AdvertTest.getName(id)));
        	}
        	items.add(new AdvertTestItem(0, type, "Default"));
    	}

    	// indexes runs parallel to items, and true marks the selected row of each group. The array
    	// is shared with the adapter and both button listeners.
    	final boolean[] indexes = new boolean[items.size()];
    	// Despite its name, this holds the stored test id of the group currently being scanned.
    	int type = 0;
    	for(int i = 0;i < indexes.length;i++) {
    		AdvertTestItem item = items.get(i);
    		if(item.id == -1) {
    			// Each header loads its group's stored id, and the rows after it are checked by
    			// comparing against that id. For example, a stored 7 checks the row with id 7, a
    			// stored 0 checks "Default", and header slots stay false.
    			type = AdvertTest.getTestId(this, item.type);
    		} else {
        		indexes[i] = (item.id == type);
    		}
    	}
    	final MultiChoiceAdapter adapter = new MultiChoiceAdapter(this, items, indexes);

    	AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.settings_advert_test_title))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	AdvertTestItem item = items.get(which);
	            	// Header clicks do nothing. Otherwise only rows of the clicked type are
	            	// updated: the clicked row becomes true and its siblings false, so each group
	            	// keeps exactly one selection and other groups are untouched.
	            	if(item.id != -1) {
		            	for(int i = 0;i < indexes.length;i++) {
		            		AdvertTestItem _item = items.get(i);
		            		if(_item.type == item.type) {
		                		indexes[i] = (_item.id == item.id);
			            	}
		            	}
	            		// The adapter reads indexes when it binds views, so the list must be
	            		// redrawn to show the change.
	            		adapter.notifyDataSetChanged();
	            	}
	            }
	        }
	    )
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
            	// Each true slot stores its id for its type. A selected "Default" row stores 0.
            	for(int i = 0;i < indexes.length;i++) {
            		AdvertTestItem item = items.get(i);
    				if(indexes[i]) AdvertTest.setTestId(DebugActivity.this, item.type, item.id);
	        	}
	        	CheckBoxPreference advert_test = (CheckBoxPreference) findPreference("advert_test");
	            // The checkbox is set again from stored state, because its change listener blocks
	            // direct toggling.
	            advert_test.setChecked(AdvertTest.hasTestIds(DebugActivity.this));
	        }
	    })
	    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        // Cancel stores nothing, and the next opening rebuilds indexes from the stored ids.
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    })
	    .create();
    	// Choice mode is turned off so the list view tracks no checked position of its own. Check
    	// marks then come only from indexes, one per group.
    	dlg.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    	dlg.show();
    }

    private void dump() {
    	final ProgressDialog progress = makeProgress("Dumping...");

    	new AsyncTask<String>(this) {

			@Override
			protected void onPreExecute() {
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				// The dump is built in doInBackground and passed through publishProgress to
				// onProgressUpdate, where the message dialog is shown.
				String dump = TagNav.dump(DebugActivity.this);
				publishProgress(dump);
			}

			@Override
			protected void onProgressUpdate(String dump) {
				showInformationMessage(getString(R.string.settings_tagnav_dump_title), dump);
			}

			@Override
			protected void onPostExecute() {
				// The progress dialog is dismissed in onPostExecute.
				progress.dismiss();
			}

    	}.execute();
    }
    
    private void train() {
    	final ProgressDialog progress = makeProgress("Training...");

    	new AsyncTask<Long>(this) {

			@Override
			protected void onPreExecute() {
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				// A tag with id -1000 is built, and the flow fetched for it is passed to
				// TagNav.train.
				Tag tag = Tag.makeTag(DebugActivity.this, -1000, null, 0, null);
				ArrayList<News> flow = API.getFlow(DebugActivity.this, tag, 1, 0, 500, false, "test");
				// The time is in milliseconds, as the message below shows: 1500 is displayed as
				// "1.50s".
				long time = TagNav.train(DebugActivity.this, flow);
				publishProgress(time);
			}

			@Override
			protected void onProgressUpdate(Long time) {
				String msg = TagNav.getNbRead(DebugActivity.this) + " articles read in " +
					String.format("%.02f", time/1000f) + "s";
				showInformationMessage(getString(R.string.settings_tagnav_train_title), msg);

				// The clear entry's summary is refreshed so it shows the new read count after
				// training.
				Preference tagnav_clear = findPreference("tagnav_clear");
		        tagnav_clear.setSummary(getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(DebugActivity.this)));
			}

			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}

    	}.execute();
    }

    private void showWizardChooser() {
    	new AlertDialog.Builder(this).setTitle(getString(R.string.settings_wizard_title))
			.setItems(ENTRIES, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	        	    startActivity(WizardActivity.class, which);
	            }
			}
		).create().show();
    }

    private void showTutorialsChooser() {
    	new AlertDialog.Builder(this).setTitle(getString(R.string.settings_tutorial_title))
			.setItems(TUTORIALS, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				startActivity(TutorialActivity.class, which, "test");
    			}
    		}).create().show();
    }

    /**
     * Writes a fixed starting value for each listed key in the preference files of the home, flow
     * and news screens. sessions is set to 1, counters and timestamps to 0, and flags to false.
     * The terms acceptance, disclaimer and rating state are then reset too.
     */
    private void resetTutorials() {
    	//Home
		setPreference(HomeActivity.class, "sessions", 1);
		setPreference(HomeActivity.class, "menu", false);
		setPreference(HomeActivity.class, "tutorial", false);
		setPreference(HomeActivity.class, "catalog", false);
		setPreference(HomeActivity.class, "warning", false);

		//Feed
		setPreference(FlowActivity.class, "tutorial2", false);
		setPreference(FlowActivity.class, "tutorial3", false);
		setPreference(FlowActivity.class, "trained", false);
		setPreference(FlowActivity.class, "crouton", false);
		setPreference(FlowActivity.class, "rss", false);
		setPreference(FlowActivity.class, "later", 0L);
		setPreference(FlowActivity.class, "tutorial", false);
		setPreference(FlowActivity.class, "account", false);
		
		//News
		setPreference(NewsActivity.class, "later", 0L);
		setPreference(NewsActivity.class, "tutorial", false);
		setPreference(NewsActivity.class, "account", false);
		setPreference(NewsActivity.class, "swipes", 0);
		
		//Cgu
		AccountManager.setCguValidated(this, false);
		
		//Disclaimer
		Disclaimer.onReset(this);
		
		//Rating dialog
		RatingDialog.onReset(this);
	 }
    /**
     * The runtime type of the value selects the put method, so 0L stores a long and 0 an int. Each
     * key must be written with the type its reader uses, because SharedPreferences throws
     * ClassCastException on a mismatched get. Other types are skipped, but apply still runs.
     */
    private void setPreference(Class activity, String key, Object object) {
    	SharedPreferences.Editor editor = Preferences.getSharedPreferences(this, activity).edit();
		if(object instanceof Boolean) editor.putBoolean(key, (Boolean)object);
		else if(object instanceof Integer) editor.putInt(key, (Integer)object);
		else if(object instanceof Long) editor.putLong(key, (Long)object);
		else if(object instanceof String) editor.putString(key, (String)object);
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
    }

    private void restartApp(final int regionId) {
    	final ProgressDialog progress = makeProgress(getString(R.string.restart_app));
    	// Taken before the task starts, so the session stat covers the whole config and session
    	// fetch.
    	final long start = System.currentTimeMillis();
    	new AsyncTask<Void>(this) {

			@Override
			protected void onPreExecute() {
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				// Config for the given region is fetched before the session, and the UI step
				// starts only after both return.
				API.getConfig(DebugActivity.this, regionId);
				API.getSession(DebugActivity.this, "settings");
				publishProgress(null);
			}

			@Override
			protected void onProgressUpdate(Void param) {
				Stats.onOpenSession(DebugActivity.this, start, "debug");
				SplashActivity.startServices(DebugActivity.this);
				// Services are started, and the home screen is opened with the clear-task flag
				// before this screen finishes.
				startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK);
				finish();
			}

			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}

    	}.execute();
    }

    private void showTestChooser() {
    	// Counts test names by calling getName on 0, 1, 2 and so on until it throws
    	// IndexOutOfBoundsException. If indices 0 to 2 are valid, the call on 3 throws with next
    	// at 4. That leaves four slots: getName(-1) first, then names 0 to 2.
    	int next = 0;
    	while(true) {
    		next++;
    		try {
    			Test.getName(next-1);
    		} catch(IndexOutOfBoundsException ex) {
    			break;
    		}
    	}
    	final String[] TESTS = new String[next];
    	TESTS[0] = Test.getName(-1);
    	for(int i = 1;i < next;i++) TESTS[i] = Test.getName(i - 1);
    	new AlertDialog.Builder(this).setTitle(getString(R.string.settings_test_title))
			.setItems(TESTS, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// List positions are shifted by one, so the first row stores type -1.
	            	Test.setType(DebugActivity.this, which-1);
	            	Preference test = findPreference("test");
			        test.setSummary(Test.getName(which-1));
	            }
			}
		).create().show();
    }

    private void showUserInfos() {
    	// The text is built once and used both as the dialog message and as the shared text.
    	final String USER_INFOS = "PackageId: " + API.getPackageId() + "\n\n" +
					"RegionId: " + API.getRegionId() + "\n\n" +
					"UserId: " + API.getUserId() + "\n\n" +
					"AccountId: " + AccountManager.getAccountId(this) + "\n\n" +
					"PushId: " + PushReceiver.getRegistrationId(this);
    	new AlertDialog.Builder(this)
	    	.setMessage(USER_INFOS)
	        .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
			    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, USER_INFOS);
					startActivity(sendIntent);
	            }
	        })
	    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        }).create().show();
    }
    
    private void startLauncher(boolean requestPermission) {
    	// Enabled without overlay permission: the permission is requested when requestPermission
    	// is true, otherwise the box is unchecked. In every other case, including disabled,
    	// startService is called.
    	if(LauncherService.isEnabled(this) && !LauncherService.hasOverlayPermission(this)) {
    		if(requestPermission) {
    			LauncherService.requestOverlayPermission(this);
    		} else {
    			CheckBoxPreference launcher = (CheckBoxPreference) findPreference("launcher");
            	launcher.setChecked(false);
    		}
		} else {
			LauncherService.startService(this);
    	}
    }
    
    private boolean hasLauncher() {
    	// Only packages whose name ends with "appy" get the launcher entry.
    	return getPackageName().endsWith("appy");
    }
    
    /**
     * A row of the ad-test chooser. An id of -1 marks a group header, 0 the "Default" choice, and
     * any other value a test id.
     */
    private static class AdvertTestItem {
    	public int id, type;
    	public String name;
    	public AdvertTestItem(int id, int type, String name) {
    		this.id = id;
    		this.type = type;
    		this.name = name;
    	}
    }

    /**
     * Uses two row layouts. Headers use the category layout with the check hidden, and option rows
     * use the platform single-choice layout checked from the shared array.
     */
    private static class MultiChoiceAdapter extends DialogAdapter<AdvertTestItem> {

    	/**
    	 * This is the same array instance the dialog listeners modify, which is why
    	 * notifyDataSetChanged is enough to show their changes.
    	 */
    	private boolean[] m_indexes;

    	public MultiChoiceAdapter(Context context, ArrayList<AdvertTestItem> items, boolean[] indexes) {
    		// The order of the layouts matches the view types from getItemViewType: 0 for headers,
    		// 1 for option rows.
    		super(context, new int[] { R.layout.category_item, android.R.layout.select_dialog_singlechoice }, items);
    		m_indexes = indexes;
    	}

    	@Override
    	public int getItemViewType(int position) {
    		AdvertTestItem item = getItem(position);
    		return (item.id == -1) ? 0 : 1;
	    }

		@Override
		protected void populateView(int type, View itemView, int position, AdvertTestItem item) {
			if(type == 0) {
				TextView name = (TextView) itemView.findViewById(R.id.name);
				name.setText(item.name);
				CheckedTextView checkBox = (CheckedTextView) itemView.findViewById(R.id.check);
				checkBox.setVisibility(View.GONE);
			} else {
				// In the single-choice layout, the row view itself is the CheckedTextView.
				CheckedTextView checkBox = (CheckedTextView) itemView;
				checkBox.setText(item.name);
				checkBox.setChecked(m_indexes[position]);
			}
		}
    }
}
