/*
 * Lets the user pick the news edition (region) from a single-choice list. A background task loads
 * and sorts the regions, and the UI thread binds them with the current region checked. Picking a
 * different region starts restartApp. restartApp fetches the configuration and a session for that
 * region in the background. On success it resets the Stats session, starts services, notifies
 * BlinkFeed and relaunches the home screen in a cleared task; on failure the check returns to the
 * API's current region.
 */
package com.solvarex.appygeekchina;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.ext.os.AsyncTask;
import android.ext.widget.ArrayAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Region;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;

public class RegionsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] extras) {
		if (!isDialog()) {
			if (isNightMode())
				setTheme(R.style.Theme_Black);
		}

		setContentView(R.layout.regions);

		loadRegions();
	}

	@Override
	protected void onResume(boolean fromSubActivity) {
		super.onResume(fromSubActivity);

		Stats.onOpenSettings("editions");
	}

	private void loadRegions() {
		new BaseTask<ArrayList<Region>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				// Load regions and sort them by name
				ArrayList<Region> regions = API.getRegions(RegionsActivity.this);
				// Sorting happens off the UI thread before publishing, so the adapter receives the
				// regions already in name order.
				Collections.sort(regions, Region.ORDER_BY_NAME);

				publishProgress(regions);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Region> regions) {
				// Check if the activity is still valid
				if (RegionsActivity.this.isDestroyed())
					return;

				// Captured once when the list is bound; clicks compare against it, and Stats
				// reports it as the previous edition.
				final int regionId = API.getRegionId();

				// Get the list view
				ListView list = (ListView) findViewById(R.id.regions);
				// Give it an adapter
				list.setAdapter(new RegionsAdapter(RegionsActivity.this, regions, regionId));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						RegionsAdapter adapter = (RegionsAdapter) parent.getAdapter();

						// Update the selection
						Region region = adapter.getItem(position);
						// The check moves at once, before restartApp finishes, and is rolled back
						// if that fails.
						adapter.setRegionId(region.id);
						adapter.notifyDataSetChanged();

						// Restart of the app needed
						if (region.id != regionId)
							restartApp(region.id);
						else
							RegionsActivity.this.finish();

						// Log region tracker
						Region currentRegion = API.getRegion(regionId);
						// If the old region is not found, a placeholder named by its id is logged;
						// for example id 7 gets the name "7". Stats is called whether or not the
						// region changed.
						if (currentRegion == null)
							currentRegion = Region.makeRegion(regionId, "" + regionId);
						Stats.onChangeEdition(currentRegion, region);
					}
				});
			}
		}.execute();
	}

	private void restartApp(final int regionId) {
		final ProgressDialog progress = makeProgress(getString(R.string.restart_app));
		// start is passed to Stats.onOpenSession as the new session's start time.
		final long start = System.currentTimeMillis();

		new AsyncTask<Exception>(this) {
			@Override
			protected void onPreExecute() {
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				try {
					// Do the job in the background
					API.getConfig(RegionsActivity.this, regionId);
					API.getSession(RegionsActivity.this, "settings");
					// Success and failure both reach onProgressUpdate, with null meaning success.
					// The exception is rethrown after being published so the task still ends in
					// failure.
					publishProgress(null);
				}
				catch (Exception e) {
					// Also report exception as error
					publishProgress(e);
					throw e;
				}
			}

			@Override
			protected void onProgressUpdate(Exception e) {
				// Check if the activity is still valid
				if (RegionsActivity.this.isDestroyed())
					return;

				// Check for error
				if (e != null) {
					// Restore previous selection
					ListView list = (ListView) findViewById(R.id.regions);
					RegionsAdapter adapter = (RegionsAdapter) list.getAdapter();
					// Reverts the check to whatever region the API currently reports.
					adapter.setRegionId(API.getRegionId());
					adapter.notifyDataSetChanged();
				} else {
					// Reset the session
					Stats.onOpenSession(RegionsActivity.this, start, "change edition");

					// Start the services
					SplashActivity.startServices(RegionsActivity.this);

					// Notify the BlinkFeed
					Blinkfeed.onSubscriptionChanged(RegionsActivity.this, true);

					// Reload the activity
					RegionsActivity.this.startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK);

					// Close previous instance
					RegionsActivity.this.finish();
				}
			}

			@Override
			protected void onPostExecute() {
				// The progress dialog is dismissed here rather than in onProgressUpdate, which
				// returns early for a destroyed activity.
				progress.dismiss();
			}
		}.execute();
	}

	private static class RegionsAdapter extends ArrayAdapter<Region> {
		/**
		 * Id of the checked region; populateView checks only the row whose id matches.
		 */
		private int m_regionId;

		public RegionsAdapter(Context context, ArrayList<Region> regions, int regionId) {
			super(context, R.layout.region_item, regions);

			m_regionId = regionId;
		}

		public void setRegionId(int regionId) {
			m_regionId = regionId;
		}

		@Override
		protected void populateView(int type, View view, Region region) {
			// Sync the checked state
			boolean selected = (region.id == m_regionId);

			// Set name
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(region.name);

			// Sync the check box
			CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			check.setChecked(selected);
		}
	}
}
