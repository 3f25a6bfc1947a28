/*
 * Drives one screen that shows the items of a tag, as a plain list, a magazine workspace, a
 * gallery, or, on tablets, a list beside an article slider. onCreate picks the layout and the mode
 * in m_type and m_adapter, then hands the items to a FlowTask. Tabs, filters, trending topics and
 * event sections all switch content through m_flow.setTag(), and each switch is reported through
 * Stats_onOpenFlow. Tutorial and prompt flags are read from preferences in onCreate, merged again
 * in onResume and written back in onSavePreferences, under different keys in article mode and in
 * list mode.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpUtils;
import android.ext.net.NetworkUtils;
import android.ext.text.Html;
import android.ext.view.ViewUtils;
import android.ext.view.animation.SimpleAnimationListener;
import android.ext.webkit.DefaultWebViewClient;
import android.ext.widget.AlertUtils;
import android.ext.widget.Crouton;
import android.ext.widget.ListView;
import android.ext.widget.Scrollable;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.adapters.FlowAdapter;
import com.solvarex.appygeekchina.adapters.NewsAdapter;
import com.solvarex.appygeekchina.advert.NativeAds;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Event;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.Items;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Section;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.offline.Offline;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tagnav.TagNav;
import com.solvarex.appygeekchina.tasks.FlowTask;
import com.solvarex.appygeekchina.tasks.TrendingTask;
import com.solvarex.appygeekchina.widget.RatingDialog;
import com.solvarex.appygeekchina.widget.ScrollHandler;

import java.util.ArrayList;

public class FlowActivity extends BaseActivity implements SliderTabStrip.OnTabChangeListener, ViewSlider.OnViewChangeListener, Workspace.OnPageChangeListener, BaseActivity.NewsObserver {

    /**
     * View ids passed to the ScrollHandler on every scroll event, along with the optional parallax
     * handle.
     */
    private static final int[] VIEW_IDS = { R.id.img, R.id.play, R.id.img_progress };

    /**
     * Tag whose flow this screen shows; its count is also updated here when saved news are added
     * or removed.
     */
    private Tag m_tag;
    /**
     * Current filter index handed to FlowTask: 1, 2, 3 or 257 from the filter menu, or for tag
     * -1006 the value 2 or a negative tab position.
     */
    private int m_index;
    /**
     * Display mode chosen in onCreate: 0 is the list, 3 the magazine, and 1 or 2 are used for
     * galleries.
     */
    private int m_type;
    /**
     * Loads and holds the flow items; it is nulled in onDestroy, so late callbacks must check it.
     */
    public FlowTask m_flow;
    /**
     * Non-null only in the tablet article layout, so isNews() depends on it alone.
     */
    private NewsAdapter m_adapter;

    /**
     * Set when items were passed in without a calling activity, or after the account screen opens;
     * onStart then calls update(false) once instead of refresh.
     */
    private boolean m_refresh;
    /**
     * Marks that the account screen was already opened for tag -1026, so the next resume without a
     * connection finishes the activity.
     */
    private boolean m_restart;
    /**
     * News item now shown in the article slider, or null when none is selected.
     */
    private News m_news;
    /**
     * Id of the last news item reported to Stats; -1 forces the next one to be reported.
     */
    private int m_newsId = -1;

    /* Tutorial */
    private long m_later;
    /**
     * For a given mode, each flag is true once its prompt was shown or dismissed, and it is
     * persisted so the prompt is not repeated.
     */
    private boolean m_tutorial;
    private boolean m_account;
    private boolean m_tutorial2;
    private boolean m_trained;
    private boolean m_crouton;
    private boolean m_rss;

    /**
     * Created lazily by setupScroll, and only on phones, so updateSlider checks it for null.
     */
    private ScrollHandler SCROLL_HANDLER = null;
    /**
     * False while the crouton is shown, which blocks action bar offset changes until the crouton
     * is clicked.
     */
    private boolean m_move = true;

    /**
     * Non-null exactly while the trending topics tab is active; showTrendingTopics uses that as
     * its state.
     */
    private TrendingTask m_trending = null;
    /**
     * Created on the first event section that has a URL, then reused by hiding it and loading new
     * URLs.
     */
    private WebView m_webview;

    /**
     * Last workspace page sent to Stats, so onPageChanged does not report the same page twice.
     */
    private int m_currentPage = -1;

    /**
     * Touch listener on the article slider: in portrait, the first touch collapses an expanded
     * list.
     */
    private final View.OnTouchListener EXPAND = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !isLandscape() && isListExpanded())
                setListExpand(false, 300);
            // Returning false lets the slider still receive the touch and swipe normally.
            return false;
        }
    };

    /**
     * Reads the tag, the filter, an optional item list and a selected item id from extras; a saved
     * bundle overrides all but the tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] extras) {
        m_tag = (Tag)extras[0];
        // Without an explicit filter, tag -1006 starts at index 2 and every other tag at 1.
        m_index = extras.length > 1 ? (Integer)extras[1] : m_tag.id == -1006 ? 2 : 1;
        // Passed-in items may arrive without a count; a trailing null then marks the end of the
        // list.
        @SuppressWarnings("unchecked")
        ArrayList<Item> items = (ArrayList<Item>)(extras.length > 2 ? extras[2] : null);
        // A non-zero id selects that news item; it also forces the article layout on tablets.
        int currentId = (Integer)(extras.length > 3 ? extras[3] : 0);

        int currentTab = 0;
        int currentPage = 0;
        
        if (savedInstanceState != null) {
            // Items kept across a configuration change by onRetainInstanceState; null if the flow
            // was empty, which makes FlowTask run again.
            items = (ArrayList<Item>)getRetainedInstanceState();
            m_tag.count = savedInstanceState.getInt("count");
            m_index = savedInstanceState.getInt("currentFilter");
            currentId = savedInstanceState.getInt("currentId");
            currentTab = savedInstanceState.getInt("currentTab");
            currentPage = savedInstanceState.getInt("currentPage");
        }
        else if (m_tag.count == -1 && items != null) {
            // The null is added only once. For example, 10 items become 11 entries, and count is
            // set to 10.
            if (!items.contains(null)) {
                items.add(null);
            }
            m_tag.count = items.size() - 1;
        }

        if (isNightMode() || isGallery())
            setTheme(R.style.Theme_Black_Toolbar);

        setupNavigationDrawer(m_tag);

        // Article layout only on a tablet, not for galleries, and only if the magazine is off or
        // an item id was requested. A tablet with the magazine enabled and currentId 0 gets the
        // plain layout.
        boolean news = !isTablet() || isGallery() ? false : !isMagEnabled() || currentId != 0;
        setContentView(news ? R.layout.tablet : R.layout.flow);

        setActionBarCounterVisibility(isTablet());

        setActionBarButton(R.id.favorite, R.string.options_favorite, R.drawable.ic_btn_favorite);
        setActionBarButton(R.id.slideshow, R.string.options_slideshow, R.drawable.ic_btn_slideshow);
        setActionBarButton(R.id.tags, R.string.options_tags, R.drawable.ic_btn_tags);

        Event event = API.getEvent(m_tag);
        if (event != null && event.headerUrl != null)
            setActionBarHeader(event.headerUrl, event.headerInverseUrl);
        else
            setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, -m_index));

        if (!m_tag.isFavoritable())
            setActionBarButtonVisibility(R.id.favorite, false);
        else setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));

        if (!m_tag.isPhotos())
            setActionBarButtonVisibility(R.id.slideshow, false);

        if (!m_tag.isTaggable())
            setActionBarButtonVisibility(R.id.tags, false);

        setActionButton(R.id.share);
        setActionButtonVisibility(R.id.share, news);

        // Outside galleries, the plain layout is a magazine (3) when enabled, else a list (0).
        // Photo galleries use 1 on phones, and galleries use 2 on tablets.
        if (!isGallery())
            m_type = !news ? isMagEnabled() ? 3 : 0 : 0;
        else if (m_tag.isPhotos())
            m_type = !isTablet() ? 1 : 2;
        else m_type = !isTablet() ? 0 : 2;

        // FlowTask takes the items through copy, while the adapter receives the emptied original
        // list, so the same items are not delivered twice.
        ArrayList<Item> copy = null;
        if (items != null) {
            copy = new ArrayList<Item>();
            copy.addAll(items);
            items.clear();
        }
        // Creating the NewsAdapter is what switches the activity into article mode; isNews() tests
        // it.
        m_adapter = !news ? null : new NewsAdapter(this, m_tag, m_index, items);
        if (isNews()) {
            setActionBarCounter(0, 0);
            ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
            slider.setAdapter(m_adapter, 0);
            slider.setOnViewChangeListener(this);
            slider.setOnVisibilityChangeListener(m_adapter);
            slider.setOnTouchListener(EXPAND);

            setupSwipeBack();
        }
        if (!isNews())
            setupTabs();

        // The flow task needs the adapter created above and the final m_type, so it is built only
        // after both are set.
        m_flow = new FlowTask(this, m_tag, m_index, m_type, m_adapter, copy, currentId);

        // A given list, even an empty one, is not fetched here; onStart refreshes or updates it
        // later.
        if (items == null)
            m_flow.execute();

        // The magazine starts on the saved page; overscroll glow is disabled when this activity is
        // embedded as a child.
        if (isMag()) {
            Workspace workspace = (Workspace)findViewById(R.id.workspace);
            workspace.setOverScrollMode(isChild() ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
            workspace.setCurrentPage(currentPage);
            workspace.setOnPageChangeListener(this);
        }

        // Items passed in by a direct launch get one update in onStart, marked by this flag.
        if (savedInstanceState == null && getCallingActivity() == null && items != null)
            m_refresh = true;

        if (!isNews())
            setupTabs(currentTab);

        // ListView state restored from the same bundle that onSaveInstanceState wrote with
        // list.onSaveInstanceState.
        if (isList()) {
            ListView list = (ListView)findViewById(R.id.list);
            list.onRestoreInstanceState(savedInstanceState);
            setupScroll(list);
        }
        // Expanded state comes from the saved bundle, else from the "expand" preference when the
        // magazine is enabled (default collapsed), else expanded, applied with no animation.
        if (isNews())
            setListExpand(savedInstanceState != null ? savedInstanceState.getBoolean("expand") : isMagEnabled() ? getPreferences().getBoolean("expand", false) : true, 0);

        if (!isNews())
            setNdefPushMessage(getUri(m_tag, null));

        // The list shows a bottom banner and the magazine a rectangle ad, both targeted at the
        // current tag only.
        if (isList() && !isNews() && m_tag.isAdvertisable()) {
            ArrayList<Tag> tags = new ArrayList<Tag>();
            tags.add(m_tag);
            setupAdvert(R.id.banner, API.getAdverts(this, "Bottom"), tags, true);
        }
        if (isMag() && m_tag.isAdvertisable()) {
            ArrayList<Tag> tags = new ArrayList<Tag>();
            tags.add(m_tag);
            setupAdvert(R.id.rectangle, API.getAdverts(this, "Mrect"), tags, true);
        }
        /* Tutorial */
        boolean tutorial = false;
        // The terms prompt has priority; once shown, tutorial blocks every later prompt in this
        // method except the child-mode crouton.
        if (!AccountManager.isCguValidated(this) && (AccountManager.isConnected(this) || isUpdateSession()) && !isChild()) {
            AccountManager.showValidateCgu(this);
            tutorial = true;
        }
        // List mode: each tutorial requires a minimum session count and runs only if no earlier
        // prompt fired, so at most one of these prompts opens per creation.
        if (!isNews()) {
            SharedPreferences preferences = getPreferences();
            m_tutorial = preferences.getBoolean("tutorial2", false);
            m_tutorial2 = preferences.getBoolean("tutorial3", false);
            m_trained = preferences.getBoolean("trained", false);
            m_crouton = preferences.getBoolean("crouton", false);
            m_rss = preferences.getBoolean("rss", false);

            // Tutorial 3 needs at least 3 sessions and a taggable tag; the flag is set at once so
            // onSavePreferences persists it.
            if (!tutorial && !m_tutorial && getSessionCount() >= 3 && !isChild() && m_tag.isTaggable() && !isMinus1()) {
                startActivity(TutorialActivity.class, 3, m_tag);
                m_tutorial = true;
                tutorial = true;
            }

            // Tutorial 4 needs at least 5 sessions and a favoritable tag that is not yet a
            // favorite.
            if (!tutorial && !m_tutorial2 && getSessionCount() >= 5 && !isChild() && m_tag.isFavoritable() && !isFavorite(m_tag) && !isMinus1()) {
                startActivity(TutorialActivity.class, 4, m_tag);
                m_tutorial2 = true;
                tutorial = true;
            }

            // Tutorial 5 appears once TagNav is enabled and trained, for a profilable tag.
            if (!tutorial && !m_trained && !isChild() && m_tag.isProfilable() && TagNav.isEnabled(this) && TagNav.isTrained(this)) {
                startActivity(TutorialActivity.class, 5);
                m_trained = true;
                tutorial = true;
            }

            // The crouton is not gated by tutorial and does not set it; its flag becomes true only
            // when the user clicks it.
            if (!m_crouton && isChild() && m_tag.id == -1015)
                showCrouton(getString(R.string.tuto_digest, getString(R.string.tag_digest)));

            // RSS tags show a one-time disclaimer that carries the app name.
            if (!tutorial && !m_rss && !isChild() && m_tag.isRSS()) {
                showWarningMessage(getString(R.string.rss_disclaimer, getAppName()), null);
                m_rss = true;
                tutorial = true;
            }
        }
        else {
            // Article mode reads its own keys; m_later is the time after which the notifications
            // prompt may appear.
            SharedPreferences preferences = getPreferences();
            m_later = preferences.getLong("later", 0);
            m_tutorial = preferences.getBoolean("tutorial", false);
            m_account = preferences.getBoolean("account", false);

            // With at least 2 sessions, the notifications prompt comes first; tutorial 6 needs 3
            // and the account prompt 10.
            if (!tutorial && getSessionCount() >= 2 && shouldShowNotificationsTutorial()) {
                showNotificationsTutorial();
                tutorial = true;
            }
            if (!tutorial && !m_tutorial && getSessionCount() >= 3) {
                startActivity(TutorialActivity.class, 6);
                m_tutorial = true;
                tutorial = true;
            }
            if (!tutorial && getSessionCount() >= 10 && shouldShowAccountTutorial()) {
                showAccountTutorial();
                tutorial = true;
            }
        }
        // The rating dialog appears only when no other prompt was opened in this creation.
        if (!tutorial && RatingDialog.shouldShow(this) && !isChild())
            RatingDialog.show(this);

        // Registers for save, delete and update callbacks, which the onNews* methods below handle.
        registerNewsObserver(this);
    }

    /**
     * Work is done only when isStarted() is false; otherwise just the superclass runs.
     */
    @Override
    protected void onStart() {
        if (isStarted()) {
            super.onStart();
        }
        else {
            super.onStart();

            if (m_flow != null) {
                // A pending update takes precedence over a refresh. A magazine gets neither.
                if (m_refresh) {
                    m_flow.update(false);
                    m_refresh = false;
                }
                else if (!isMag())
                    m_flow.refresh(false);
            }
            // Trending data is marked as touched and refreshed, like the flow.
            if (m_trending != null) {
                m_trending.touch();
                m_trending.refresh(false);
            }
            // Resumes the web view that onStop paused.
            if (m_webview != null)
                m_webview.onResume();
        }
    }
    
    /**
     * result is passed to the superclass and also gates the favorite refresh and tutorial 5 below.
     */
    @Override
    protected void onResume(boolean result) {
        super.onResume(result);

        if (result)
            setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));

        // touch(true) on each resume, so adapters redraw, for instance after settings changed
        // elsewhere.
        if (m_flow != null)
            m_flow.touch(true);

        // Reporting the flow and the open article here counts each resume as a view; onPause
        // clears m_newsId so the article is reported again.
        if (m_flow != null)
            Stats_onOpenFlow(m_flow.getTag(), m_flow.getIndex());
        if (m_news != null)
            Stats_onOpenNews(m_news, m_tag);

        /* Tutorial */
        if (!isNews()) {
            SharedPreferences preferences = getPreferences();
            // OR-merging keeps a flag that is already true in memory and picks up one set in
            // preferences, so a shown prompt never becomes unshown.
            m_tutorial |= preferences.getBoolean("tutorial2", false);
            m_tutorial2 |= preferences.getBoolean("tutorial3", false);
            m_trained |= preferences.getBoolean("trained", false);
            m_crouton |= preferences.getBoolean("crouton", false);
            m_rss |= preferences.getBoolean("rss", false);

            // The trained tutorial can also open on a later resume once TagNav becomes trained,
            // not only on creation.
            if (result && !m_trained && !isChild() && m_tag.isProfilable() && TagNav.isEnabled(this) && TagNav.isTrained(this)) {
                startActivity(TutorialActivity.class, 5);
                m_trained = true;
            }
        }
        else {
            SharedPreferences preferences = getPreferences();
            // The later of the stored and in-memory times wins, so a postponement is never
            // shortened.
            m_later = Math.max(preferences.getLong("later", 0), m_later);
            m_tutorial |= preferences.getBoolean("tutorial", false);
            m_account |= preferences.getBoolean("account", false);
        }
        // Tag -1026 requires an account: the first resume opens the account screen and schedules
        // an update; a second resume still without a connection closes the screen.
        if (m_tag.id == -1026 && !AccountManager.isConnected(this)) {
            if (!m_restart) {
                startActivity(AccountActivity.class, 0);
                m_restart = true;
                m_refresh = true;
            }
            else finish();
        }
    }

    /**
     * Recycling in onStop is undone by onStart, which refreshes or updates the same tasks.
     */
    @Override
    protected void onStop() {
        if (m_flow != null)
            m_flow.recycle();
        if (m_trending != null)
            m_trending.recycle();
        if (m_webview != null)
            m_webview.onPause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The observer is removed first, so no news callback reaches the tasks after they are
        // destroyed.
        unregisterNewsObserver(this);
        setNdefPushMessage(null);
        if (m_flow != null) {
            m_flow.destroy();
            m_flow = null;
        }
        if (m_trending != null) {
            m_trending.destroy();
            m_trending = null;
        }
        // Passing null only cancels the runnable still pending in m_handler.
        _postDelayed(null, 0);
        if (m_webview != null)
            m_webview.destroy();
        super.onDestroy();
    }

    /**
     * True for list mode (m_type 0), which also includes the list beside the article slider.
     */
    private boolean isList() {
        return m_type == 0;
    }

    private boolean isMag() {
        return m_type == 3;
    }

    /**
     * True exactly when the tablet article layout was chosen in onCreate.
     */
    public boolean isNews() {
        return m_adapter != null;
    }

    /**
     * Single pending runnable posted through _postDelayed, so it can be cancelled later.
     */
    private Runnable m_lastMessage;
    private final Handler m_handler = new Handler();

    /**
     * Builds the tab strip only; the listener and current tab are set by the overload, which needs
     * the tabs to exist first.
     */
    private void setupTabs() {
        if (!isChild()) {
            SliderTabStrip tabs = getTabsBar();
            // Tag -1006 gets one icon tab per mood plus one extra, read with API.getMood for
            // indices 0 through the mood count.
            if (m_tag.id == -1006) {
                int moods = API.getMoods(this).size();
                for (int i = 0; i < moods + 1; i++)
                    tabs.addIconTab(new BitmapDrawable(getResources(), API.getMood(this, i).icon));
            }
            // Each of these two-tab pairs appears only when the paired tag id from API is
            // non-zero.
            if (m_tag.id == -1009 && API.getTagId(-1024) != 0) {
                tabs.addTextTab(getString(R.string.tab_videos));
                tabs.addTextTab(getString(R.string.tab_videos2));
            }
            if (m_tag.isTrending() && API.getTagId(-1019) != 0) {
                tabs.addTextTab(getString(R.string.tab_news));
                tabs.addTextTab(getString(R.string.tab_tags));
            }
            // An event whose tag is this tag adds one text tab per section, in section order,
            // matching event.sections for showSection.
            Event event = API.getEvent(m_tag);
            if (event != null && event.tagId == m_tag.id)
                for (Section section : event.sections)
                    tabs.addTextTab(section.name);
            // A single tab stays hidden; a strip only shows when there is a choice.
            if (tabs.getTabCount() > 1) {
                tabs.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Must run after the flow task exists, because setCurrentTab calls onTabChanged, which uses
     * m_flow.
     */
    private void setupTabs(int currentTab) {
        if (!isChild()) {
            SliderTabStrip tabs = getTabsBar();
            if (m_tag.id == -1006) {
                // Converts the filter back to a tab, the inverse of onTabChanged: index 2 gives
                // tab 0, and index -3 gives tab 3.
                currentTab = m_index == 2 ? 0 : -m_index;
            }
            // With several tabs, the list container is pushed below the tab bar, and the refresh
            // spinner starts below it too.
            if (tabs.getTabCount() > 1) {
                View parent = (View)findViewById(R.id.list).getParent();
                fitsActionBarOverlay(parent, getTabsBarHeight());

                getRefreshLayout().setProgressViewOffset(getTabsBarHeight(), getActionBarHeight());

                setupSlider(tabs);
            }
            // Setting the current tab after the listener is attached means onTabChanged runs for
            // the initial tab.
            if (tabs.getTabCount() > 0) {
            	tabs.setOnTabChangeListener(this);
            	tabs.setCurrentTab(currentTab);
            }
        }
    }

    /**
     * When embedded as a child, the screen always reports tabs, whatever the superclass says.
     */
    @Override
    public boolean hasTabs() {
        return isChild() || super.hasTabs();
    }

    /**
     * Each tag type here reacts to the same position in its own way; several can apply if a tag
     * matches more than one case.
     */
    @Override
    public void onTabChanged(int position) {
        setActionBarVisibility(true);

        // Tab 0 maps to filter 2; tab n maps to filter -n, for example tab 2 to -2.
        if (m_tag.id == -1006) {
            if (position == 0) {
                setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, 0));
                setFilter(2);
            }
            else {
                setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, position));
                setFilter(-position);
            }
        }
        if (m_tag.id == -1009)
            setVideosTab(position);
        if (m_tag.isTrending()) {
            setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, position));
            showTrendingTopics(position == 1);
        }
        Event event = API.getEvent(m_tag);
        if (event != null && event.tagId == m_tag.id)
            showSection(event, position);

        // With several tabs, the real list is moved into the slider page of the chosen tab.
        SliderTabStrip tabs = getTabsBar();
        if (tabs.getTabCount() > 1)
            updateSlider(position);

        supportInvalidateOptionsMenu();
    }
    
    /**
     * On phones only, list scrolling drives the action bar through the shared ScrollHandler.
     */
    private void setupScroll(ListView list) {
        if (!isTablet()) {
            if (SCROLL_HANDLER == null)
                SCROLL_HANDLER = new ScrollHandler(this);

            final ListView _list = list;
            list.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
                
                public void onScrollChanged(Scrollable obj, int ddy) {
                    // Scroll events are ignored only when this is a child activity and it is
                    // paused.
                    if (!isChild() || !isPaused()) {
                        View handle = null;
                        // The headline row counts only while position 0 is visible, so the
                        // parallax handle disappears once it scrolls off.
                        View headline = _list.getFirstVisiblePosition() == 0 ? _list.getChildAt(0) : null;
                        // A headline as first item gets the parallax effect
                        boolean news = _list.getCount() > 0 && _list.getAdapter().getItemViewType(0) == 2;
                        if (headline != null && news)
                            handle = headline.findViewById(R.id.preview);
                        SCROLL_HANDLER.onScrollChanged(obj, ddy, handle, VIEW_IDS);
                    }
                }
            });
        }
    }

    /**
     * Wraps the list's parent content in a ViewSlider with one page per tab. The first page gets
     * the real views, and the other pages get progress placeholders.
     */
    private void setupSlider(SliderTabStrip tabs) {
        if (isList()) {
            if (isMag()) {
                Workspace workspace = (Workspace)findViewById(R.id.workspace);
                workspace.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            ViewGroup parent = (ViewGroup)findViewById(R.id.list).getParent();
            
            FrameLayout views = new FrameLayout(this);
            // Walks the children backwards and inserts each at 0, so the original order survives
            // the move into the FrameLayout.
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                View view = parent.getChildAt(i);
                parent.removeViewAt(i);
                views.addView(view, 0);
            }
            ViewSlider slider = new ViewSlider(this);
            parent.addView(slider);
            for (int i = 0, l = tabs.getTabCount(); i < l; i++) {
                if (i == 0)
                    slider.addView(views, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                else {
                    // Placeholder pages get the list background and an action bar sized top
                    // padding, so they line up with the real page.
                    View progress = getLayoutInflater().inflate(R.layout.progress, null, false);
                    progress.setBackgroundDrawable(ResourcesUtils.getDrawable(this, R.attr.listBackground));
                    progress.setPadding(0, getActionBarHeight(), 0, 0);
                    slider.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
            // Swiping the slider selects the matching tab, which in turn calls onTabChanged.
            slider.setOnViewChangeListener(new ViewSlider.OnViewChangeListener() {
                @Override
                public void onViewChanged(int current) {
                    tabs.setCurrentTab(current);
                }
            });
            slider.setTabs(tabs);
        }
    }

    /**
     * Only one real list exists; it is moved to the selected page, so each tab shows the same list
     * reloaded with new content.
     */
    private void updateSlider(int position) {
        if (isList()) {
            // After setupSlider, the list's parent is the FrameLayout that holds the content, and
            // its parent is the slider.
            View list = (View)findViewById(R.id.list).getParent();
            ViewSlider slider = (ViewSlider)list.getParent();
            int index = slider.indexOfChild(list);
            // Moving the list happens only when it is on another page; the scroll handler call
            // then resets the action bar state for the new page.
            if (index != position) {
                slider.removeView(list);
                slider.addView(list, position);
                slider.setCurrentView(position, true);
            }
            if (SCROLL_HANDLER != null)
                SCROLL_HANDLER.onScrollChanged(null, 0, null, null);
        }
    }

    /**
     * Shows a top message below the action bar and pushes the list down by its height until the
     * user clicks it.
     */
    private void showCrouton(String text) {
        Crouton crouton = Crouton.makeText(this, text);
        crouton.setGravity(Gravity.TOP, getActionBarHeight());
        crouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking marks the crouton as seen, re-enables action bar offsets, and shifts
                // the list back up by the crouton's height.
                m_crouton = true;
                m_move = true;

                ViewGroup parent = (ViewGroup)findViewById(R.id.list).getParent();
                fitsActionBarOverlay(parent, -view.getHeight(), true);
                
                // The slide starts one crouton height down and ends at 0, so the content moves up
                // smoothly.
                Animation anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
                anim.setDuration(300);
                parent.startAnimation(anim);

                notifyDataSetChanged();
            }
        });
        crouton.show();

        // Blocks setActionBarOffset until the crouton is dismissed.
        m_move = false;
        // The crouton is not laid out yet, so it is measured against the window size to get the
        // height used for the offset.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getWindowWidth(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(getWindowHeight(), View.MeasureSpec.AT_MOST);
        crouton.getView().measure(widthSpec, heightSpec);
        ViewGroup parent = (ViewGroup)findViewById(R.id.list).getParent();
        fitsActionBarOverlay(parent, crouton.getView().getMeasuredHeight(), true);
    }

    /**
     * Ignored while m_move is false, so scrolling cannot move the action bar under the crouton.
     */
    @Override
    public void setActionBarOffset(int offset) {
        if (m_move)
            super.setActionBarOffset(offset);
    }

    /**
     * Switches between the tag's own videos on tab 0 and tag -1024 on tab 1.
     */
    private void setVideosTab(int position) {
        // Reference comparison: the flow shows the featured videos only while it still holds this
        // same Tag object.
        boolean isFeaturedVideos = m_flow.getTag() == m_tag;
        // Nothing happens if the flow already matches the tab, so repeated selection does not
        // reload.
        if (isFeaturedVideos != (position == 0)) {
            Tag tag = m_tag;
            int filter = m_index;
            if (position == 1) {
                tag = Tag.makeTag(this, -1024, null, 0, null);
                filter = m_index;
            }
            m_flow.setTag(tag, filter, true);
            Stats_onOpenFlow(tag, filter);
        }
    }

    /**
     * The state is whether m_trending exists; showing or hiding twice in a row does nothing.
     */
    private void showTrendingTopics(boolean show) {
        if (show != (m_trending != null)) {
            Tag tag = m_tag;
            int index = m_index;
            if (show) {
                tag = Tag.makeTag(this, API.getTagId(-1019), null, 0, null);
                index = 1;
            }
            // Trending uses the tag from API id -1019 with index 1; the third argument is the
            // reverse of show.
            m_flow.setTag(tag, index, !show);
            Stats_onOpenFlow(tag, index);

            if (show) {
                // Mode 0 on phones and 1 on tablets is passed to the TrendingTask.
                m_trending = new TrendingTask(this, tag, !isTablet() ? 0 : 1);
                m_trending.execute();
            }
            else {
                // Hiding resets the task and drops it, so the next show builds a new one.
                m_trending.reset();
                m_trending = null;
            }
        }
    }

    /**
     * position must be a valid index into event.sections, since tabs were added one per section.
     */
    private void showSection(Event event, int position) {
        Section section = event.sections.get(position);
        // No reload when the flow already shows the section's tag.
        if (m_flow.getTag().id != section.tagId) {
            Tag tag = m_tag;
            int index = m_index;
            // The section matching this tag keeps the current filter; any other section gets a new
            // tag with index 1.
            if (m_tag.id != section.tagId) {
                tag = Tag.makeTag(this, section.tagId, section.name, 0, null);
                index = 1;
            }
            m_flow.setTag(tag, index, true);
            Stats_onOpenFlow(tag, index);

            // Sections with a URL show a web page over the list, and sections without one hide it.
            if (section.url != null) {
                // In article mode with a single section, the side list is removed so the page has
                // the room.
                if (isNews() && event.sections.size() == 1)
                    findViewById(R.id.flow).setVisibility(View.GONE);
                View list = findViewById(isNews() ? R.id.slider : R.id.list);
                showWebView((ViewGroup)list.getParent(), section.url);
            }
            else hideWebView();
        }
    }

    /**
     * The web view is built once, then reused; the refresh layout is disabled while it is shown.
     */
    private void showWebView(ViewGroup parent, String url) {
        if (m_webview == null) {
            // The parent's progress view stays visible until the first page finishes loading.
            final View progress = parent.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

            m_webview = new WebView(this);
            m_webview.setBackgroundColor(Color.WHITE);
            // URLs matching this host are not opened locally; every other URL stays in the web
            // view.
            m_webview.setWebViewClient(new DefaultWebViewClient(true) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOpenUrlLocally(String url) {
                    return !HttpUtils.match(url, "play.google.com");
                }
            });

            m_webview.getSettings().setAppCacheEnabled(true);
            m_webview.getSettings().setDatabaseEnabled(true);
            m_webview.getSettings().setDomStorageEnabled(true);
            m_webview.getSettings().setJavaScriptEnabled(true);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, getActionBarHeight(), 0, 0);
            // Inserted just below the parent's last child, so that child stays drawn on top, with
            // a top margin equal to the action bar height.
            parent.addView(m_webview, parent.getChildCount() - 1, lp);
            m_webview.loadUrl(url);
        }
        else {
            m_webview.setVisibility(View.VISIBLE);
        	m_webview.loadUrl(url);
        }
        // Pull-to-refresh is disabled while the web view is shown.
        getRefreshLayout().setEnabled(false);
    }

    private void hideWebView() {
        if (m_webview != null)
        	m_webview.setVisibility(View.GONE);
        // Refresh is re-enabled even when no web view was ever created.
        getRefreshLayout().setEnabled(true);
    }

    /**
     * Reloads only when the filter changes, but always stores it.
     */
    private void setFilter(int filter) {
        if (m_index != filter) {
            m_flow.setTag(m_flow.getTag(), filter, true);
            Stats_onOpenFlow(m_flow.getTag(), filter);
        }
        // Stored after the check, so the comparison above sees the old value.
        m_index = filter;
    }

    /**
     * Reports the flow and each News it holds in list modes; in magazine mode it also reports the
     * current page and caches it. The adapter's viewed items are reset in every mode.
     */
    private void Stats_onOpenFlow(Tag tag, int index) {
        // In article mode the flow is not reported, since each article is reported by
        // Stats_onOpenNews instead.
        if (!isNews()) {
            Stats.onOpenFlow(tag, index);
            for (Item item : m_flow.getItems())
                if (item instanceof News)
                    Stats.onDisplayNews((News)item);
        }
        if (isMag()) {
            Workspace workspace = (Workspace)findViewById(R.id.workspace);
            // Caching the page here keeps onPageChanged from reporting it a second time.
            Stats.onOpenFlowPage(tag, m_currentPage = workspace.getCurrentPageIndex());
        }
        ((FlowAdapter)m_flow.getAdapter()).resetItemsViewed();
    }

    /**
     * Reports a page only when it differs from the last one reported; the adapter is notified
     * either way.
     */
    @Override
    public void onPageChanged(Workspace workspace, int position) {
        if (m_flow != null && m_currentPage != position) {
            Tag tag = m_flow.getTag();
            Stats.onOpenFlowPage(tag, m_currentPage = position);
        }
        FlowAdapter adapter = (FlowAdapter)workspace.getAdapter();
        adapter.onPageChanged(workspace, position);
    }

    /**
     * Slides the side list in or out, and slides and pads the article area to match. duration 0
     * applies the state without visible motion.
     */
    private void setListExpand(boolean show, int duration) {
        if (isList()) {
            View list = findViewById(R.id.flow);
            // In landscape the banner container is moved, and in portrait the news container.
            final View news = findViewById(isLandscape() ? R.id.banner : R.id.news);
            
            // Every offset comes from the list's fixed layout width; a width of 300 is used in the
            // examples below.
            int width = list.getLayoutParams().width;
            // In landscape, the article area keeps a left padding equal to the list width.
            final int margin = isLandscape() ? width : 0;
            int x1 = 0;
            int x2 = -width;
            int l1 = isLandscape() ? 0 : width;
            int l2 = isLandscape() ? -width / 2 : 0;

            // Collapse values are computed first and swapped for expanding. Expanding in portrait:
            // list -300 to 0, news 0 to 300.
            if (show) {
                int a = x1; x1 = x2; x2 = a;
                int b = l1; l1 = l2; l2 = b;
            }
            // The list slides in from or out to its own width on the left.
            Animation anim = new TranslateAnimation(x1, x2, 0, 0);
            anim.setDuration(duration);
            list.startAnimation(anim);
            // Visibility is set right away; the translation animation only shows the motion.
            list.setVisibility(show ? View.VISIBLE : View.GONE);
            
            final boolean _show = show;
            final int _l2 = l2;
            Animation newsAnim = new TranslateAnimation(l1, l2, 0, 0);
            newsAnim.setDuration(duration);
            // fillAfter holds the news at its end position until onAnimationEnd turns it into
            // padding.
            newsAnim.setFillAfter(true);
            // Starts from the landscape margin and no right padding, so the animation begins from
            // a known layout.
            setMargins(news, margin, 0, false);
            newsAnim.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    news.setAnimation(null);
                    // Converts the end translation into padding. Landscape collapse with 300: 150
                    // on each side of the inner slider, centering the article.
                    setMargins(news, _l2 + margin, -_l2, !_show);
                }
            });
            news.startAnimation(newsAnim);
            news.setVisibility(View.VISIBLE);

            // The expand button is moved in step with the list, using the same interpolator and
            // duration.
            setActionButton(R.id.expand);
            setActionButtonVisibility(R.id.expand, true);

            // When expanded, the button moves to the list's right edge (width minus its margin and
            // radius) and turns 180 degrees.
            View handle = findViewById(R.id.expand);
            float p1 = ViewUtils.getMarginLeft(handle);
            float p3 = getResources().getDimensionPixelSize(R.dimen.float_button_radius);

            handle.animate()
                    .setInterpolator(anim.getInterpolator())
                    .setDuration(anim.getDuration())
                    .translationX(!show ? 0 : width - p1 - p3)
                    .rotation(!show ? 0 : 180)
                    .start();

            // Favorite and tags buttons appear only while the list is expanded and the tag
            // supports them.
            setActionBarButtonVisibility(R.id.favorite, show && m_tag.isFavoritable());
            setActionBarButtonVisibility(R.id.tags, show && m_tag.isTaggable());
        }
    }

    /**
     * shadow picks which view gets the padding: the outer news view, or the inner slider when
     * true.
     */
    private void setMargins(View news, int l2, int r2, boolean shadow) {
        news.setPadding(!shadow ? l2 : 0, 0, !shadow ? r2 : 0, 0);
        View slider = news.findViewById(R.id.slider);
        slider.setPadding(shadow ? l2 : 0, 0, shadow ? r2 : 0, 0);
    }

    /**
     * Only list mode has a side list; the other modes always report collapsed.
     */
    private boolean isListExpanded() {
        if (isList()) {
            View list = findViewById(R.id.flow);
            return list.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    /**
     * Cancels the previous runnable before posting, so at most one is pending; null only cancels.
     */
    private void _postDelayed(Runnable action, long delayMillis) {
        if (m_lastMessage != null) {
            m_handler.removeCallbacks(m_lastMessage);
            m_lastMessage = null;
        }
        if (action != null) {
            m_handler.postDelayed(action, delayMillis);
            m_lastMessage = action;
        }
    }

    /**
     * Changes the tag's gallery flag through API; the gallery menu action recreates the activity
     * so onCreate picks the new mode.
     */
    private void setGallery(Tag tag, boolean gallery) {
        API.setGalleryTagId(this, tag.id, gallery);
    }

    /**
     * The gallery state is read from the tag.
     */
    private boolean isGallery() {
        return m_tag.isGallery();
    }

    /**
     * Called by the article slider; index -1 means no article is shown.
     */
    @Override
    public void onViewChanged(int index) {
        // getItem may return null, for example at the trailing end marker, which is handled as no
        // article.
        if (index != -1)
            m_news = (News)m_adapter.getItem(index);
        else m_news = null;

        setActionBarVisibility(true);

        if (m_news != null) {
            if (m_news.section != null)
                setActionBarTitle(m_tag.name, m_news.section.name);
            // Counter is one-based: index 0 shows 1 of m_tag.count.
            setActionBarCounter(index + 1, m_tag.count);
            setActionButtonVisibility(R.id.share, m_news.isShareable(m_tag));
            setActionButtonVisibility(R.id.expand, true);
            readNews(m_news, m_tag);
            if (!isPaused())
                Stats_onOpenNews(m_news, m_tag);
            setNdefPushMessage(getUri(m_tag, m_news));
            // Ads are targeted with the list tag first, then the article's own tags.
            ArrayList<Tag> tags = new ArrayList<Tag>(m_news.tags);
            tags.add(0, m_tag);
            // The banner, and then affiliation blocks, are filled from this article's own adverts,
            // filtered by placement.
            setupAdvert(R.id.banner, API.filterAdverts(this, m_news.adverts, "Bottom"), tags, false);
            ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
            ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "HTMLInjection");
            setupAffiliation(slider.getCurrentView(), R.id.affiliation, adverts, m_news);
        }
        else {
            setActionBarCounter(0, 0);
            // A valid index with no article behind it triggers update(true) on the flow.
            if (m_flow != null && index != -1)
                m_flow.update(true);
            setNdefPushMessage(getUri(m_tag, null));
            setupAdvert(R.id.banner, null, null, false);
        }
        // The side list's selection follows the slider, so both show the same item.
        ListView list = (ListView)findViewById(R.id.list);
        setSelection(list, index);

        // Comments are refreshed for every tag except -1002.
        if (m_tag.id != -1002)
            m_adapter.updateComments();

        // If speech is running, it restarts with the newly shown article.
        if (isSpeaking())
            onClick(R.id.speak);
    }
    
    /**
     * Reports an article only when its id differs from the last one reported, so repeated view
     * changes count once.
     */
    private void Stats_onOpenNews(News news, Tag tag) {
        if (news.id != m_newsId) {
            Stats.onOpenNews(news, tag);
            m_newsId = news.id;
        }
    }

    @Override
    protected void onPause() {
        // Reset so the same article is reported again after the next resume.
        m_newsId = -1;
        super.onPause();
    }

    /**
     * Lets other code move the slider to an item; in portrait it also collapses the side list so
     * the article is visible.
     */
    public void setCurrentIndex(int index) {
        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        if (slider.getCurrentViewIndex() != index)
            slider.setCurrentView(index);

        if (!isLandscape() && isListExpanded())
            setListExpand(false, 300);
    }

    /**
     * Selects index in the list's FlowAdapter and scrolls so the row is visible; nothing happens
     * if it is already selected.
     */
    private void setSelection(ListView list, int index) {
        FlowAdapter adapter = (FlowAdapter)list.getAdapter();
        if (adapter.getSelectedItemPosition() != index) {
            adapter.setSelection(index);

            // Default top offset clears the action bar; it is kept for rows above the first
            // visible one.
            int position = getActionBarHeight();
            if (index > list.getFirstVisiblePosition()) {
                // A row at or past the bottom is placed one row height above the list's bottom
                // edge, plus the action bar height when the list is still at its top.
                if (index >= list.getLastVisiblePosition()) {
                    View child = list.getChildAt(0);
                    if (child != null) {
                        position = list.getHeight() - child.getHeight();
                        if (list.getFirstVisiblePosition() == 0) position += getActionBarHeight();
                    }
                }
                else {
                    // A row already on screen keeps its current top, so the list does not jump.
                    View child = list.getChildAt(index - list.getFirstVisiblePosition());
                    if (child != null)
                        position = child.getTop();
                }
            }
            list.setSelectionFromTop(index, position);
        }
    }

    @Override
    protected void onFontSizeChanged() {
        notifyDataSetChanged();
    }

    /**
     * touch(true) on the flow is how every adapter redraw is requested here.
     */
    private void notifyDataSetChanged() {
        m_flow.touch(true);
    }

    @Override
    public boolean onNavigateUp() {
        navigateUp(false);
        return true;
    }

    /**
     * Back and up share navigateUp; only back may close the drawer first.
     */
    @Override
    public void onBackPressed() {
        navigateUp(true);
    }

    /**
     * Opens the parent screen for up, or for back from a notification or widget, unless
     * shouldForceBack; otherwise the activity finishes.
     */
    private void navigateUp(boolean back) {
        // An open drawer takes the back press and nothing else happens.
        if (back && isNavigationDrawerOpened())
            closeNavigationDrawer();
        else if ((!back || shouldForceNavigateUp()) && !shouldForceBack())
            if (isNews() && isMagEnabled())
                navigateUpTo(FlowActivity.class, m_tag);
            else
                navigateUpTo(HomeActivity.class);
        else
            finish();
    }

    /**
     * These sources and tag -1025 always finish instead of opening a parent screen.
     */
    private boolean shouldForceBack() {
        return isMinus1() || "trending".equals(getSource()) || "activities".equals(getSource()) || m_tag.id == -1025;
    }

    /**
     * && binds first: any source ending in "notification", or exactly "widget".
     */
    private boolean shouldForceNavigateUp() {
        return getSource() != null && getSource().endsWith("notification") || "widget".equals(getSource());
    }

    @Override
    public void onSearchPressed() {
        startActivity(SearchActivity.class);
    }

    /**
     * Items depend on mode and the shown article; onTabChanged rebuilds the menu, since the filter
     * group needs the flow to show this tag.
     */
    @Override
    protected void onCreateMenuItems(Menu menu) {
        // Flow options appear in list modes, or in article mode while the side list is expanded.
        if (!isNews() || isListExpanded()) {
            // Filter checks match the indices set by onClick: 1, 2, 3 and 257.
            if (m_tag.isFilterable() && m_flow.getTag() == m_tag) {
                SubMenu group = addSubMenu(menu, R.id.filter_by, R.string.filter_by);
                addCheckableMenuItem(group, R.id.filter_by_date, R.string.filter_by_date, m_index == 1);
                addCheckableMenuItem(group, R.id.filter_by_rate, R.string.filter_by_rate, m_index == 2);
                if (TagNav.isEnabled(this) && TagNav.isTrained(this))
                    addCheckableMenuItem(group, R.id.filter_by_interest, R.string.filter_by_interest, m_index == 3);
                if (!m_tag.isVideos())
                    addCheckableMenuItem(group, R.id.filter_by_video, R.string.filter_by_video, m_index == 257);
                // Makes group 1 single-choice, so only one filter appears checked.
                group.setGroupCheckable(1, true, true);
            }
            // Notifications can be toggled for fake tags, or for real tags only when they are
            // favorites.
            if (m_tag.isNotifiable() && (m_tag.isFake() || isFavorite(m_tag)))
                addCheckableMenuItem(menu, R.id.notifs, R.string.options_notifs, hasNotifications(m_tag));
            if (m_tag.isExtendable() && API.getLinks(this, null).size() > 0)
                addMenuItem(menu, R.id.extend, R.string.options_extend);
            if (m_tag.isRSS())
                addCheckableMenuItem(menu, R.id.gallery, R.string.options_gallery, m_tag.isPhotos());
            if (m_tag.isOfflinable())
                addMenuItem(menu, R.id.offline, R.string.options_offline).setEnabled(NetworkUtils.isConnected());
        }
        if (isNews() && m_news != null) {
            if (m_news.isSaveable(m_tag))
                addCheckableMenuItem(menu, R.id.save, R.string.options_save, isSavedNews(m_news));
            // For tag -1002 the save action is relabelled as delete; onClick still toggles saving.
            if (m_tag.id == -1002)
                addMenuItem(menu, R.id.save, R.string.options_delete);
            if (!isSpeaking())
                addMenuItem(menu, R.id.speak, R.string.options_speak);
            else
                addMenuItem(menu, R.id.stop, R.string.options_stop);
            if (m_news.isLinkifiable(m_tag))
                addCheckableMenuItem(menu, R.id.links, R.string.options_links, hasLinks());
        }
        // Night mode is not offered in galleries, nor for a child whose default theme is black.
        if (!isGallery() && (!isChild() || !isBlackByDefault()))
            addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
        if (isNews())
            addMenuItem(menu, R.id.fonts, R.string.options_fonts);
        if (isNews() && m_news != null) {
            Provider provider = getProvider(m_news.provId, m_news.provName);
            if (provider.isFilterable() && m_tag.id != -1002) {
                MenuItem item = addCheckableMenuItem(menu, R.id.filter, R.string.options_filter, isFiltered(provider));
                // The menu title is a format string that receives the provider's name.
                item.setTitle(String.format(item.getTitle().toString(), m_news.provName));
            }
            if (isDebug() && m_news.isPushable(m_tag))
                addMenuItem(menu, R.id.push, R.string.tag_breaking_news);
        }
        // Ad reporting only appears for non-premium users on advertisable tags.
        if (!isPremium() && m_tag.isAdvertisable())
            addMenuItem(menu, R.id.report, R.string.options_report_ad);
    }

    /**
     * Returns true for every handled id, and false from the default case so the caller handles the
     * rest.
     */
    @Override
    protected boolean onClick(int id) {
        switch (id) {
            case R.id.extend:
                showExtend(m_tag);
                break;
            case R.id.favorite:
                toggleFavorite(m_tag, new Runnable() {
                    @Override
                    public void run() {
                        setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
                    }
                });
                break;
            case R.id.filter:
                if (m_news != null) {
                    Provider provider = getProvider(m_news.provId, m_news.provName);
                    // A provider that is filtered out gets selected again, and one not filtered
                    // out gets unselected; the new filter is then sent with API.updateFilter.
                    if (isFiltered(provider)) {
                        selectProvider(provider);
                        Stats.onSelectProvider(provider);
                        makeToast(getString(R.string.provider_selected, m_news.provName));
                    }
                    else {
                        unselectProvider(provider);
                        Stats.onUnselectProvider(provider);
                        makeToast(getString(R.string.provider_unselected, m_news.provName));
                    }
                    API.updateFilter(this, getFilter());
                }
                break;
            case R.id.filter_by_date:
                setFilter(1);
                break;
            case R.id.filter_by_rate:
                setFilter(2);
                break;
            case R.id.filter_by_interest:
                setFilter(3);
                break;
            case R.id.filter_by_video:
                setFilter(257);
                break;
            case R.id.fonts:
                showFontChooser();
                break;
            // The gallery flag is flipped to the opposite of isPhotos; the adapter is cleared, and
            // recreate builds the screen in the new mode.
            case R.id.gallery:
                setGallery(m_tag, !m_tag.isPhotos());
                m_flow.getAdapter().clear();
                recreate();
                break;
            case R.id.links:
                setLinks(!hasLinks());
                break;
            case R.id.night:
                setNightMode(!isNightMode());
                break;
            case R.id.notifs:
                if (!hasNotifications(m_tag)) {
                    setNotifications(m_tag, true);
                    Stats.onActivateNotification(m_tag);
                    makeToast(getString(R.string.notif_added));
                }
                else {
                    setNotifications(m_tag, false);
                    Stats.onDesactivateNotification(m_tag);
                    makeToast(getString(R.string.notif_removed));
                }
                break;
            case R.id.offline:
                Offline.saveFlow(this, m_tag);
                break;
            case R.id.push:
                if (m_news != null)
                    pushNews(m_news);
                break;
            case R.id.rate:
                if (m_news != null)
                    showMoods(m_news);
                break;
            case R.id.report:
                // Context label for the help conversation: article, gallery, mag or list, in that
                // order of precedence.
                String context = isNews() ? "article" : isGallery() ? "gallery" : isMag() ? "mag" : "list";
                HelpActivity.showConversation(this, context, getAdvert());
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
                if (m_news != null)
                    startActivity(ShareActivity.class, m_news);
                break;
            case R.id.slideshow:
                startActivity(SlideShowActivity.class, m_tag);
                break;
            // Speaks the title and the description without HTML, in the locale API gives for this
            // tag and article.
            case R.id.speak:
                if (m_news != null)
                    startSpeak(m_news.title + "\n\n" + Html.stripHtml(m_news.desc), API.getLocale(m_tag, m_news));
                break;
            case R.id.stop:
                if (m_news != null)
                    stopSpeak(false);
                break;
            case R.id.tags:
                startActivity(CloudActivity.class, m_tag);
                break;
            case R.id.reply:
            case R.id.comment:
                if (m_news != null)
                    m_adapter.showComments(m_news);
                break;
            case R.id.provider:
                if (m_news != null) {
                    Tag tag = m_news.getProviderTag();
                    if (tag != null)
                        startActivity(FlowActivity.class, tag);
                }
                break;
            case R.id.more:
                if (m_news != null) {
                    Stats.onOpenLink(m_news);
                    openBrowser(m_news.link);
                }
                break;
            case R.id.advert:
                if (m_news != null)
                    NativeAds.showInformation(m_news);
                break;
            // Toggles the side list with a 300 ms slide.
            case R.id.expand:
                setListExpand(!isListExpanded(), 300);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Only the list for tag -1002 reflects saves: its count grows and the news is added to the
     * flow adapter, and to the article adapter if present.
     */
    @Override
    public void onNewsSaved(News news) {
        if (m_tag.id == -1002) {
            m_tag.count++;
            m_flow.getAdapter().add(news);
            if (m_adapter != null)
                m_adapter.add(news);
        }
    }

    @Override
    public void onNewsDeleted(News news) {
        if (m_tag.id == -1002) {
            m_tag.count--;
            m_flow.getAdapter().remove(news);
            if (m_adapter != null)
                m_adapter.remove(news);
        }
    }

    /**
     * Copies new data into the first matching item in the flow; a survey in article mode then
     * redraws.
     */
    @Override
    public void onNewsUpdated(News news) {
        for (News _news : Items.filter(m_flow.getItems())) {
            if (news.equals(_news)) {
                News.updateNews(_news, news);
                break;
            }
        }
        if (isNews() && news.isSurvey())
            m_flow.touch(false);
    }

    /**
     * Items are kept only when the flow has some; otherwise onCreate receives null and loads
     * again.
     */
    @Override
    protected Object onRetainInstanceState() {
        return m_flow != null && m_flow.getCount() > 0 ? m_flow.getItems() : null;
    }

    /**
     * Keys written here are the ones onCreate reads back when savedInstanceState is not null.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("count", m_tag.count);
        savedInstanceState.putInt("currentFilter", m_index);

        SliderTabStrip tabs = getTabsBar();
        if (tabs != null)
            savedInstanceState.putInt("currentTab", tabs.getCurrentTab());

        ListView list = (ListView)findViewById(R.id.list);
        list.onSaveInstanceState(savedInstanceState);

        // 0 means no article, the same value onCreate uses when no id is given.
        savedInstanceState.putInt("currentId", m_news != null ? m_news.id : 0);

        Workspace workspace = (Workspace)findViewById(R.id.workspace);
        savedInstanceState.putInt("currentPage", workspace.getCurrentPageIndex());
        
        // Expanded state is saved only in article mode, the only mode that reads it.
        if (isNews())
            savedInstanceState.putBoolean("expand", isListExpanded());
        
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * List mode and article mode save different keys, matching the reads in onCreate and onResume;
     * m_tutorial goes to "tutorial2" in list mode and to "tutorial" in article mode.
     */
    @Override
    protected void onSavePreferences(SharedPreferences.Editor editor) {
        if (!isNews()) {
            editor.putBoolean("tutorial2", m_tutorial);
            editor.putBoolean("tutorial3", m_tutorial2);
            editor.putBoolean("trained", m_trained);
            editor.putBoolean("crouton", m_crouton);
            editor.putBoolean("rss", m_rss);
        }
        else {
            editor.putLong("later", m_later);
            editor.putBoolean("tutorial", m_tutorial);
            editor.putBoolean("account", m_account);
            editor.putBoolean("expand", isListExpanded());
        }
        super.onSavePreferences(editor);
    }

    /**
     * Already having notifications on fake favorite -1003 pushes m_later to the maximum, so the
     * prompt never appears; m_later 0 shows it on the first eligible session.
     */
    private boolean shouldShowNotificationsTutorial() {
        Tag tag = getFakeFavorite(-1003);
        if (hasNotifications(tag))
            m_later = Long.MAX_VALUE;
        return m_later < System.currentTimeMillis();
    }

    private void showNotificationsTutorial() {
        showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_notifs, getAppName()).replace("@s", getString(android.R.string.ok)), getString(android.R.string.ok), getString(android.R.string.cancel), getString(R.string.never_again), false,
                new AlertUtils.AlertListener() {
                    public void onOk() {
                        Tag tag = getFakeFavorite(-1003);
                        setNotifications(tag, true);
                        Stats.onActivateNotification(tag);
                        Stats.onOpenDialog("notifications", "OK");

                        // After OK, Long.MAX_VALUE keeps the prompt from ever showing again.
                        m_later = Long.MAX_VALUE;
                    }

                    // A checked box means never; otherwise the prompt is delayed 2592000000 ms,
                    // that is 30 × 24 × 3600 × 1000.
                    public void onCancel() {
                        Stats.onOpenDialog("notifications", isChecked() ? "Never again" : "Cancel");
                        // Ask again in 30 days
                        m_later = isChecked() ? Long.MAX_VALUE : System.currentTimeMillis() + 2592000000L;
                    }
                }
        ), "notifications");
    }

    /**
     * The prompt is asked only until answered, and never while connected.
     */
    private boolean shouldShowAccountTutorial() {
        return !m_account && !AccountManager.isConnected(this);
    }

    private void showAccountTutorial() {
        showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_account), getString(android.R.string.ok), getString(android.R.string.cancel),
                new AlertUtils.AlertListener() {
                    public void onOk() {
                        startActivity(AccountActivity.class);
                        Stats.onOpenDialog("registration", "OK");
                        // Both answers set m_account, which article mode saves under "account", so
                        // the prompt is shown once.
                        m_account = true;
                    }

                    @Override
                    public void onCancel() {
                        Stats.onOpenDialog("registration", "Cancel");
                        m_account = true;
                    }
                }), "registration");
    }
}
