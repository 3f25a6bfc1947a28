/*
 * Shows the news items of one tag as swipeable pages in a ViewSlider, backed by a NewsAdapter that
 * a FlowTask fills and refreshes. onCreate unpacks the launch arguments, restores any retained
 * item list, wires the slider to the adapter, and picks at most one onboarding prompt. Each page
 * change goes through onViewChanged, which sets m_news and updates the action bar, stats, adverts
 * and swipe buttons; menu and button actions in onClick act on that m_news. The prompt and swipe
 * state (m_later, m_tutorial, m_account, m_swipes) is read from preferences in onCreate and
 * onResume and written back in onSavePreferences.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.ext.text.Html;
import android.ext.widget.AlertUtils;
import android.ext.widget.Scrollable;
import android.ext.widget.ViewSlider;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.adapters.NewsAdapter;
import com.solvarex.appygeekchina.advert.NativeAds;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Event;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.FlowTask;
import com.solvarex.appygeekchina.widget.RatingDialog;
import com.solvarex.appygeekchina.widget.ScrollHandler;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity implements ViewSlider.OnScrollChangedListener, ViewSlider.OnViewChangeListener, BaseActivity.NewsObserver {

	/**
	 * View ids handed to the ScrollHandler on every scroll event, alongside the current and next
	 * page's scroller and image.
	 */
	private static final int[] VIEW_IDS = new int[] { R.id.img, R.id.play, R.id.img_progress, R.id.download, R.id.player, R.id.media_view };

	private NewsAdapter m_adapter;
	private FlowTask m_flow;
	private Tag m_tag;
	private boolean m_refresh;
	/**
	 * Passed unchanged to the adapter and FlowTask, and negated when building the action bar
	 * subtitle.
	 */
	private int m_index;
	private News m_news;

	/**
	 * Time in milliseconds before which the notifications prompt stays hidden; 0 means it may show
	 * at once, Long.MAX_VALUE means never.
	 */
	private long m_later;
	private boolean m_tutorial;
	private boolean m_account;

	/**
	 * -1 means not yet loaded; shouldShowSwipeButtons reads it lazily because onCreate calls that
	 * method before preferences are read.
	 */
	private int m_swipes = -1;
	/**
	 * Static, so it survives across instances: it holds the session count in which the bounce last
	 * happened, allowing one bounce per session.
	 */
	private static int m_bounce = -1;

	/**
	 * Id of the last news reported to Stats; -1 means none, so the next open is always reported.
	 */
	private int m_newsId = -1;

	@Override
	protected void onCreate(Bundle state, Object[] args) {
		// Arguments are ordered as tag, index, item list (may be null) and an optional current
		// news id.
		m_tag = (Tag) args[0];
		m_index = (Integer) args[1];

		int currentId = 0;
		@SuppressWarnings("unchecked")
		ArrayList<Item> items = (ArrayList<Item>) args[2];
		if (args.length > 3) currentId = (Integer) args[3];

		// On recreation the item list comes from onRetainInstanceState and may be null, in which
		// case the FlowTask reloads it below.
		if (state != null) {
			items = (ArrayList<Item>) getRetainedInstanceState();
			m_tag.count = state.getInt("count");
			currentId = state.getInt("currentId");
		} else if (m_tag.count == -1 && items != null) {
			if (!items.contains(null)) items.add(null);
			m_tag.count = items.size() - 1;
		}

		if (isNightMode()) setTheme(R.style.Theme_Black_Toolbar);

		setupNavigationDrawer(m_tag);
		setContentView(R.layout.news);

		setActionBarCounterVisibility(isTablet());
		setActionBarButton(R.id.tags, R.string.options_tags, R.drawable.ic_btn_tags);
		Event event = API.getEvent(m_tag);
		if (event != null && event.headerUrl != null) setActionBarHeader(event.headerUrl, event.headerInverseUrl);
		else setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, -m_index));
		setActionButton(R.id.share);
		setActionButtonVisibility(R.id.share, true);

		// The items are moved into _items for the FlowTask, and the adapter starts with the
		// now-empty list; when items is null, the adapter gets null and execute() loads from
		// scratch.
		ArrayList<Item> _items = null;
		if (items != null) {
			_items = new ArrayList<Item>();
			_items.addAll(items);
			items.clear();
		}
		m_adapter = new NewsAdapter(this, m_tag, m_index, items);

		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setAdapter(m_adapter, 0);
		slider.setOnViewChangeListener(this);
		slider.setOnVisibilityChangeListener(m_adapter);
		slider.setOnScrollChangedListener(this);

		setupSwipeBack();

		if (shouldShowSwipeButtons()) {
			setActionButton(R.id.left);
			setActionButtonVisibility(R.id.left, false);

			setActionButton(R.id.right);
			setActionButtonVisibility(R.id.right, false);
		}

		m_flow = new FlowTask(this, m_tag, m_index, m_adapter, _items, currentId);
		if (items == null) m_flow.execute();

		// Only a fresh start that was not launched for a result and already had items asks for a
		// refresh; onStart performs it once and clears the flag.
		if (state == null && getCallingActivity() == null && items != null) m_refresh = true;

		SharedPreferences prefs = getPreferences();
		m_later = prefs.getLong("later", 0);
		m_tutorial = prefs.getBoolean("tutorial", false);
		m_account = prefs.getBoolean("account", false);
		m_swipes = prefs.getInt("swipes", 0);

		// The tutorial flag allows at most one prompt per creation, tried in order: terms
		// validation, notifications (2+ sessions), tutorial screen (3+), account (10+), then
		// rating.
		boolean tutorial = false;
		if (!AccountManager.isCguValidated(this) && (AccountManager.isConnected(this) || isUpdateSession())) {
			AccountManager.showValidateCgu(this);
			tutorial = true;
		}
		if (!tutorial && getSessionCount() >= 2 && shouldShowNotificationsTutorial()) {
			showNotificationsTutorial();
			tutorial = true;
		}
		if (!tutorial && !m_tutorial && getSessionCount() >= 3) {
			this.<Integer> startActivity(TutorialActivity.class, 6);
			m_tutorial = true;
			tutorial = true;
		}
		if (!tutorial && getSessionCount() >= 10 && shouldShowAccountTutorial()) {
			showAccountTutorial();
			tutorial = true;
		}
		if (!tutorial && RatingDialog.shouldShow(this)) RatingDialog.show(this);

		registerNewsObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// m_refresh is cleared after the first update, so later restarts do not refresh again.
		if (m_flow != null && m_refresh) {
			m_flow.update(false);
			m_refresh = false;
		}
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		if (m_flow != null) {
			m_flow.touch(true);
		}
		// Stats_onOpenNews skips repeats by id; onPause resets that id, so each resume reports the
		// shown news again.
		if (m_news != null) Stats_onOpenNews(m_news, m_tag);

		SharedPreferences prefs = getPreferences();
		// Merging with max and OR keeps values this instance has already raised but not yet saved;
		// m_swipes can be copied directly because notifySwipe writes it straight to preferences.
		m_later = Math.max(prefs.getLong("later", 0), m_later);
		m_tutorial |= prefs.getBoolean("tutorial", false);
		m_account |= prefs.getBoolean("account", false);
		m_swipes = prefs.getInt("swipes", 0);
	}

	@Override
	protected void onStop() {
		if (m_flow != null) m_flow.recycle();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterNewsObserver(this);
		setNdefPushMessage(null);
		if (m_flow != null) {
			m_flow.destroy();
			m_flow = null;
		}
		super.onDestroy();
	}

	// Tutorial --------------------------------------------------------------

	private boolean shouldShowNotificationsTutorial() {
		// When notifications are already on, m_later becomes Long.MAX_VALUE, so the prompt never
		// appears, now or later.
		Tag tag = getFakeFavorite(-1003);
		boolean notifs = hasNotifications(tag);
		if (notifs) m_later = Long.MAX_VALUE;
		return m_later < System.currentTimeMillis();
	}

	private void showNotificationsTutorial() {
		showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_notifs, getAppName()).replace("@s", getString(android.R.string.ok)), getString(android.R.string.ok), getString(android.R.string.cancel), getString(R.string.never_again), false,
				new AlertUtils.AlertListener() {

					@Override
					public void onOk() {
						Tag tag = getFakeFavorite(-1003);
						setNotifications(tag, true);
						Stats.onActivateNotification(tag);
						Stats.onOpenDialog("notifications", "OK");
						m_later = Long.MAX_VALUE;
					}

					@Override
					public void onCancel() {
						Stats.onOpenDialog("notifications", isChecked() ? "Never again" : "Cancel");
						// A ticked checkbox disables the prompt for good; otherwise it is
						// postponed by 2,592,000,000 ms, which is 30 days.
						m_later = (isChecked() ? Long.MAX_VALUE : System.currentTimeMillis() + 2592000000L);
					}
				}), "notifications");
	}

	private boolean shouldShowAccountTutorial() {
		// m_account is set by either dialog answer, so the account prompt appears at most once
		// until preferences are cleared.
		return !m_account && !AccountManager.isConnected(this);
	}

	private void showAccountTutorial() {
		showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_account), getString(android.R.string.ok), getString(android.R.string.cancel), new AlertUtils.AlertListener() {

			@Override
			public void onOk() {
				startActivity(AccountActivity.class);
				Stats.onOpenDialog("registration", "OK");
				m_account = true;
			}

			@Override
			public void onCancel() {
				Stats.onOpenDialog("registration", "Cancel");
				m_account = true;
			}
		}), "registration");
	}

	// Swipe Buttons ---------------------------------------------------------

	public boolean shouldShowSwipeButtons() {
		boolean show = false;

		// Swipe buttons apply only in those two modes, and only until the user has swiped 10
		// times.
		if (isBlinkfeed() || isMinus1()) {
			if (m_swipes == -1) m_swipes = getPreferences().getInt("swipes", 0);
			if (m_swipes < 10) show = true;
		}

		return show;
	}

	public void notifySwipe() {
		// Written straight to preferences, so the count survives even if onSavePreferences never
		// runs.
		m_swipes++;
		getPreferences().edit().putInt("swipes", m_swipes).apply();
	}

	public boolean shouldBounce() {
		return shouldShowSwipeButtons() && m_bounce != getSessionCount();
	}

	public void notifyBounce() {
		m_bounce = getSessionCount();
	}

	// News ------------------------------------------------------------------

	@Override
	public void onViewChanged(int index) {
		// Index -1 means no current page; getItem may also return null for a position that holds
		// no News.
		if (index != -1) m_news = (News) m_adapter.getItem(index);
		else m_news = null;

		setActionBarVisibility(true);

		if (m_news != null) {
			if (m_news.section != null) setActionBarTitle(m_tag.name, m_news.section.name); // Section
			// Counter is 1-based: index 0 shows "1" of m_tag.count.
			setActionBarCounter(index + 1, m_tag.count); // Count
			setActionBarButtonVisibility(R.id.tags, m_news.isTaggable(m_tag)); // Tags
			setActionButtonVisibility(R.id.share, m_news.isShareable(m_tag)); // Share
			readNews(m_news, m_tag); // Mark As Read
			if (!isPaused()) Stats_onOpenNews(m_news, m_tag); // Stats
			setNdefPushMessage(getUri(m_tag, m_news)); // NFC

			// A copy, so the current tag can be put first for advert targeting without changing
			// m_news.tags.
			ArrayList<Tag> tags = new ArrayList<Tag>(m_news.tags);
			tags.add(0, m_tag);
			setupAdvert(R.id.banner, API.filterAdverts(this, m_news.adverts, "Bottom"), tags, false); // Banner Advert

			ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
			ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "HTMLInjection");
			setupAffiliation(slider.getCurrentView(), R.id.affiliation, adverts, m_news);

			// Checked again after notifySwipe because the swipe may reach the limit: with m_swipes
			// at 9, a user drag makes it 10 and both buttons hide. Left shows only when a page
			// exists before this one, right only when one exists after it.
			if (shouldShowSwipeButtons()) {
				if (slider.isUserDrag()) notifySwipe();
				boolean visible = shouldShowSwipeButtons();
				setActionButtonVisibility(R.id.left, index > 0 && visible);
				setActionButtonVisibility(R.id.right, index < slider.getViewCount() - 1 && visible);
			}
		} else {
			setActionBarCounter(0, 0);
			// A position without News asks the FlowTask for more items.
			if (m_flow != null && index != -1) m_flow.update(true);
			setNdefPushMessage(null);
			setupAdvert(R.id.banner, null, null, false);
		}
		if (m_tag.id != -1002) m_adapter.updateComments(); // Update comments

		// Re-running the speak action reads the newly shown news aloud in place of the previous
		// one.
		if (isSpeaking()) onClick(R.id.speak); // Speak the newly shown news
	}

	private void Stats_onOpenNews(News news, Tag tag) {
		if (news.id != m_newsId) {
			Stats.onOpenNews(news, tag);
			m_newsId = news.id;
		}
	}

	@Override
	protected void onPause() {
		// Clearing the last reported id makes onResume count the current news as opened again.
		m_newsId = -1;
		super.onPause();
	}

	@Override
	public void onScrollChanged(int index, float offset) {
		// A negative offset is rewritten as the previous page with a positive offset, so index 3
		// at -0.25 becomes index 2 at 0.75.
		if (index > 0 && offset < 0) {
			index--;
			offset = 1 - (-offset);
		}
		if (SCROLL_HANDLER == null) SCROLL_HANDLER = new ScrollHandler(this);
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		if (index >= 0 && index < slider.getViewCount()) {
			View view = slider.getViewAt(index);
			if (view != null) {
				Scrollable scroller = (Scrollable) view.findViewById(R.id.scroller);
				int scrollY = scroller != null ? scroller.getScrollOffset() : 0;
				View image = view.findViewById(R.id.image);
				// The image is passed for parallax only when it is visible; otherwise null is
				// passed.
				boolean parallax = image != null && image.getVisibility() == View.VISIBLE;

				// With no forward offset, or on the last page, only the current page is passed to
				// the handler; otherwise the next page is passed too, for blending.
				if (offset <= 0 || index + 1 >= slider.getViewCount()) {
					SCROLL_HANDLER.onScrollChanged(scroller, scrollY, parallax ? image : null, null, 0, null, VIEW_IDS, 0);
				} else {
					View nextView = slider.getViewAt(index + 1);
					if (nextView != null) {
						Scrollable nextScroller = (Scrollable) nextView.findViewById(R.id.scroller);
						int nextScrollY = nextScroller != null ? nextScroller.getScrollOffset() : 0;
						View nextImage = nextView.findViewById(R.id.image);
						boolean nextParallax = nextImage != null && nextImage.getVisibility() == View.VISIBLE;
						SCROLL_HANDLER.onScrollChanged(scroller, scrollY, parallax ? image : null, nextScroller, nextScrollY, nextParallax ? nextImage : null, VIEW_IDS, offset);
					}
				}
			}
		}
	}

	/**
	 * Created lazily on the first scroll event.
	 */
	private ScrollHandler SCROLL_HANDLER = null;

	@Override
	protected void onFontSizeChanged() {
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		m_adapter.notifyDataSetChanged();
	}

	// Actions ---------------------------------------------------------------

	@Override
	public boolean onNavigateUp() {
		navigateUp(false);
		return true;
	}

	private void navigateUp(boolean back) {
		// Back closes an open drawer first. It finishes when pressed normally, unless the launch
		// source forces navigate-up. Minus1 mode or tag -1025 always finishes, and every other
		// case navigates up to FlowActivity for this tag.
		if (back && isNavigationDrawerOpened()) closeNavigationDrawer();
		else if (back && !shouldForceNavigateUp() || shouldForceBack()) finish();
		else navigateUpTo(FlowActivity.class, m_tag);
	}

	private boolean shouldForceBack() {
		return isMinus1() || m_tag.id == -1025;
	}

	private boolean shouldForceNavigateUp() {
		// Sources ending in "notification" or equal to "widget" go up to the flow instead of just
		// finishing on back.
		return getSource() != null && getSource().endsWith("notification") || "widget".equals(getSource());
	}

	@Override
	protected void onCreateMenuItems(Menu menu) {
		if (m_news != null) {
			if (m_news.isSaveable(m_tag)) {
				this.addCheckableMenuItem(menu, R.id.save, R.string.options_save, isSavedNews(m_news));
			}
			// Tag -1002 reuses the save id under a delete label, so the same toggle in onClick
			// removes the news.
			if (m_tag.id == -1002) {
				this.addMenuItem(menu, R.id.save, R.string.options_delete);
			}
			if (!isSpeaking()) {
				this.addMenuItem(menu, R.id.speak, R.string.options_speak);
			} else {
				this.addMenuItem(menu, R.id.stop, R.string.options_stop);
			}
			if (m_news.isLinkifiable(m_tag)) {
				this.addCheckableMenuItem(menu, R.id.links, R.string.options_links, hasLinks());
			}
		}
		this.addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
		this.addMenuItem(menu, R.id.fonts, R.string.options_fonts);
		if (m_news != null) {
			Provider provider = getProvider(m_news.provId, m_news.provName);
			if (provider.isFilterable() && m_tag.id != -1002) {
				MenuItem item = this.addCheckableMenuItem(menu, R.id.filter, R.string.options_filter, isFiltered(provider));
				// The menu title is a format string that receives the provider name.
				item.setTitle(String.format(item.getTitle().toString(), m_news.provName));
			}
			if (isDebug() && m_news.isPushable(m_tag)) {
				this.addMenuItem(menu, R.id.push, R.string.tag_breaking_news);
			}
		}
		if (!isPremium() && m_tag.isAdvertisable()) this.addMenuItem(menu, R.id.report, R.string.options_report_ad);
	}

	@Override
	protected boolean onClick(int id) {
		switch (id) {
			case R.id.filter:
				if (m_news != null) {
					Provider provider = getProvider(m_news.provId, m_news.provName);
					// A provider that is currently filtered out is selected again, and vice versa;
					// the resulting filter is then sent to the API.
					if (isFiltered(provider)) {
						selectProvider(provider);
						Stats.onSelectProvider(provider);
						makeToast(getString(R.string.provider_selected, m_news.provName));
					} else {
						unselectProvider(provider);
						Stats.onUnselectProvider(provider);
						makeToast(getString(R.string.provider_unselected, m_news.provName));
					}
					API.updateFilter(this, getFilter());
				}
				break;
			case R.id.fonts:
				showFontChooser();
				break;
			case R.id.links:
				setLinks(!hasLinks());
				break;
			case R.id.night:
				boolean nightMode = !isNightMode();
				setNightMode(nightMode);
				break;
			case R.id.push:
				if (m_news != null) pushNews(m_news);
				break;
			case R.id.rate:
				if (m_news != null) showMoods(m_news);
				break;
			case R.id.report:
				HelpActivity.showConversation(this, "article", getAdvert());
				break;
			case R.id.save:
				if (m_news != null) {
					toggleSavedNews(m_news, new Runnable() {

						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
				break;
			case R.id.share:
				if (m_news != null) startActivity(ShareActivity.class, m_news);
				break;
			case R.id.speak:
				if (m_news != null) {
					// Reads the title, a blank line, then the description with HTML stripped, in
					// the locale chosen for this tag and news.
					startSpeak(m_news.title + "\n\n" + Html.stripHtml(m_news.desc), API.getLocale(m_tag, m_news));
				}
				break;
			case R.id.stop:
				if (m_news != null) stopSpeak(false);
				break;
			case R.id.tags:
				if (m_news != null) startActivity(CloudActivity.class, m_news);
				break;
			case R.id.left:
			case R.id.right:
				ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
				// Moves one page left or right; the true flag is passed through to the slider.
				slider.setCurrentView(slider.getCurrentViewIndex() + (id == R.id.left ? -1 : 1), true);
				break;
			case R.id.reply:
			case R.id.comment:
				if (m_news != null) m_adapter.showComments(m_news);
				break;
			case R.id.provider:
				if (m_news != null) {
					Tag tag = m_news.getProviderTag();
					if (tag != null) startActivity(FlowActivity.class, tag);
				}
				break;
			case R.id.more:
				if (m_news != null) {
					Stats.onOpenLink(m_news);
					openBrowser(m_news.link);
				}
				break;
			case R.id.advert:
				if (m_news != null) {
					NativeAds.showInformation(m_news);
				}
				break;
			default:
				// Unknown ids return false so callers can handle them elsewhere.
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

	// Observer --------------------------------------------------------------

	@Override
	public void onNewsSaved(News news) {
		// Only tag -1002 tracks saved news live, keeping m_tag.count in step with the adapter.
		if (m_tag.id == -1002) {
			m_tag.count++;
			m_adapter.add(news);
		}
	}

	@Override
	public void onNewsDeleted(News news) {
		if (m_tag.id == -1002) {
			m_tag.count--;
			m_adapter.remove(news);
		}
	}

	@Override
	public void onNewsUpdated(News news) {
		// Copies fresh data into the displayed instance when it is the same news.
		if (news.equals(m_news)) News.updateNews(m_news, news);
	}

	// State -----------------------------------------------------------------

	@Override
	protected Object onRetainInstanceState() {
		// Returns null when nothing is loaded, which makes onCreate run the FlowTask again after
		// recreation.
		return m_flow != null && m_flow.getCount() > 0 ? m_flow.getItems() : null;
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putInt("count", m_tag.count);
		// 0 marks no current news, matching the default currentId in onCreate.
		state.putInt("currentId", m_news != null ? m_news.id : 0);
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		// Swipes are missing here because notifySwipe already stores them.
		editor.putLong("later", m_later);
		editor.putBoolean("tutorial", m_tutorial);
		editor.putBoolean("account", m_account);
		super.onSavePreferences(editor);
	}
}
