/*
 * Lets the user choose which news providers are shown, as a checklist grouped under category rows.
 * A background task loads the providers, appends filtered providers the server did not return
 * under an extra category, sorts each group by name and hands the list to the UI thread. The UI
 * thread builds one boolean per row and binds the adapter. The adapter and the click handler share
 * that boolean array with the activity, and nothing is written back until finish compares each row
 * with the current filter.
 */
package com.solvarex.appygeekchina;

import android.content.Context;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProvidersActivity extends BaseActivity {
	/**
	 * Row list and per-row checked flags are assigned together and index-aligned, category rows
	 * included; both stay null until loading finishes.
	 */
	private ArrayList<Provider> m_providers;
	private boolean[] m_states;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] extras) {
		if (!isDialog()) {
			if (isNightMode())
				setTheme(R.style.Theme_Black);
		}

		setContentView(R.layout.providers);

		loadProviders();
	}

	@Override
	protected void onResume(boolean fromSubActivity) {
		super.onResume(fromSubActivity);

		Stats.onOpenSettings("providers");
	}

	/**
	 * Returns the server list, fetched with the flag true, plus filter entries marked filter that
	 * the list does not contain, so they can still be re-enabled. Membership uses Provider
	 * equality.
	 */
	private ArrayList<Provider> loadProvidersList(Context context) throws Exception {
		ArrayList<Provider> providers = API.getProviders(context, true);

		ArrayList<Provider> unknowns = new ArrayList<Provider>();
		for (Provider provider : getFilter()) {
			if (provider.filter && !providers.contains(provider)) 
				unknowns.add(provider);
		}

		if (unknowns.size() > 0) {		
			// The category with id -1000 is added only when missing, and ahead of the unknown
			// providers, so they end up in its group.
			Provider category = Provider.makeProvider(-1000, getString(R.string.provider_category_unknown));
			if (!providers.contains(category))
				providers.add(category);
			providers.addAll(unknowns);
		}
		return providers;
	}

	/**
	 * Sorts only the runs of providers between category rows and keeps each category in place; a
	 * run before the first category is sorted too. For example [Cat1, z, b, Cat2, y, c] becomes
	 * [Cat1, b, z, Cat2, c, y]. The input list is replaced in place.
	 */
	private void sortProviders(ArrayList<Provider> _providers, Comparator<Provider> comparator) {
		ArrayList<Provider> providers = new ArrayList<Provider>();
		ArrayList<Provider> subList = new ArrayList<Provider>();
		for (Provider provider : _providers) {
			if (provider.isCategory()) {
				if (subList.size() > 0) {
					Collections.sort(subList, comparator);
					providers.addAll(subList);
					subList.clear();
				}
				providers.add(provider);
			}
			else
				subList.add(provider);
		}
		// Flushes the last run, since no following category triggers its sort.
		if (subList.size() > 0) {
			Collections.sort(subList, comparator);
			providers.addAll(subList);
			subList.clear();
		}
		_providers.clear();
		_providers.addAll(providers);
	}

	private void loadProviders() {
		new BaseTask<ArrayList<Provider>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				// Load the providers and the providers filter
				ArrayList<Provider> providers = loadProvidersList(ProvidersActivity.this);
				sortProviders(providers, Provider.ORDER_BY_NAME);

				publishProgress(providers);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Provider> providers) {
				// Check if the activity is still valid
				if (ProvidersActivity.this.isDestroyed())
					return;

				// Bind the providers
				m_providers = providers;

				// Initialize all providers states
				m_states = new boolean[providers.size()];
				int index = 0;
				for (Provider provider : providers) {
					// Default value
					boolean state = false;

					// A category row starts checked when at least one provider up to the next
					// category is not filtered. For [Cat, p1 filtered, p2 visible] the category
					// gets true; a category with no providers stays false.
					if (provider.isCategory()) {
						// Check if we have at least one visible provider in the category
						int count = providers.size();
						for (int i = index + 1; i < count; ++i) {
							provider = providers.get(i);
							// Stop at next category
							if (provider.isCategory())
								break;
							// Select the category if a provider is visible
							state |= !isFiltered(provider);
						}
					} else {
						// Select the provider if it is visible
						state = !isFiltered(provider);
					}
					m_states[index++] = state;
				}

				// Get the list view
				ListView list = (ListView) findViewById(R.id.providers);
				// Give it an adapter
				list.setAdapter(new ProvidersAdapter(ProvidersActivity.this, providers, m_states));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						// Reverse the checked state on click
						m_states[position] = !m_states[position];                    	

						ProvidersAdapter adapter = (ProvidersAdapter) parent.getAdapter();
						Provider provider = adapter.getItem(position);
						// Clicking a category copies its new state to every provider row up to the
						// next category, so the whole group is checked or unchecked.
						if (provider.isCategory()) {
							// Update state of underlying providers
							int count = adapter.getCount();
							for (int i = position + 1; i < count; ++i) {
								// Stop at next category
								provider = adapter.getItem(i);
								if (provider.isCategory()) 
									break;
								// Change underlying providers state
								m_states[i] = m_states[position];
							}
						}						

						// Update the list
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.execute();
	}

	/**
	 * Does nothing if the list never loaded. index also advances on category rows so m_states
	 * stays aligned, but category states are never saved. Only providers whose row differs from
	 * the current filter are selected or unselected and reported to Stats. The whole filter is
	 * then sent to the API.
	 */
	private void saveProviders() {
		if (m_providers != null) {
			// Update provider selection
			int index = 0;
			for (Provider provider : m_providers) {
				// Skip categories
				if (provider.isCategory()) {
					index++;
					continue;
				}
				// Check if the selection has changed
				if (m_states[index] != !isFiltered(provider)) {
					// Update the selection
					if (m_states[index])  {
						selectProvider(provider);
						Stats.onSelectProvider(provider);
					}
					else {
						unselectProvider(provider);
						Stats.onUnselectProvider(provider);
					}
				}
				index++;
			}

			API.updateFilter(this, getFilter());
		}
	}

	@Override
	public void finish() {
		// Selections are saved each time finish is called, before the activity closes.
		saveProviders();

		super.finish();
	}

	private static class ProvidersAdapter extends ArrayAdapter<Provider> {
		/**
		 * Same array instance as the activity's m_states, so clicks there change what populateView
		 * shows.
		 */
		private boolean[] m_states;

		public ProvidersAdapter(Context context, ArrayList<Provider> providers, boolean[] states) {
			// The layouts are listed in the order of view types 0 (category) and 1 (provider) from
			// getItemViewType.
			super(context, 
					new int[] { 
					R.layout.category_item,
					R.layout.provider_item
			}, 
			providers);

			m_states = states;
		}

		@Override
		public int getItemViewType (int position) {
			return (getItem(position).isCategory()) ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != 0); // Disable categories
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false; // Some of them are disabled
		}

		@Override
		public boolean isClickable(int position) {
			return true; // Override to return item clickable state
		}

		@Override
		protected void populateView(int type, View view, int position, Provider provider) {
			// Set icon
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			// Icon, new marker and description are skipped when the inflated layout lacks them;
			// name and check must exist.
			if (icon != null)
				ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), provider.id, 40));

			// Set name
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(provider.name);

			// Set new
			View newView = view.findViewById(R.id.new_);
			if (newView != null)
				newView.setVisibility(provider.new_ ? View.VISIBLE : View.GONE);

			// Set description
			TextView desc = (TextView) view.findViewById(R.id.desc);
			if (desc != null)
				desc.setText(provider.desc);

			// Sync the check box
			CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			check.setChecked(m_states[position]);
		}
	}
}
