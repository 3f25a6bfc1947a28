/*
 * Hosts a three-tab home screen. The middle tab (index 1) is this activity's own grid, fed by a
 * HomeTask. Tabs 0 and 2 each embed a FlowActivity inside a Fragment that is created only when the
 * slider reaches that tab. Lifecycle callbacks are forwarded to the current tab through the start,
 * pause, resume, stop and destroy helpers; for index 1 these only toggle Stats reporting, guarded
 * by m_paused. Tag changes arrive through the TagsObserver callbacks and either set the refresh
 * and reset flags or refresh the HomeTask, and the first update after each start may show one of a
 * chain of one-time prompts whose flags are kept in preferences.
 */
package com.solvarex.appygeekchina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Fragment;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.NetworkUtils;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.ext.widget.GridView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.Scrollable;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.offline.Offline;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.HomeTask;
import com.solvarex.appygeekchina.widget.RatingDialog;
import com.solvarex.appygeekchina.widget.ScrollHandler;

import java.util.ArrayList;
import java.util.Collections;

public class HomeActivity extends BaseActivity implements SliderTabStrip.OnTabChangeListener,
		ViewSlider.OnScrollChangedListener, ViewSlider.OnViewChangeListener, BaseActivity.TagsObserver {
	/**
	 * TAG_IDS and LAYOUT_IDS run parallel to the tabs: one feed, home, digest. The zero entries at
	 * index 1 are never read, because every helper handles index 1 separately and patchTabs
	 * listens only on tabs 0 and 2.
	 */
	private static final int[] TAG_IDS = { -1014, 0, -1015 };
	private static final int[] LAYOUT_IDS = { R.id.one_feed, 0, R.id.digest };
	/**
	 * One slot per tab. A slot stays null until its tab is first reached and returns to null after
	 * destroyActivity; slot 1 is never filled.
	 */
	private final Fragment[] m_fragments = new Fragment[TAG_IDS.length];
	/**
	 * Created lazily in setupScroll, and only when the device is not a tablet.
	 */
	private ScrollHandler SCROLL_HANDLER = null;
	private HomeTask m_home;
	/**
	 * Set when an added tag has no usable flow or when the data warning is accepted; consumed by
	 * the next onStart or onTagUpdated.
	 */
	private boolean m_refresh;
	private boolean m_warning;
	private boolean m_catalog;
	private boolean m_menu;
	/**
	 * Cleared in onStart so that onUpdate runs at most once per start, on the first tag update.
	 */
	private boolean m_updated;
	private boolean m_tutorial;
	/**
	 * Records a tags reset that arrived while the activity was not started, so onStart can apply
	 * it later.
	 */
	private boolean m_reset;
	/**
	 * Last featured tag id offered by addTag. It is persisted so the same tag is not offered again
	 * in later sessions.
	 */
	private int m_featured;
	/**
	 * Starts true so the first resumeActivity(1) reports to Stats; this keeps Stats pause and
	 * resume calls paired.
	 */
	private boolean m_paused = true;
	/**
	 * True from a startActivity(Intent) call until the next onPause; while it is true, onResume
	 * does not touch the HomeTask.
	 */
	private boolean m_starting = false;
	/**
	 * Index of the last settled slider view, used by onScrollChanged to pick the neighbour being
	 * dragged toward.
	 */
	private int m_index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		// Home (1) is the default tab, a "digest" first argument selects tab 2, and saved state
		// overrides both.
		int currentTab = 1;
		int currentPage = 0;
		ArrayList<Tag> instanceState = null;

		if (args.length > 0) {
			if (((String) args[0]).equals("digest")) currentTab = 2;
		}
		if (savedInstanceState != null) {
			// Items retained by onRetainInstanceState. The saved page index is only trusted when
			// these items survived; otherwise the grid starts again at page 0.
			instanceState = (ArrayList<Tag>) getRetainedInstanceState();
			currentTab = savedInstanceState.getInt("currentTab");
			currentPage = instanceState != null ? savedInstanceState.getInt("currentPage") : 0;
			restoreInstanceState(savedInstanceState.getBundle("state"));
		}

		// The one-time prompt flags must be loaded before onUpdate reads them; onSavePreferences
		// writes them back.
		SharedPreferences sp = getPreferences();
		m_catalog = sp.getBoolean("catalog", false);
		m_menu = sp.getBoolean("menu", false);
		m_tutorial = sp.getBoolean("tutorial", false);
		m_warning = sp.getBoolean("warning", false);
		m_featured = sp.getInt("featured", 0);

		// The theme has to be applied before setContentView for the night style to take effect.
		if (isNightMode()) setTheme(R.style.Theme_Black_Toolbar);

		setupNavigationDrawer(null);

		setContentView(R.layout.home);

		// move the "more" button from the layout to the content root
		View more = findViewById(R.id.more);
		((ViewGroup) more.getParent()).removeView(more);
		addContentView(more, more.getLayoutParams());

		setActionBarLogo(ResourcesUtils.getDrawable(this, R.attr.homeLogo));
		setActionBarButton(R.id.search, R.string.options_search, R.drawable.ic_btn_search);

		// The task is told 1 on tablets and 0 otherwise. It only fetches when nothing was
		// retained, because otherwise it already holds the restored items.
		m_home = new HomeTask(this, isTablet() ? 1 : 0, instanceState, currentPage);
		if (instanceState == null) m_home.execute();

		setupTabs(currentTab);
		setActionButton(R.id.more);
		// The "more" button belongs to the home tab only.
		setActionButtonVisibility(R.id.more, currentTab == 1);
		setupScroll();

		// Both the activity and its task observe tag changes; onDestroy unregisters both.
		registerTagsObserver(this);
		registerTagsObserver(m_home);

		checkProviders();
	}

	@Override
	protected void onRestart(Object[] args) {}

	@Override
	protected void onStart() {
		super.onStart();

		if (m_home != null) {
			// A pending reset is applied before touch and refresh so the refresh works on reset
			// data. Clearing m_updated re-arms onUpdate for this start.
			if (m_reset) {
				m_home.reset();
				m_reset = false;
			}
			m_home.touch();
			m_updated = false;
			m_home.refresh(m_refresh);
			m_refresh = false;
		}
		// For tabs 0 and 2 this only restarts an existing fragment. The home tab gets its Stats
		// resume from onResume instead.
		startActivity(getCurrentTab());
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseActivity(getCurrentTab());
		m_starting = false;
	}

	@Override
	protected void onResume(boolean paused) {
		super.onResume(paused);

		if (m_home != null && !paused && !m_starting) m_home.touch();
		resumeActivity(getCurrentTab());
	}

	@Override
	protected void onStop() {
		// The HomeTask is recycled before the framework stop runs.
		if (m_home != null) m_home.recycle();

		super.onStop();

		stopActivity(getCurrentTab());

		// Embedded activities of tabs not on screen are destroyed when stopping, so only the
		// visible tab stays alive; the others are rebuilt when scrolled to again.
		for (int i = 0; i < m_fragments.length; i++)
			if (i != getCurrentTab()) destroyActivity(i);
	}

	@Override
	protected void onDestroy() {
		unregisterTagsObserver(this);
		unregisterTagsObserver(m_home);

		if (m_home != null) {
			m_home.destroy();
			m_home = null;
		}
		// For index 1 destroyActivity falls through to the Stats pause path, so session reporting
		// is closed too.
		for (int i = 0; i < m_fragments.length; i++)
			destroyActivity(i);

		super.onDestroy();
	}

	/**
	 * On the first visit to a side tab it builds a FlowActivity intent carrying that tab's tag and
	 * this caller's component, then starts it in a fragment keyed "tab"+i inside LAYOUT_IDS[i].
	 * Later visits just resume it. For the home tab it only resumes Stats.
	 */
	private void startActivity(int i, int flags) {
		if (i == 1) resumeActivity(i); // don't start home activity
		else if (m_fragments[i] == null) {
			Intent intent = new Intent(this, FlowActivity.class);
			intent.putExtra("arg0", Tag.makeTag(this, TAG_IDS[i], null, 0, null));
			intent.putExtra("caller", getComponentName());

			m_fragments[i] = new Fragment(this);
			m_fragments[i].start("tab" + i, intent, LAYOUT_IDS[i]);
		} else m_fragments[i].resume();
	}

	/**
	 * Does nothing for the home tab or for a side tab that has no fragment yet.
	 */
	private void startActivity(int i) {
		if (i != 1 && m_fragments[i] != null) m_fragments[i].start();
	}

	private void pauseActivity(int i) {
		// m_paused makes Stats.onPauseActivity fire at most once per resume, even though every
		// scroll pauses all non-target tabs.
		if (i == 1) {
			if (!m_paused) {
				Stats.onPauseActivity(this);
				m_paused = true;
			}
		} else if (m_fragments[i] != null) m_fragments[i].pause();
	}

	private void resumeActivity(int i) {
		// Each transition from paused to resumed counts as one home opening in Stats.
		if (i == 1) {
			if (m_paused) {
				Stats.onResumeActivity(this);
				Stats.onOpenHome();
				m_paused = false;
			}
		} else if (m_fragments[i] != null) m_fragments[i].resume();
	}

	private void stopActivity(int i) {
		// Stopping the home tab is the same as pausing it.
		if (i == 1) pauseActivity(i);
		else if (m_fragments[i] != null) m_fragments[i].stop();
	}

	private void destroyActivity(int i) {
		// For side tabs the slot is cleared after destroy so the next visit creates a new
		// fragment.
		if (i == 1) stopActivity(i);
		else if (m_fragments[i] != null) {
			m_fragments[i].destroy();
			m_fragments[i] = null;
		}
	}

	private Bundle saveInstanceState() {
		// Every live fragment writes into one shared Bundle, which onCreate hands back to
		// Fragment.restoreInstanceState.
		Bundle state = new Bundle();
		for (int i = 0; i < m_fragments.length; i++)
			if (m_fragments[i] != null) m_fragments[i].saveInstanceState(state);
		return state;
	}

	private void restoreInstanceState(Bundle state) {
		Fragment.restoreInstanceState(state);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every launch through this overload marks m_starting, so the resume that follows it does
		// not touch the HomeTask.
		m_starting = true;
	}

	private void setupTabs(int currentTab) {
		View layout = findViewById(R.id.slider);
		fitsActionBarOverlay(layout, getTabsBarHeight());

		getRefreshLayout().setProgressViewOffset(getTabsBarHeight(), getActionBarHeight());

		SliderTabStrip tabs = getTabsBar();
		tabs.addTextTab(getString(R.string.tab_one_feed));
		tabs.addTextTab(getString(R.string.tab_home));
		tabs.addTextTab(getString(R.string.tab_digest));

		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setOnViewChangeListener(this);
		slider.setOnScrollChangedListener(this);
		slider.setTabs(tabs);
		slider.setCurrentView(currentTab);

		// On API level 15 and below, patchTabs turns off sliding, and the side tabs open a
		// separate FlowActivity instead of an embedded one.
		if (Config.API_LEVEL <= 15) patchTabs(tabs, slider);
		tabs.setVisibility(View.VISIBLE);

		tabs.setOnTabChangeListener(this);
	}

	private void patchTabs(SliderTabStrip tabs, ViewSlider slider) {
		// Child 0 of the strip holds the tab views, so a clicked tab's position indexes TAG_IDS
		// directly.
		final ViewGroup layout = (ViewGroup) tabs.getChildAt(0);
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = layout.indexOfChild(v);
				startActivity(FlowActivity.class, Tag.makeTag(HomeActivity.this, TAG_IDS[index], null, 0, null));
			}
		};

		layout.getChildAt(0).setOnClickListener(listener);
		layout.getChildAt(2).setOnClickListener(listener);

		slider.setEnabled(false);
	}

	private int getCurrentTab() {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		// Returns -1 when no slider is found; the menu and click handlers bail out on -1.
		return slider != null ? slider.getCurrentViewIndex() : -1;
	}

	@Override
	public void onTabChanged(int index) {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setCurrentView(index, true);
	}

	private void setupScroll() {
		// Scrolling the grid shows or hides "more" through ScrollHandler only while the home tab
		// is current, and the visibility callback also requires tab 1, so the button stays hidden
		// on the side tabs.
		if (!isTablet()) {
			if (SCROLL_HANDLER == null) SCROLL_HANDLER = new ScrollHandler(this) {
				@Override
				protected void onActionButtonVisibilityChanged(Scrollable scroller, boolean visible) {
					HomeActivity.this.setActionButtonVisibility(R.id.more, HomeActivity.this.getCurrentTab() == 1 && visible);
				}
			};
			GridView grid = (GridView) findViewById(R.id.grid_);
			grid.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
				@Override
				public void onScrollChanged(Scrollable source, int dy) {
					if (getCurrentTab() == 1) SCROLL_HANDLER.onScrollChanged(source, dy, null, null);
				}
			});
		}
	}

	@Override
	public void onScrollChanged(int x, float offset) {
		// While the slider is being dragged, x is replaced by the neighbour of m_index in the drag
		// direction. For example, with m_index 1 and x=1, offset 0.3 gives 1.3>1, so the target is
		// 2; x=0, offset 0.7 gives 0.7, so the target is 0. A target off either end, such as -1
		// when dragging past tab 0, is ignored.
		if (offset != 0) {
			if (x + offset > m_index) x = m_index + 1;
			else x = m_index - 1;
		}
		if (x < 0 || x >= TAG_IDS.length) return;

		// pause all activities except scrolling activity
		for (int i = 0; i < TAG_IDS.length; i++)
			if (i != x) pauseActivity(i);
		// start activity on-demand
		startActivity(x, 0);
		// stop all activities except scrolling activity
		if (offset == 0) for (int i = 0; i < TAG_IDS.length; i++)
			if (i != x) stopActivity(i);
	}

	@Override
	public void onViewChanged(int x) {
		// m_index must be updated before the settled call below. That call uses offset 0, so it
		// also stops every other tab.
		m_index = x;
		onScrollChanged(x, 0);
		SliderTabStrip tabs = getTabsBar();
		tabs.setCurrentTab(x);

		setActionBarVisibility(true);
		setActionButtonVisibility(R.id.more, x == 1);
	}

	// ------------------------------------------------------------------------
	// Providers
	// ------------------------------------------------------------------------

	private void checkProviders() {
		// Providers are fetched off the main thread and sorted by name. A failure is only logged,
		// so nothing is published and no dialog appears.
		new AsyncTask<ArrayList<Provider>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				try {
					ArrayList<Provider> providers = API.getProviders(HomeActivity.this, false);
					Collections.sort(providers, Provider.ORDER_BY_NAME);
					publishProgress(providers);
				} catch (Exception e) {
					Log.e(e);
				}
			}

			@Override
			protected void onProgressUpdate(final ArrayList<Provider> loaded) {
				if (HomeActivity.this.isDestroyed()) return;

				ArrayList<Provider> providers = new ArrayList<Provider>();

				// Only providers absent from the current filter are considered. On a first run
				// with an empty filter all of them are saved without asking; otherwise the user is
				// asked about the new ones.
				for (Provider provider : loaded)
					if (!getFilter().contains(provider)) providers.add(provider);

				if (providers.size() > 0) {
					if (getFilter().size() == 0) saveFilter(providers);
					else updateFilter(providers);
				}
			}
		}.execute();
	}

	private void updateFilter(final ArrayList<Provider> providers) {
		// Each tap toggles the tapped provider's filter flag in place; the dialog's checked
		// position starts at -1 and only serves as a click source. Any dismissal, including
		// Continue, saves the list, so the providers are always stored.
		final ProvidersAdapter adapter = new ProvidersAdapter(this, providers);
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_providers_title))
				.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Provider provider = adapter.getItem(which);
						provider.filter = !provider.filter;
						adapter.notifyDataSetChanged();
					}
				})
				.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				saveFilter(providers);
			}
		});
		showDialog(dlg, "new providers");
	}

	private void saveFilter(ArrayList<Provider> providers) {
		// A provider with filter false is selected and one with filter true is unselected;
		// afterwards the whole filter is sent to the API.
		for (Provider provider : providers)
			if (!provider.filter) {
				selectProvider(provider);
				Stats.onSelectProvider(provider);
			} else {
				unselectProvider(provider);
				Stats.onUnselectProvider(provider);
			}
		API.updateFilter(this, getFilter());
	}

	private void resetFavorites() {
		showConfirmationMessage(getString(R.string.reset_favorites), new Runnable() {
			@Override
			public void run() {
				resetFavorites(true);
			}
		});
	}

	// ------------------------------------------------------------------------
	// Options menu
	// ------------------------------------------------------------------------

	@Override
	public boolean onNavigateUp() {
		navigateUp(false);
		return true;
	}

	private void navigateUp(boolean backPressed) {
		// Navigation is ignored while the HomeTask animates. Up opens the drawer, while Back ends
		// the Stats session and finishes once the drawer is closed.
		if (m_home.isAnimating()) return;

		if (isNavigationDrawerOpened()) closeNavigationDrawer();
		else {
			if (!backPressed) openNavigationDrawer();
			else {
				Stats.onCloseSession();
				finish();
			}
		}
	}

	@Override
	protected void onCreateMenuItems(Menu menu) {
		int index = getCurrentTab();
		if (index == -1) return;

		// On a side tab the menu comes from the embedded activity, if that activity has been
		// created.
		if (index != 1) {
			if (m_fragments[index] != null) {
				BaseActivity activity = (BaseActivity) m_fragments[index].getActivity();

				if (API_LEVEL >= 14) {
					// clear the padding of the embedded activity's content view
					ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
					decor.getChildAt(0).setPadding(0, 0, 0, 0);
				}

				activity.onCreateMenuItems(menu);
			}
		} else {
			addMenuItem(menu, R.id.edit, R.string.options_edit);
			addMenuItem(menu, R.id.reset, R.string.options_reset);
			// The offline item is enabled only if the network is connected when the menu is built.
			addMenuItem(menu, R.id.offline, R.string.options_offline).setEnabled(NetworkUtils.isConnected());
			if (!isBlackByDefault()) addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
		}
	}

	@Override
	protected boolean onClick(int id) {
		int index = getCurrentTab();
		if (index == -1) return false;

		// Clicks on a side tab go to the embedded activity first. Ids it leaves unhandled, like
		// unhandled home ids, fall through to the shared search handling below.
		if (index != 1) {
			if (m_fragments[index] != null) {
				BaseActivity activity = (BaseActivity) m_fragments[index].getActivity();
				if (activity.onClick(id)) return true;
			}
		} else {
			boolean handled = true;
			switch (id) {
			case R.id.edit:
				startActivity(TutorialActivity.class, 1);
				break;
			case R.id.night:
				setNightMode(!isNightMode());
				break;
			case R.id.offline:
				Offline.showTagsChooser(this);
				break;
			case R.id.reset:
				resetFavorites();
				break;
			case R.id.more:
				startActivity(CatalogActivity.class);
				break;
			default:
				handled = false;
			}
			if (handled) return true;
		}
		switch (id) {
		case R.id.search:
			startActivity(SearchActivity.class);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		navigateUp(true);
	}

	@Override
	public void onSearchPressed() {
		startActivity(SearchActivity.class);
	}

	// ------------------------------------------------------------------------
	// TagsObserver
	// ------------------------------------------------------------------------

	@Override
	public void onTagAdded(Tag tag) {
		// A tag added with an empty flow, or whose first item has an empty title, needs a home
		// refresh once an update arrives.
		if (tag.flow.size() == 0 || tag.flow.get(0).title.equals("")) m_refresh = true;
	}

	@Override
	public void onTagUpdated(Tag tag) {
		if (!isStarted()) return;

		if (m_refresh) {
			// The refresh is posted rather than run inline, and m_home_refresh drops any pending
			// post first, so a burst of updates before the main thread runs gives one refresh.
			m_home_refresh(true);
			m_refresh = false;
		}
		if (!m_updated) {
			onUpdate();
			m_updated = true;
		}
	}

	@Override
	public void onTagRemoved(Tag tag) {}

	@Override
	public void onTagsReset() {
		// Outside a started state the reset is deferred to onStart, and a pending refresh is
		// dropped because the reset replaces it.
		if (!isStarted()) {
			m_refresh = false;
			m_reset = true;
		} else m_home.reset();
	}

	private final Runnable HOME_REFRESH = new Runnable() {
		@Override
		public void run() {
			if (m_home != null) m_home.refresh(true);
		}
	};

	private void m_home_refresh(boolean force) {
		removeCallbacks(HOME_REFRESH);
		post(HOME_REFRESH);
	}

	private void onUpdate() {
		// Shows at most one prompt per call, taking the first that matches: terms validation, then
		// tutorial screens at session counts 3, 4 and 5 on the home tab, then rating, then the
		// mobile-data warning for some regions, then the featured tag offer. For example, at
		// session 4 with m_catalog still false, the catalog tutorial (2) wins over the menu
		// tutorial.
		if (!AccountManager.isCguValidated(this) && (AccountManager.isConnected(this) || isUpdateSession())) AccountManager
				.showValidateCgu(this);
		else if (!m_catalog && getSessionCount() >= 3 && getCurrentTab() == 1) {
			startActivity(TutorialActivity.class, 2);
			m_catalog = true;
		} else if (!m_menu && getSessionCount() >= 4 && getCurrentTab() == 1) {
			startActivity(TutorialActivity.class, 0);
			m_menu = true;
		} else if (!m_tutorial && getSessionCount() >= 5 && getCurrentTab() == 1) {
			startActivity(TutorialActivity.class, 1);
			m_tutorial = true;
		} else if (RatingDialog.shouldShow(this)) RatingDialog.show(this);
		else if (!m_warning && (isChina() || isIndia()) && NetworkUtils.isData()) {
			showWarningMessage();
			m_warning = true;
		} else if (API.getTagId(-1010) != 0 && getCurrentTab() == 1) addTag(API.getTagId(-1010));
	}

	private void showWarningMessage() {
		showConfirmationMessage(getString(R.string.dialog_data_control_title),
				getString(R.string.data_control_message), new Runnable() {
					@Override
					public void run() {
						// Accepting marks a refresh, so the home list reloads after the network
						// settings screen returns.
						m_refresh = true;
						startActivity(NetworkActivity.class);
					}
				});
	}

	private boolean addTag(final int tag_id) {
		boolean added = false;
		// The id is remembered even when the tag is already a favorite or the offer is declined,
		// so each featured id is offered once. Returns true only when the confirmation was shown.
		if (m_featured != tag_id) {
			m_featured = tag_id;
			final Tag tag = Tag.makeTag(this, tag_id, "", 0, null);
			if (!isFavorite(tag)) {
				showConfirmationMessage(API.getString("featured"), new Runnable() {
					@Override
					public void run() {
						addFavorite(tag);
						Stats.onAddFavorite(tag);
						m_home.refresh(true);
					}
				});
				added = true;
			}
		}
		return added;
	}

	// ------------------------------------------------------------------------
	// UI state
	// ------------------------------------------------------------------------

	@Override
	protected Object onRetainInstanceState() {
		// Returns null when the task holds no items, so the next onCreate runs a fresh fetch.
		return m_home != null && m_home.getCount() > 0 ? m_home.getItems() : null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentTab", getCurrentTab());
		// The home pager's page is saved so it can be restored together with the retained items.
		outState.putInt("currentPage", ((Workspace) findViewById(R.id.workspace_)).getCurrentPageIndex());
		outState.putBundle("state", saveInstanceState());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		editor.putBoolean("catalog", m_catalog);
		editor.putBoolean("menu", m_menu);
		editor.putBoolean("tutorial", m_tutorial);
		editor.putBoolean("warning", m_warning);
		editor.putInt("featured", m_featured);
		super.onSavePreferences(editor);
	}

	// ------------------------------------------------------------------------
	// Providers adapter
	// ------------------------------------------------------------------------

	private static class ProvidersAdapter extends DialogAdapter<Provider> {
		public ProvidersAdapter(Context context, ArrayList<Provider> providers) {
			super(context, R.layout.provider_item, providers);
		}

		@Override
		protected void populateView(int pos, View view, Provider provider) {
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), provider.id, 40));

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(provider.name);

			View new_ = view.findViewById(R.id.new_);
			new_.setVisibility(provider.new_ ? View.VISIBLE : View.GONE);

			TextView desc = (TextView) view.findViewById(R.id.desc);
			desc.setText(provider.desc);

			CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			// The check shows !filter, matching saveFilter, where unfiltered providers are the
			// ones selected.
			check.setChecked(!provider.filter);
		}
	}
}
