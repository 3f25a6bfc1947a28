/*
 * Shared base for the app's screens. It builds a navigation drawer and an action bar, which runs
 * on the support toolbar or, failing that, on views in the layout. It also runs a waterfall of
 * banner adverts, affiliation and native ads, and text-to-speech. Process-wide static caches hold
 * favorite tags, saved news, provider filters and per-news read/rate flags; each loads lazily from
 * Database on first use and is written back through posted runnables or background tasks. Adding,
 * updating or removing a tag first recomputes the aggregate scan tag and then notifies every
 * registered TagsObserver; saved-news changes go to NewsObserver sets. Subclasses call
 * setupNavigationDrawer before setContentView, do resume work in onResume(boolean) calling super,
 * and handle clicks by overriding onClick(int).
 */
package com.solvarex.appygeekchina;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.app.Application;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.ColorUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.ext.graphics.drawable.ResizeDrawable;
import android.ext.net.NetworkError;
import android.ext.net.NetworkUtils;
import android.ext.nfc.NfcManager;
import android.ext.os.ParcelableReference;
import android.ext.os.ParcelableUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.DrawableCompat;
import android.ext.text.format.NumberFormat;
import android.ext.util.ArrayMap;
import android.ext.util.ArrayUtils;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.ext.view.WindowUtils;
import android.ext.view.animation.AnimationUtils;
import android.ext.webkit.DefaultWebViewClient;
import android.ext.widget.DialogAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.NavigationDrawer;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.SwipeBackLayout;
import android.ext.widget.SwipeRefreshLayout;
import android.ext.widget.ViewSlider;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.android.helpers.FbCommentsBox;
import com.google.market.Market;
import com.google.youtube.YouTubeActivity;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.accounts.ConnectionManager;
import com.solvarex.appygeekchina.accounts.DefaultIconDrawable;
import com.solvarex.appygeekchina.advert.AdvertListener;
import com.solvarex.appygeekchina.advert.AdvertView;
import com.solvarex.appygeekchina.advert.AffiliationView;
import com.solvarex.appygeekchina.advert.NativeAdLoader;
import com.solvarex.appygeekchina.advert.NativeAds;
import com.solvarex.appygeekchina.billing.BillingClient;
import com.solvarex.appygeekchina.billing.BillingClientImplV3;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Activity_;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.Link;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.notifs.Notifications;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.widget.InternalBrowser;
import com.solvarex.appygeekchina.widget.MoodsDialog;
import com.samsung.Rainbow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The activity passes itself as the drawer listener, the swipe-back listener and the click
 * listener for action buttons, so all of those callbacks arrive here.
 */
public abstract class BaseActivity extends Activity implements NavigationDrawer.DrawerListener, SwipeBackLayout.OnBackListener, View.OnClickListener
{
	/**
	 * Parallel to SPECIAL_ICONS by index. onPrepareItems adds a drawer entry for each id whose
	 * API.getTagId value is non-zero, above the user's ordinary favorites.
	 */
	private static final int[] SPECIAL_TAGS = {
		-1005,
		-1000,
		-1017,
		-1008,
		-1009,
		-1020,
		-1022,
	};

	/**
	 * Index i is the icon for SPECIAL_TAGS[i], so both arrays must keep the same length and order.
	 * Ids may share an icon.
	 */
	private static final int[] SPECIAL_ICONS = {
		R.drawable.ic_btn_top_news,
		R.drawable.ic_btn_all_news,
		R.drawable.ic_btn_trending,
		R.drawable.ic_btn_photos,
		R.drawable.ic_btn_videos,
		R.drawable.ic_btn_trending,
		R.drawable.ic_btn_videos
	};

	/**
	 * Drawer ids that isNew may flag as new, until setClicked records one click on them. Resource
	 * ids and a raw tag id sit in the same list.
	 */
	private static final int[] NEW_ITEMS = {
		R.id.profile,
		R.id.account,
		R.id.follow,
		R.id.complete,
		-1026
	};

	/**
	 * Views that findViewById memoizes in VIEWS_HOLDER. The cache is cleared only by
	 * setContentView and onDestroy, so a listed view must not be replaced inside the same content
	 * hierarchy.
	 */
	private static final int[] CACHEABLE_IDS = {
		R.id.content_overlay,
		R.id.action_bar_container,
		R.id.action_bar,
		R.id.action_bar_,
		R.id.action_bar_scrim,
		R.id.action_bar_overflow_button,
		R.id.tabs_bar,
		R.id.refresh_layout,
		R.id.profile,
		R.id.flow,
		R.id.news,
		R.id.slider,
		R.id.banner,
	};

	/**
	 * State set given to setImageState and Drawable.setState to show the checked frame of a
	 * stateful icon.
	 */
	private static final int[] STATE_CHECKED = {
		android.R.attr.state_checked
	};

	/**
	 * An empty state set selects the default, unchecked frame.
	 */
	private static final int[] STATE_UNCHECKED = {
	};

	/**
	 * Static tri-state caches: -1 until first read, then 1 or 0 as the preference getters last
	 * found them.
	 */
	private static int m_counters = -1;
	private static int m_mag = -1;
	private static int m_links = -1;

	/**
	 * Set by onRestart and consumed by onResume, so onResume(boolean) learns whether this resume
	 * follows a stop.
	 */
	private boolean m_restart = false;

	@Override
	protected final void onRestart()
	{
		super.onRestart();
		// If the night preference changed while this activity was stopped, the activity is
		// recreated before it resumes.
		m_restart = true;
		if (onNightModeChangedNeeded())
			onNightModeChanged();
	}

	/**
	 * Final so every resume passes through onResume(boolean). m_called is cleared first and set
	 * only by the base onResume(boolean), so an override that skips super raises the
	 * RuntimeException below.
	 */
	@Override
	protected final void onResume()
	{
		m_called = false;
		onResume(m_restart);
		if (! m_called)
			throw new RuntimeException("Activity " + getComponentName().toShortString() + " did not call through to super.onResume(boolean)");
		// Cleared after the callback so a later resume without a restart reports false.
		m_restart = false;
	}

	/**
	 * A window background with zero alpha marks an activity themed as a dialog. Dialogs skip the
	 * drawer, the action bar setup and the overlay padding.
	 */
	public boolean isDialog()
	{
		return DrawableCompat.getAlpha(getWindowBackground()) == 0;
	}

	/**
	 * True only for an opaque black window background. It chooses the dark header image URL and
	 * the black advert background.
	 */
	public boolean isBlack()
	{
		return DrawableCompat.getColor(getWindowBackground()) == Color.BLACK;
	}

	public boolean isBlackByDefault()
	{
		return getPackageName().contains("appygeek");
	}

	public boolean isDebug()
	{
		return getSharedPreferences().getBoolean("debug", false);
	}

	public boolean isLeftpage()
	{
		return "acer".equals(getSource());
	}

	public boolean isBlinkfeed()
	{
		return "blinkfeed".equals(getSource());
	}

	public boolean isMinus1()
	{
		return false;
	}

	public boolean isRainbow()
	{
		return Rainbow.isRainbow(this);
	}

	public boolean isWiko()
	{
		return "wiko".equals(getSource());
	}

	/**
	 * Reads the language of the API locale, unlike isChinese, which reads the device default
	 * locale.
	 */
	public static boolean isChina()
	{
		return API.getLocale().getLanguage().equals("zh");
	}

	public static boolean isChinese()
	{
		return isZH();
	}

	public static boolean isSimplifiedChinese()
	{
		return isZH_CN();
	}

	public static boolean isTraditionalChinese()
	{
		return isZH_HK();
	}

	private static boolean isZH()
	{
		return Locale.getDefault().getLanguage().equals("zh");
	}

	private static boolean isZH_CN()
	{
		return Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE);
	}

	/**
	 * Any zh locale other than exactly zh_CN counts as traditional, for example zh_TW, zh_HK or a
	 * bare "zh".
	 */
	private static boolean isZH_HK()
	{
		return isZH() && ! isZH_CN();
	}

	public static boolean isIndia()
	{
		return API.getRegionId() == 15;
	}

	public static boolean isJapan()
	{
		return API.getRegionId() == 45;
	}
	
	/**
	 * Images load unless the data_control preference is on and the current connection is mobile
	 * data. Preference on over Wi-Fi gives true; preference on over mobile data gives false.
	 */
	public boolean shouldLoadImages()
	{
		boolean wifiOnly = Preferences.getSharedPreferences(this).getBoolean("data_control", false);
		return ! wifiOnly || ! NetworkUtils.isData();
	}
	
	public boolean shouldUseWebView()
	{
		return Preferences.getSharedPreferences(this).getBoolean("webview", false);
	}
	
	public int getWindowWidth()
	{
		int width = getWindowRect().width();
		return width;
	}

	/**
	 * Usable height below the action bar, for example a 1920 px window rect and a 168 px bar give
	 * 1752.
	 */
	public int getWindowHeight()
	{
		int height = getWindowRect().height();
		return height - getActionBarHeight();
	}

	/**
	 * Converts dp to px and truncates toward zero, for example 24 dp at density 2.625 gives 63 px.
	 */
	public int dip(int size)
	{
		return (int) (size * getResources().getDisplayMetrics().density);
	}

	/**
	 * When the content view fills the window and this is not a dialog, its background moves to the
	 * window and the view's own background is cleared, so only the window draws it.
	 */
	private void updateBackground()
	{
		View content = getContentView();
		Drawable background = content.getBackground();
		updateBackground(background);
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		// Dialogs keep the background on the content view, because their window background must
		// stay transparent for isDialog to hold.
		if (background != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT && lp.height == ViewGroup.LayoutParams.MATCH_PARENT && ! isDialog())
		{
			content.setBackgroundDrawable(null);
			setWindowBackground(background);
		}
	}

	/**
	 * Replaces, in place, the layers tagged center, centerCrop and centerInside with
	 * CenterDrawable wrappers in modes 0, 1 and 2. Backgrounds that are not layer lists are left
	 * unchanged.
	 */
	void updateBackground(Drawable background)
	{
		if (background instanceof LayerDrawable)
		{
			Drawable d = ((LayerDrawable) background).findDrawableByLayerId(R.id.center);
			if (d != null)
				((LayerDrawable) background).setDrawableByLayerId(R.id.center, new CenterDrawable(d, 0));
			Drawable dc = ((LayerDrawable) background).findDrawableByLayerId(R.id.centerCrop);
			if (dc != null)
				((LayerDrawable) background).setDrawableByLayerId(R.id.centerCrop, new CenterDrawable(dc, 1));
			Drawable di = ((LayerDrawable) background).findDrawableByLayerId(R.id.centerInside);
			if (di != null)
				((LayerDrawable) background).setDrawableByLayerId(R.id.centerInside, new CenterDrawable(di, 2));
		}
	}

	@Override
	public void setContentView(int resourceId)
	{
		// Dialog layouts get width -3 and wrap-content height with a title. For full screens these
		// values are not used.
		setContentView(resourceId, -3, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void setContentView(int resourceId, int width, int height, boolean title)
	{
		if (isDialog())
			super.setDialogContentView(resourceId, width, height, title);
		else
			super.setContentView(resourceId);
		// Cached views belong to the previous hierarchy, so the cache is emptied once the new
		// content is in place.
		VIEWS_HOLDER.clear();
		if (! isDialog())
		{
			// The drawer is built before initActionBar because addContentOverlay and
			// setStatusBarColor check m_drawer.
			if (m_drawerTag != null)
				_setupNavigationDrawer(m_drawerTag[0]);
			initActionBar();
		}
		updateBackground();
	}

	/**
	 * With a drawer present, added views go into the drawer's content area instead of the window
	 * root.
	 */
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		if (m_drawer != null)
			m_drawer.addContentView(view, params);
		else
			super.addContentView(view, params);
	}

	@Override
	public void setStatusBarColor(int color)
	{
		if (m_drawer != null)
			m_drawer.setStatusBarColor(color);
		else
			super.setStatusBarColor(color);
	}

	@Override
	public int getStatusBarColor()
	{
		return m_drawer != null ? m_drawer.getStatusBarColor() : super.getStatusBarColor();
	}

	//Navigation drawer
	private NavigationDrawer m_drawer = null;
	//This holder is used to setup the navigation drawer in setContentView()
	private Tag[] m_drawerTag = null;

	/**
	 * Only records the tag; the drawer is built on the next setContentView. The one-element array
	 * tells a null tag (home screen) apart from never having been called.
	 */
	public void setupNavigationDrawer(Tag tag)
	{
		m_drawerTag = new Tag[] { tag };
	}

	/**
	 * Child activities hosted inside another activity get no drawer. With a null tag, home is
	 * selected and the drawer toggle is enabled. With a tag, the toggle is off and the tag id is
	 * selected, with -1002 mapped to the save entry.
	 */
	private void _setupNavigationDrawer(Tag tag)
	{
		if (! isChild())
		{
			m_drawer = new NavigationDrawer(this);
			m_drawer.setDrawerEnabled(! isMinus1());
			m_drawer.setDrawerToggleEnabled(tag != null ? false : true);
			m_drawer.setDrawerListener(this);
			//Select the item
			if (tag == null)
				m_drawer.setSelectedItem(R.id.home);
			else
				m_drawer.setSelectedItem(tag.id == -1002 ? R.id.save : tag.id);
			//Rainbow
			if (tag != null)
			{
				// With a non-null tag, the layout must contain R.id.rainbow; it is shown only when
				// the tag reports isRainbow.
				View rainbow = findViewById(R.id.rainbow);
				rainbow.setVisibility(tag.isRainbow() ? View.VISIBLE : View.GONE);
			}
		}
	}

	public boolean isNavigationDrawerOpened()
	{
		return m_drawer != null && m_drawer.isOpened();
	}

	/**
	 * Set by openNavigationDrawer so the next drawer stats report shows the open came from code;
	 * reset once the report succeeds.
	 */
	private boolean m_toggle = false;

	public void openNavigationDrawer()
	{
		m_toggle = true;
		if (m_drawer != null)
			m_drawer.open();
	}

	public void closeNavigationDrawer()
	{
		if (m_drawer != null)
			m_drawer.close();
	}

	@Override
	public void onCreateItems()
	{
	}

	/**
	 * Rebuilds the whole drawer on each prepare, in this order: home, profile or sign-in entry,
	 * follow, saved, catalog, the special tags, the remaining favorites sorted by position, then
	 * settings and help. Nothing happens before the activity is created.
	 */
	@Override
	public void onPrepareItems()
	{
		if (isCreated())
		{
			//Navigation drawer
			m_drawer.removeAllItems();
			m_drawer.addItem(R.id.home, R.string.options_home, R.drawable.ic_btn_home, null, isNew(R.id.home));
			Account account = AccountManager.getAccount(this);
			if (account != null)
			{
				Drawable d = new DefaultIconDrawable(account);
				// Expert accounts get a 20 dp badge drawn over the default avatar in a two-layer
				// drawable.
				if (account.expert())
					d = new LayerDrawable(new Drawable[] { d, new ResizeDrawable(getResources().getDrawable(R.drawable.ic_expert), dip(20), dip(20)) });
				String url = API.getImageUrl(this, account.icon, dip(64), dip(64), 18);
				m_drawer.setProfile(R.id.profile, account.name(), d, url, account.rank(), new int[] { R.id.edit }, isNew(R.id.profile));
			}
			else
				m_drawer.addItem(R.id.account, R.string.options_account, R.drawable.ic_btn_account, null, isNew(R.id.account));
			m_drawer.addItem(R.id.follow, R.string.options_follow, R.drawable.ic_btn_follow_people, null, isNew(R.id.follow));
			m_drawer.addItem(R.id.save, R.string.tag_saved_news, R.drawable.ic_btn_save, null, isNew(R.id.save));
			m_drawer.addItem(R.id.catalog, R.string.options_catalog, R.drawable.ic_btn_catalog, null, isNew(R.id.catalog));
			m_drawer.addDivider(false);
			m_drawer.addSubheader(R.string.tab_home);
			// Includes fake tags, so the special ones can be pulled out below and not listed
			// twice.
			ArrayList<Tag> favorites = getFavorites(true);
			Collections.sort(favorites, new Tag.ORDER_BY_POSITION(this));
			// A special tag is listed only when API.getTagId maps it to a non-zero id.
			for (int i = 0; i < SPECIAL_TAGS.length; i++)
				if (API.getTagId(SPECIAL_TAGS[i]) != 0)
				{
					Tag tag = getFakeFavorite(SPECIAL_TAGS[i]);
					// Relies on Tag equality to drop the special tag from the ordinary list.
					favorites.remove(tag);
					Drawable icon = getResources().getDrawable(SPECIAL_ICONS[i]);
					// A null count hides the badge. A count is shown only with counters enabled, a
					// positive new count and an unsorted tag, and 100 is passed to
					// NumberFormat.ellipsize as the cap.
					String count = hasCounters() && tag.newCount > 0 && ! tag.isSorted() ? NumberFormat.ellipsize(tag.newCount, 100) : null;
					m_drawer.addItem(tag.id, tag.name, icon, count, isNew(tag.id));
				}
			for (Tag tag: favorites)
			{
				String url;
				// International tags show a flag icon; others show the tag's own media image,
				// requested at 24 dp square.
				if (tag.isInternational())
					url = API.getTagFlagIconUrl(tag);
				else
					url = tag.getMediaUrl();
				String count = hasCounters() && tag.newCount > 0 && ! tag.isSorted() ? NumberFormat.ellipsize(tag.newCount, 100) : null;
				m_drawer.addItem(tag.id, tag.name, API.getImageUrl(this, url, dip(24), dip(24), 34), count, isNew(tag.id));
			}
			m_drawer.addDivider(true);
			m_drawer.addItem(R.id.settings, R.string.options_settings, R.drawable.ic_btn_settings, null, isNew(R.id.settings));
			m_drawer.addItem(R.id.help, R.string.options_help, R.drawable.ic_btn_info, null, isNew(R.id.help));
			//WARNING: onOpenNavigationDrawer() can raise an IllegalStateException
			try {
				Stats.onOpenNavigationDrawer(m_toggle);
				m_toggle = false;
			}
			catch (IllegalStateException e) {}
		}
	}

	/**
	 * Ids without their own case are taken as favorite tag ids and open the flow through the
	 * interstitial path. The saved entry passes the -1002 tag, which startActivityWithInterstitial
	 * lets through without an advert.
	 */
	@Override
	public void onItemSelected(int id)
	{
		switch (id)
		{
			case R.id.account:
			case R.id.profile:
				startActivity(AccountActivity.class, null, 0, "menu");
				break;
			case R.id.help:
				startActivity(HelpActivity.class);
				break;
			case R.id.home:
				navigateUpTo(HomeActivity.class);
				break;
			case R.id.catalog:
				startActivity(CatalogActivity.class);
				break;
			case R.id.follow:
				startActivity(AccountActivity.class, Integer.valueOf(3));
				break;
			case R.id.save:
				startActivityWithInterstitial(FlowActivity.class, getFakeFavorite(-1002));
				break;
			case R.id.edit:
				startActivity(AccountActivity.class, Integer.valueOf(2));
				break;
			case R.id.settings:
				startActivity(SettingsActivity.class);
				break;
			case R.id.complete:
				startActivity(CompleteYourProfileActivity.class);
				break;
			default:
				startActivityWithInterstitial(FlowActivity.class, getFavorite(id));
				break;
		}
		// Recording the click here makes isNew false for this id from then on.
		setClicked(id);
	}

	public void setClicked(int id)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(this);
		// Stored under "menu." plus the numeric id, for example "menu.-1026".
		prefs.edit().putBoolean("menu." + id, true).apply();
	}

	public boolean isClicked(int id)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(this);
		return prefs.getBoolean("menu." + id, false);
	}

	public boolean isNew(int id)
	{
		// True only for ids listed in NEW_ITEMS that have never been clicked; every other id is
		// never new.
		return IntArray.indexOf(NEW_ITEMS, id) != -1 && ! isClicked(id);
	}

	//Swipe back
	public void setupSwipeBack()
	{
		// The layout must contain R.id.swipe_back. On tablets the swipe header and footer are
		// disabled instead of wired.
		SwipeBackLayout layout = (SwipeBackLayout) findViewById(R.id.swipe_back);
		if (shouldUseSwipeBack())
		{
			layout.setHeaderOffset(getActionBarHeight());
			layout.setOnBackListener(this);
			if (isBlinkfeed())
			{
				layout.setHeaderText(getAppName());
				layout.setFooterText(getAppName());
			}
		}
		else
		{
			layout.setHeaderEnabled(false);
			layout.setFooterEnabled(false);
		}
	}

	public boolean shouldUseSwipeBack()
	{
		return ! isTablet();
	}

	@Override
	public void onBack()
	{
		if (isBlinkfeed())
			navigateUpTo(HomeActivity.class);
		else
			onNavigateUp();
	}

	//Action bar buttons
	private static SparseIntArray m_flags;

	private final SparseArray<View> BUTTONS = new SparseArray<View>();
	public void setActionButton(int id)
	{
		View button = findViewById(id);
		if (button != null)
		{
			BUTTONS.put(id, button);
			button.setOnClickListener(this);
			button.setTag(true);
		}
	}

	/**
	 * Before the activity is created, the visibility is applied at once. After that, a change
	 * slides the button over 300 ms, and the Boolean view tag remembers the last state so that
	 * repeat calls do nothing.
	 */
	public void setActionButtonVisibility(int id, boolean visible)
	{
		View button = BUTTONS.get(id);
		if (button != null)
		{
			if (! isCreated())
			{
				button.setVisibility(visible ? View.VISIBLE : View.GONE);
				button.setTag(visible);
			}
			else
			{
				// The tag must be the Boolean written by setActionButton or by this method.
				boolean old = (Boolean) button.getTag();
				if (visible != old)
				{
					// Left and right buttons slide sideways by 1.5 of their width; any other
					// button slides vertically by 1.5 of its height. For example, showing
					// R.id.left starts at dx -1.5 and moves into place.
					boolean lr = id == R.id.left || id == R.id.right;
					float dx = ! lr ? 0.0f : (id == R.id.left ? -1.5f : +1.5f);
					float dy = ! lr ? 1.5f : 0.0f;
					if (visible)
					{
						Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, dx, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, dy, TranslateAnimation.ABSOLUTE, 0);
						anim.setDuration(300);
						button.setVisibility(View.VISIBLE);
						button.startAnimation(anim);
					}
					else
					{
						Animation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, dx, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, dy);
						anim.setDuration(300);
						button.startAnimation(anim);
						// The hide animation starts before the view is set to GONE; the stored tag
						// then records the new state.
						button.setVisibility(View.GONE);
					}
					button.setTag(visible);
				}
			}
		}
	}

	/**
	 * Positive hits are cached only for CACHEABLE_IDS. A missing action_bar is cached as the NULL
	 * sentinel, so screens without one skip the tree search next time. Only that id is cached when
	 * missing.
	 */
	@Override
	public View findViewById(int id)
	{
		View view = VIEWS_HOLDER.get(id);
		if (view != null)
			view = view != NULL ? view : null;
		else
		{
			view = super.findViewById(id);
			// The sentinel is stored only for R.id.action_bar; other missing ids are searched
			// again on every call.
			if (view == null && id == R.id.action_bar)
				VIEWS_HOLDER.put(id, NULL);
			if (view != null && IntArray.indexOf(CACHEABLE_IDS, id) != -1)
				VIEWS_HOLDER.put(id, view);
		}
		return view;
	}

	/**
	 * Sentinel compared by identity and never returned to callers. It is created with the
	 * application context, so it does not hold a reference to this activity.
	 */
	private final View NULL = new View(Application.getInstance());

	/**
	 * Per-instance view cache keyed by id; it holds either real views or NULL.
	 */
	private final SparseArray<View> VIEWS_HOLDER = new SparseArray<View>();

	//Content overlay compatibility with API < 21
	private void addContentOverlay()
	{
		if (m_drawer != null)
			getContentOverlay().setVisibility(View.VISIBLE);
		else
			WindowUtils.addContentOverlay(this, 0);
	}

	private View getContentOverlay()
	{
		return WindowUtils.getContentOverlay(this);
	}

	//Action bar
	public SliderTabStrip getTabsBar()
	{
		// The layout must contain R.id.tabs_bar for hasTabs to work.
		return (SliderTabStrip) findViewById(R.id.tabs_bar);
	}

	public int getTabsBarHeight()
	{
		return getResources().getDimensionPixelSize(R.dimen.tabs_bar_height);
	}

	public boolean hasTabs()
	{
		return getTabsBar().getVisibility() == View.VISIBLE;
	}

	/**
	 * A child activity looks up the refresh layout in its parent, since the parent owns the shared
	 * chrome.
	 */
	public SwipeRefreshLayout getRefreshLayout()
	{
		return (SwipeRefreshLayout) (isChild() ? getParent() : this).findViewById(R.id.refresh_layout);
	}

	/**
	 * The support toolbar path goes through _initActionBar. Otherwise a layout view
	 * R.id.action_bar_ is wired by hand: the up button click, the title text, and a gradient scrim
	 * twice the action bar height.
	 */
	private void initActionBar()
	{
		if (getSupportToolbar() != null)
			_initActionBar();
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				//Listen to UP navigation
				View home = actionBar.findViewById(R.id.home_as_up);
				if (home != null)
					home.setOnClickListener(this);
				//Set title
				TextView title = (TextView) actionBar.findViewById(R.id.title);
				if (title != null)
					title.setText(getTitle());
				//Set scrim gradient
				ImageView scrim = (ImageView) findViewById(R.id.action_bar_scrim);
				if (scrim != null)
					scrim.setImageDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM));
				if (scrim != null)
					scrim.getLayoutParams().height = getActionBarHeight() * 2;
			}
		}
	}

	/**
	 * The toolbar path serves only top-level activities. Every setter below otherwise falls back
	 * to the views inside R.id.action_bar_.
	 */
	public boolean isActionBarEnabled()
	{
		return ! isChild() && getSupportToolbar() != null;
	}

	public void setActionBarElevation(float elevation)
	{
		if (isActionBarEnabled())
			_setActionBarElevation(elevation);
	}

	public void setActionBarAlpha(float alpha)
	{
		if (isActionBarEnabled())
			_setActionBarAlpha(alpha);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				Drawable background = actionBar.getBackground();
				// The background alpha follows alpha linearly, but the title and scrim use its
				// cube, so they fade sooner. For example, 0.5 gives background alpha 127 and title
				// alpha 0.125.
				background.mutate().setAlpha((int) (255 * alpha));
				//Title
				TextView title = (TextView) actionBar.findViewById(R.id.title);
				title.setAlpha(alpha * alpha * alpha);
				//Scrim
				ImageView scrim = (ImageView) findViewById(R.id.action_bar_scrim);
				if (scrim != null)
					scrim.setAlpha(alpha * alpha * alpha);
			}
		}
	}

	public void setActionBarLogo(Drawable logo)
	{
		if (isActionBarEnabled())
			_setActionBarLogo(logo);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				ImageView _logo = (ImageView) actionBar.findViewById(R.id.logo);
				_logo.setImageDrawable(logo);
			}
		}
	}

	public void setActionBarTitle(String title)
	{
		setActionBarTitle(title, null);
	}

	public void setActionBarTitle(String title, String subtitle)
	{
		if (isActionBarEnabled())
			_setActionBarTitle(title, subtitle);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				TextView _title = (TextView) actionBar.findViewById(R.id.title);
				_title.setText(title);
			}
		}
	}

	public void setActionBarHeader(String url, String _url)
	{
		if (isActionBarEnabled())
			_setActionBarHeader(url, _url);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				ImageView header = (ImageView) actionBar.findViewById(R.id.header);
				// Dark themes take the second URL. The title is set INVISIBLE, not GONE, so it
				// keeps its layout space under the header image.
				ImageViewUtils.setImageBitmap(header, isBlack() ? _url : url);
				header.setVisibility(View.VISIBLE);
				((TextView) actionBar.findViewById(R.id.title)).setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setActionBarVisibility(boolean visible)
	{
		if (isActionBarEnabled())
			_setActionBarVisibility(visible);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			int visibility = visible ? View.VISIBLE : View.GONE;
			if (actionBar != null)
			{
				ImageView scrim = (ImageView) findViewById(R.id.action_bar_scrim);
				if (visibility == View.VISIBLE)
				{
					AnimationUtils.show(actionBar, false);
					if (scrim != null)
						AnimationUtils.show(scrim, false);
				}
				else
				{
					AnimationUtils.hide(actionBar, true);
					if (scrim != null)
						AnimationUtils.hide(scrim, true);
				}
			}
		}
	}

	public void setActionBarOffset(int offset)
	{
		// Child activities forward the offset to the parent, which owns the bar. Without a toolbar
		// the call does nothing.
		if (isChild())
			((BaseActivity) getParent()).setActionBarOffset(offset);
		else if (isActionBarEnabled())
			_setActionBarOffset(offset, false);
	}

	public int getActionBarOffset()
	{
		// Returns 0 when there is no toolbar, so callers can always subtract it.
		return (int) (isChild() ? ((BaseActivity) getParent()).getActionBarOffset() : isActionBarEnabled() ? _getActionBarOffset() : 0);
	}

	public void setActionBarCounter(int index, int size)
	{
		if (isActionBarEnabled())
			_setActionBarCounter(index, size);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				TextView count = (TextView) actionBar.findViewById(R.id.count);
				// Shows index/size, with 1000 passed as the ellipsize cap, or a placeholder when
				// size is 0 or negative.
				count.setText(size > 0 ? index + "/" + NumberFormat.ellipsize(size, 1000) : "…/…");
			}
		}
	}

	public void setActionBarCounterVisibility(boolean visible)
	{
		if (isActionBarEnabled())
			_setActionBarCounterVisibility(visible);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				TextView count = (TextView) actionBar.findViewById(R.id.count);
				count.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void setActionBarButton(int id, int labelId, int iconId)
	{
		Drawable icon = getResources().getDrawable(iconId);
		setActionBarButton(id, getString(labelId), icon);
	}

	/**
	 * The label goes into the button tag so TOOLTIP can show it on long press. When isMinus1 is
	 * true, no button is set at all.
	 */
	public void setActionBarButton(int id, String label, Drawable icon)
	{
		if (! isMinus1())
		{
			if (isActionBarEnabled())
				_setActionBarButton(id, label, icon);
			else
			{
				ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
				if (actionBar != null)
				{
					ImageButton button = (ImageButton) actionBar.findViewById(id);
					if (button != null)
					{
						button.setImageDrawable(icon);
						button.setOnClickListener(this);
						button.setTag(label);
						button.setOnLongClickListener(TOOLTIP);
					}
				}
			}
		}
	}

	public void setActionBarButtonVisibility(int id, boolean visible)
	{
		if (isActionBarEnabled())
			_setActionBarButtonVisibility(id, visible);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				ImageButton button = (ImageButton) actionBar.findViewById(id);
				if (button != null)
					button.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void setActionBarButtonChecked(int id, boolean checked)
	{
		if (isActionBarEnabled())
			_setActionBarButtonChecked(id, checked);
		else
		{
			ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
			if (actionBar != null)
			{
				ImageButton button = (ImageButton) actionBar.findViewById(id);
				// Switches the stateful image between its checked and unchecked frames without
				// replacing the drawable.
				if (button != null)
					button.setImageState(checked ? STATE_CHECKED : STATE_UNCHECKED, true);
			}
		}
	}

	/**
	 * Shared long-press handler. It reads the label from the view tag; a missing tag appears as
	 * the text "null" because of string concatenation.
	 */
	private final View.OnLongClickListener TOOLTIP = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view)
		{
			showTooltip(view, "" + view.getTag());
			return true;
		}
	};

	/**
	 * TOP|RIGHT gravity measures x from the right edge of the window, so the offset is the window
	 * width minus the button's centre x. For example, window 1080 and a button at x 900 with width
	 * 120 give offset 120, which puts the toast's right edge at the button centre.
	 */
	public void showTooltip(View view, String text)
	{
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		int width = view.getWidth();
		int height = view.getHeight();
		Toast tooltip = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		tooltip.setGravity(Gravity.TOP | Gravity.RIGHT, getWindowWidth() - (xy[0] + width / 2), xy[1] + height / 2);
		tooltip.show();
	}

	/**
	 * Pushes content below an overlaid action bar with top padding and turns off clipping, so
	 * scrolling content can still pass under the bar. Dialogs are left unchanged.
	 */
	public void fitsActionBarOverlay(View view)
	{
		fitsActionBarOverlay(view, getActionBarHeight());
	}

	public void fitsActionBarOverlay(View view, int height)
	{
		if (! isDialog())
		{
			// Padding is added to any existing padding, so calling this twice on the same view
			// doubles the offset.
			ViewUtils.addPadding(view, 0, height, 0, 0);
			if (view instanceof ViewGroup)
				((ViewGroup) view).setClipToPadding(false);
		}
	}

	public void fitsActionBarOverlay(ViewGroup view, boolean children, int ... resourceIds)
	{
		fitsActionBarOverlay(view, getActionBarHeight(), children, resourceIds);
	}

	/**
	 * With children set, only direct children are padded, except those whose ids appear in
	 * resourceIds. Grandchildren are not visited.
	 */
	public void fitsActionBarOverlay(ViewGroup view, int height, boolean children, int ... resourceIds)
	{
		if (children)
		{
			int l = view.getChildCount();
			for (int i = 0; i < l; i ++)
			{
				View child = view.getChildAt(i);
				if (IntArray.indexOf(resourceIds, child.getId()) == -1)
					fitsActionBarOverlay(child, height);
			}
		}
		else
			fitsActionBarOverlay(view, height);
	}

	/**
	 * Skips the work when the color is unchanged. m_color is also read by addActionItem, so icons
	 * added later get the current tint.
	 */
	private void setTitleIconsColor(int color)
	{
		if (color != m_color)
		{
			m_color = color;
			//Navigation icon
			setNavigationIconColor(color);
			//Action menu
			if (m_menu != null)
				setActionMenuIconsColor(m_menu, color);
			//Overflow menu
			setOverflowIconColor(color);
		}
	}

	/**
	 * Uses the toolbar path only; colorize passes a null icon through unchanged.
	 */
	private void setNavigationIconColor(int color)
	{
		Drawable icon = getSupportToolbar().getNavigationIcon();
		getSupportToolbar().setNavigationIcon(colorize(icon, color));
	}

	private void setActionMenuIconsColor(Menu menu, int color)
	{
		int l = menu.size();
		for (int i = 0; i < l; i ++)
		{
			MenuItem item = menu.getItem(i);
			item.setIcon(colorize(item.getIcon(), color));
		}
	}

	private void setOverflowIconColor(int color)
	{
		ImageView overflow = (ImageView) findViewById(R.id.action_bar_overflow_button);
		if (overflow != null)
			overflow.setColorFilter(color);
	}

	private int m_color = Color.TRANSPARENT;

	/**
	 * Toolbar button state keyed by id. Every menu invalidation rebuilds the action items from
	 * this map in its own order, so a change here shows only after supportInvalidateOptionsMenu.
	 */
	private final ArrayMap<Integer, OptionsItem> ITEMS = new ArrayMap<Integer, OptionsItem>();

	/**
	 * Model of one toolbar action button. Checkable is inferred from a stateful icon, so check
	 * state needs a drawable with a checked frame.
	 */
	private static class OptionsItem
	{
		public int id;
		public String label;
		public Drawable icon;
		public boolean checkable = false;
		public boolean checked = false;
		public boolean visible = true;

		public OptionsItem(int id, String label, Drawable icon)
		{
			this.id = id;
			this.label = label;
			this.icon = icon;
			this.checkable = icon != null && icon.isStateful();
			this.checked = false;
		}
	}

	/**
	 * Action bar state kept between alpha updates: the full elevation, the last alpha, the opaque
	 * status bar color, and the optional two-image header.
	 */
	private float m_elevation = 0.0f;
	private float m_alpha = 1.0f;
	private int m_statusBarColor = Color.TRANSPARENT;
	private Drawable m_background = null;
	private ImageView m_scrim = null;
	private FrameLayout m_header = null;
	private Menu m_menu = null;
	/**
	 * Set when the menu callbacks run before creation; onPostCreate then invalidates the menu
	 * once.
	 */
	private boolean m_invalidateOptionsMenuNeeded = false;

	/**
	 * A child activity hides its own bar. A top-level one resets the buttons, the cached tint and
	 * the header, rebuilds the bar drawables, then applies full opacity.
	 */
	private void _initActionBar()
	{
		if (isChild())
			getSupportActionBar().hide();
		else
		{
			//Initialize action bar
			if (ITEMS.size() > 0)
			{
				// Buttons from the previous content view would otherwise remain, since ITEMS
				// outlives setContentView.
				ITEMS.clear();
				supportInvalidateOptionsMenu();
			}
			// Resetting to transparent forces setTitleIconsColor to recolor the icons during the
			// setActionBarAlpha call below.
			m_color = Color.TRANSPARENT;
			m_header = null;
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			// Mutated so later alpha changes do not alter other users of the same theme drawable.
			m_background = ResourcesUtils.getDrawable(this, R.attr.windowTitleBackground).mutate();
			m_elevation = getResources().getDimensionPixelOffset(R.dimen.action_bar_elevation);
			//Set scrim gradient
			m_scrim = (ImageView) findViewById(R.id.action_bar_scrim);
			if (Config.API_LEVEL < 21)
			{
				//Initialize content overlay
				addContentOverlay();
			}
			setActionBarAlpha(1.0f);
		}
	}

	/**
	 * Before API 21, with no drawer and zero elevation, the content overlay is moved down by the
	 * tabs bar height. Alpha is then reapplied so the new elevation takes effect.
	 */
	private void _setActionBarElevation(float elevation)
	{
		m_elevation = elevation;
		if (elevation == 0.0f && m_drawer == null && API_LEVEL < 21)
		{
			ViewUtils.setMargins(getContentOverlay(), 0, getTabsBarHeight(), 0, 0);
		}
		setActionBarAlpha(m_alpha);
	}

	/**
	 * a is the bar opacity from 0 to 255, and _a is its complement, used for the scrim and the
	 * header image underneath.
	 */
	private void _setActionBarAlpha(float alpha)
	{
		int a = (int) (255 * alpha), _a = 255 - a;
		//Status bar
		if (m_alpha == 1.0f)
			m_statusBarColor = getStatusBarColor();
		// The status bar color is captured only while the bar is fully opaque, so a fade does not
		// overwrite it with a blended value. It is then blended by alpha toward the inverse status
		// color. For example, alpha 1 keeps the captured color.
		int statusBarColor = ColorUtils.lerp(getResources().getColor(R.color.status_background_inverse), m_statusBarColor, alpha);
		setStatusBarColor(statusBarColor);
		//Show/Hide background and scrim
		m_background.setAlpha(a);
		getSupportActionBar().setBackgroundDrawable(m_background);
		// The scrim fades in as the bar fades out; at alpha 0.5, the bar gets 127 and the scrim
		// 128.
		if (m_scrim != null)
			m_scrim.setAlpha(_a);
		//Apply elevation with alpha3
		float alpha3 = alpha * alpha * alpha;
		// The elevation scales with the cube of alpha, for example 8 px at alpha 0.5 becomes 1 px.
		getSupportActionBar().setElevation(m_elevation * alpha3);
		//Apply content overlay with alpha3
		if (Config.API_LEVEL < 21)
			getContentOverlay().setAlpha(alpha3);
		//Swap content
		if (m_header != null)
		{
			((ImageView) m_header.getChildAt(0)).setAlpha(_a);
			((ImageView) m_header.getChildAt(1)).setAlpha(a);
			// The two header images cross-fade: child 0 takes _a and child 1 takes a. Setting the
			// view again applies the change.
			getSupportActionBar().setCustomView(m_header);
		}
		//Title
		int titleColor = ResourcesUtils.getColor(this, R.attr.windowTitleTextColor);
		// Title, subtitle and icon colors are each blended by alpha between white and the theme
		// color.
		titleColor = ColorUtils.lerp(Color.WHITE, titleColor, alpha);
		getSupportToolbar().setTitleTextColor(titleColor);
		//Subtitle
		int subtitleColor = 0x80000000 | ResourcesUtils.getColor(this, R.attr.windowTitleTextColor) & 0x00ffffff;
		subtitleColor = ColorUtils.lerp(Color.WHITE, subtitleColor, alpha);
		getSupportToolbar().setSubtitleTextColor(subtitleColor);
		//Icons
		int iconColor = ResourcesUtils.getColor(this, R.attr.windowTitleButtonColor);
		iconColor = ColorUtils.lerp(Color.WHITE, iconColor, alpha);
		setTitleIconsColor(iconColor);
		//Save
		m_alpha = alpha;
	}

	/**
	 * Replaces the title with a custom logo view padded 8 dp above and below; up navigation stays
	 * on.
	 */
	private void _setActionBarLogo(Drawable logo)
	{
		ImageView custom = new ImageView(this);
		custom.setImageDrawable(logo);
		custom.setScaleType(ImageView.ScaleType.FIT_START);
		custom.setAdjustViewBounds(true);
		custom.setPadding(0, dip(8), 0, dip(8));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setCustomView(custom);
	}

	private void _setActionBarTitle(String title, String subtitle)
	{
		// When isBlinkfeed() is true and there is no subtitle, the given title moves into the
		// subtitle and the app name becomes the title.
		if (isBlinkfeed() && subtitle == null)
		{
			subtitle = title;
			title = getAppName();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
	}

	/**
	 * Builds two stacked header images that _setActionBarAlpha cross-fades. Child 0 always gets
	 * the dark URL; child 1 gets whichever URL suits the theme.
	 */
	private void _setActionBarHeader(String url, String _url)
	{
		FrameLayout custom = new FrameLayout(this);
		custom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		custom.setPadding(0, dip(8), 0, dip(8));
			ImageView header = new ImageView(this);
			header.setScaleType(ImageView.ScaleType.FIT_START);
			custom.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ImageView _header = new ImageView(this);
			_header.setScaleType(ImageView.ScaleType.FIT_START);
			custom.addView(_header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The starting alphas match a fully opaque bar: the top image is shown and the underlying
		// one hidden.
		header.setAlpha(0);
		_header.setAlpha(255);
		m_header = custom;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setCustomView(custom);
		ImageViewUtils.setImageBitmap(header, _url);
		ImageViewUtils.setImageBitmap(_header, isBlack() ? _url : url);
	}

	private void _setActionBarVisibility(boolean visible)
	{
		// Hiding slides the bar up by its full height; the move runs only when the current offset
		// differs.
		int offset = visible ? 0 : - getActionBarHeight();
		if (offset != (int) getActionBarOffset())
			_setActionBarOffset(offset, true);
	}

	/**
	 * Moves the bar container, and before API 21 without a drawer also the content overlay, so the
	 * two stay aligned.
	 */
	private void _setActionBarOffset(int offset, boolean animate)
	{
		View actionBar = findViewById(R.id.action_bar_container);
		ViewUtils.setTranslationY(actionBar, offset, animate);
		if (m_drawer == null && Config.API_LEVEL < 21)
			ViewUtils.setTranslationY(getContentOverlay(), offset, animate);
	}

	private int _getActionBarOffset()
	{
		View actionBar = findViewById(R.id.action_bar_container);
		return (int) actionBar.getTranslationY();
	}

	/**
	 * Does nothing until setActionBarCounterVisibility(true) has added the counter item.
	 */
	private void _setActionBarCounter(int index, int size)
	{
		OptionsItem item = ITEMS.get(R.id.count);
		if (item != null)
		{
			item.label = size > 0 ? index + "/" + NumberFormat.ellipsize(size, 1000) : "…/…";
			supportInvalidateOptionsMenu();
		}
	}

	private void _setActionBarCounterVisibility(boolean visible)
	{
		if (visible)
		{
			// The counter item has id Menu.NONE and an empty label until setActionBarCounter fills
			// it in.
			OptionsItem item = new OptionsItem(Menu.NONE, "", null);
			ITEMS.add(Menu.NONE, R.id.count, item);
			supportInvalidateOptionsMenu();
		}
		else
		{
			ITEMS.remove(R.id.count);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * put replaces any item with the same id, so calling this again resets its visible and checked
	 * state.
	 */
	private void _setActionBarButton(int id, String label, Drawable icon)
	{
		OptionsItem item = new OptionsItem(id, label, icon);
		ITEMS.put(id, item);
		supportInvalidateOptionsMenu();
	}

	private void _setActionBarButtonVisibility(int id, boolean visible)
	{
		OptionsItem item = ITEMS.get(id);
		if (item != null)
		{
			item.visible = visible;
			supportInvalidateOptionsMenu();
		}
	}

	private void _setActionBarButtonChecked(int id, boolean checked)
	{
		OptionsItem item = ITEMS.get(id);
		if (item != null)
		{
			item.checked = checked;
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * API 19 and later hide the status and navigation bars in immersive mode; older versions only
	 * dim them with low-profile mode.
	 */
	public void setNavigationBarVisibility(boolean visible)
	{
		if (visible)
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		else if (API_LEVEL >= 19)
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
		else
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	public void fitsSystemWindows(View actionBar, View bottomBar)
	{
		//Mirror android:fitSystemWindows for API >= 19 and action bar at bottom
		if (API_LEVEL >= 19)
		{
			// Adds the window insets as padding: the top bar gets left, top and right; the bottom
			// bar gets left, right and bottom.
			Rect insets = WindowUtils.getWindowInsets(this);
			if (actionBar != null)
				ViewUtils.addPadding(actionBar, insets.left, insets.top, insets.right, 0);
			if (bottomBar != null)
				ViewUtils.addPadding(bottomBar, insets.left, 0, insets.right, insets.bottom);
		}
	}

	// Session count
	public int getSessionCount()
	{
		return SplashActivity.getSessionCount(this);
	}

	public boolean isUpdateSession()
	{
		return SplashActivity.isUpdateSession(this);
	}

	// Billing
	public static boolean isMarketSupported(Context context)
	{
		return false;
	}

	public static void openDetails(Context context)
	{
		platformRequest(context, Market.getDetailsUri(context));
	}

	private static BillingClient m_billing = null;

	public static boolean isBillingSupported(Context context)
	{
		return false;
	}

	/**
	 * Lazy static singleton, built with whichever context asks first.
	 */
	public static BillingClient getBillingClient(Context context)
	{
		if (m_billing == null)
			m_billing = new BillingClientImplV3(context);
		return m_billing;
	}

	/**
	 * Premium, which suppresses every advert path below, holds if any one test passes. For
	 * example, with premium_sessions at 3, session 2 is premium and session 4 is not, unless
	 * another test holds.
	 */
	public boolean isPremium()
	{
		return isUpdateSession() ||
				getSessionCount() <= API.getInt("premium_sessions") ||
				isSubscribed(this) ||
				Preferences.getSharedPreferences(this).getBoolean("premium", false);
	}

	public static boolean isSubscribed(Context context)
	{
		return false;
	}

	public static String getSubscriptionStatus(Context context)
	{
		return context.getString(isSubscribed(context) ? R.string.subscribed_forever : R.string.not_subscribed);
	}

	//Interstitial
	public void startActivityWithInterstitial(final Class activityClass, final Tag tag)
	{
		// Only FlowActivity is accepted. A null tag starts nothing.
		if (activityClass.equals(FlowActivity.class))
			;
		else
			throw new IllegalArgumentException();
		if (tag != null)
		{
			// Premium users, the saved-news tag and an active interstitial cap go straight to the
			// flow.
			if (isPremium() || tag.id == -1002 || InterstitialActivity.isCapping())
				onActivityResult(RESULT_OK, tag);
			else
			{
				// The interstitial runs only if the server lists adverts for the FlowInterstitial
				// slot and this tag; otherwise the flow opens at once.
				final ArrayList<Advert> adverts = API.getAdverts(this, "FlowInterstitial", tag);
				if (adverts.size() > 0)
					startActivityForResult(InterstitialActivity.class, adverts, tag);
				else
					onActivityResult(RESULT_OK, tag);
			}
		}
	}

	private void startActivityForResult(Class activityClass, Object arg, final Tag tag)
	{
		// One-shot listener that removes itself after the first result. It does not check the
		// request code, so it reacts to whichever result this activity receives next.
		addOnActivityResultListener(new OnActivityResultListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				BaseActivity.this.onActivityResult(resultCode, tag);
				removeOnActivityResultListener(this);
			}
		});
		Intent intent = new Intent(this, activityClass);
		// The argument travels as a ParcelableReference under the extra "arg0".
		intent.putExtra("arg0", new ParcelableReference(this, arg));
		startActivityForResult(intent, 0);
	}

	private void onActivityResult(int resultCode, Tag tag)
	{
		// Only RESULT_CANCELED stops the flow. A FlowActivity finishes itself after starting the
		// new flow, so flows do not stack.
		if (resultCode != RESULT_CANCELED)
		{
			startActivity(FlowActivity.class, tag);
			if (this instanceof FlowActivity)
				finish();
		}
	}

	//Advert
	private static ArrayList<String> getKeywords(ArrayList<Tag> tags)
	{
		// Keeps the first occurrence of each non-special tag name, in list order.
		ArrayList<String> keywords = new ArrayList<String>();
		for (Tag tag: tags)
			if (! tag.isSpecial() && ! keywords.contains(tag.name))
				keywords.add(tag.name);
		return keywords;
	}

	/**
	 * Advert state: m_running is the view still loading, m_adview is the one on screen, and
	 * m_pending is a list queued while another load runs; an empty list means clear the banner.
	 * The first three fields keep the last arguments so the advert can be re-requested on resume
	 * or after an abort.
	 */
	private int m_resourceId;
	private boolean m_autorefresh;
	private ArrayList<Tag> m_keywords;
	private ArrayList<Advert> m_adverts;
	private AdvertView m_running;
	private AdvertView m_adview;
	private ArrayList<Advert> m_pending;
	private Runnable m_lastMessage;

	public boolean setupAdvert(int resourceId, ArrayList<Advert> adverts, ArrayList<Tag> tags, boolean autorefresh)
	{
		// Premium turns any request into a clear.
		if (isPremium())
			adverts = null;
		boolean success = false;
		if (! isChild())
		{
			//Store arguments for pause/resume
			m_resourceId = resourceId;
			m_autorefresh = autorefresh;
			m_keywords = tags;
			if (m_running != null)
			{
				// A newer request replaces the queued one, and the replaced one is reported as
				// aborted.
				if (m_pending != null && m_pending.size() > 0)
				{
					Log.d("Pending advert aborted!");
					Stats.onAdvertRequest(m_pending.get(0), false, "Abort", 0);
				}
				Log.d("Pending advert request...");
				// While a load runs, the new list is only queued. The running listener sees
				// m_pending and aborts, and onAdvertAborted then starts the queued list.
				m_pending = adverts != null ? adverts : new ArrayList<Advert>();
				success = true;
			}
			else if (adverts == null || adverts.size() == 0)
			{
				clearAdvert();
			}
			else
			{
				if (! NetworkUtils.isConnected())
				{
					Log.d("Offline advert request!");
					Stats.onAdvertRequest(adverts.get(0), false, "Offline", 0);
				}
				else
				{
					// The start time is fixed here, so the time reported at the end covers every
					// advert tried in the waterfall.
					setupAdvert(resourceId, adverts, tags != null ? getKeywords(tags) : null, 0, System.currentTimeMillis());
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Waterfall over adverts, starting at ofs. A failure moves on to ofs + 1 with the same start
	 * time, until one loads or the list runs out. For example, with three adverts where the first
	 * two fail, the third is shown or onAdvertFailed reports the total time.
	 */
	private void setupAdvert(final int resourceId, final ArrayList<Advert> adverts, final ArrayList<String> keywords, final int ofs, final long start)
	{
		AdvertListener listener = new AdvertListener() {

			@Override
			public void onSuccess(final AdvertView adview)
			{
				// A view that is no longer m_running has been superseded or aborted, so its late
				// result is discarded.
				if (m_running != adview)
				{
					adview.detach();
					onAdvertDestroyed(adview);
				}
				else if (m_pending != null)
				{
					adview.detach();
					onAdvertAborted(adview);
				}
				else
				{
					// The banner already on screen is removed before the new one is shown.
					clearAdvert();
					adview.setVisibility(View.VISIBLE);
					m_adview = adview;
					m_adverts = adverts;
					onAdvertLoaded(adview, getRequestTime(start));
				}
			}

			@Override
			public void onFailure(final AdvertView adview)
			{
				if (m_running != adview)
				{
					adview.detach();
					onAdvertDestroyed(adview);
				}
				else if (m_pending != null)
				{
					adview.detach();
					onAdvertAborted(adview);
				}
				else
				{
					if (ofs + 1 < adverts.size())
					{
						adview.detach();
						Log.d("Advert " + (adview.isTimeout() ? "timeout!" : "KO (" + adview.getRequestTime() + "ms)"));
						//Try next advert
						setupAdvert(resourceId, adverts, keywords, ofs + 1, start);
					}
					else
					{
						clearAdvert();
						adview.detach();
						m_adview = null;
						m_adverts = adverts;
						onAdvertFailed(adview, getRequestTime(start));
					}
				}
			}
		};
		//Create
		final Advert advert = adverts.get(ofs);
		// Created hidden and tagged with its Advert, so getAdvert and the stats can find it later.
		m_running = AdvertView.createAdvertView(this, advert.id, Advert.getType(advert.type));
		m_running.setBackgroundColor(! isBlack() ? Color.WHITE : Color.BLACK);
		m_running.setKeywords(keywords);
		m_running.setListener(listener);
		m_running.setVisibility(View.GONE);
		m_running.setTag(advert);
		ViewGroup parent = (ViewGroup) findViewById(resourceId);
		if (parent != null)
			m_running.attach(parent);
		//Request
		final AdvertView adview = m_running;
		// The request is posted so it runs after attachment. It re-checks that the view is still
		// current, because a newer request may have replaced it meanwhile.
		post(new Runnable() {

			@Override
			public void run()
			{
				if (m_running == adview)
				{
					Log.d("Requesting advert " + (ofs + 1) + "/" + adverts.size() + " (" + m_running.getName() + " info1=" + advert.info1 + " info2=" + advert.info2 + ")");
					Stats.onAdvertRequest(advert, false, null, 0);
					m_running.request(advert.info1, advert.info2);
				}
			}
		});
	}

	public Advert getAdvert()
	{
		return m_adview != null ? (Advert) m_adview.getTag() : null;
	}

	private void pauseAdvert()
	{
		if (m_adview != null)
			m_adview.pause();
	}

	private void clearAdvert()
	{
		if (m_adview != null)
		{
			m_adview.detach();
			m_adview = null;
			m_adverts = null;
		}
	}

	private int getRequestTime(long start)
	{
		return (int) (System.currentTimeMillis() - start);
	}

	/**
	 * Clearing m_running lets the next setupAdvert start at once instead of queueing.
	 */
	protected void onAdvertLoaded(AdvertView adview, int time) {
		Log.d("Advert OK (" + adview.getRequestTime() + "ms) -> " + time + "ms");
		Advert advert = (Advert) adview.getTag();
		Stats.onAdvertRequest(advert, true, adview.getName(), time);
		m_running = null;
	}

	/**
	 * Restarts with the queued list; an empty queued list ends in clearAdvert through the public
	 * setupAdvert.
	 */
	protected void onAdvertAborted(AdvertView adview)
	{
		Log.d("Advert aborted!");
		Stats.onAdvertRequest((Advert) adview.getTag(), false, "Abort", 0);
		m_running = null;
		ArrayList<Advert> adverts = m_pending;
		m_pending = null;
		setupAdvert(m_resourceId, adverts, m_keywords, m_autorefresh);
	}

	protected void onAdvertFailed(AdvertView adview, int time)
	{
		Log.d("Advert " + (adview.isTimeout() ? "timeout!" : "KO (" + adview.getRequestTime() + "ms)") + " -> " + time + "ms");
		Advert advert = (Advert) adview.getTag();
		Stats.onAdvertRequest(advert, false, adview.isTimeout() ? "Timeout" : "Failure", time);
		m_running = null;
	}

	/**
	 * Used for late results from superseded views, which were already reported when they were
	 * aborted.
	 */
	protected void onAdvertDestroyed(AdvertView adview)
	{
		Log.d("Advert already aborted...");
		//onAdvertAborted() already done!
		m_running = null;
	}

	/**
	 * Pauses the shown advert and stops speech without shutting the engine down, so speech can
	 * start again after resume.
	 */
	@Override
	protected void onPause()
	{
		pauseAdvert();
		stopSpeak(false);
		super.onPause();
	}

	/**
	 * After a restart with autorefresh on and nothing loading, the last shown list is requested
	 * again. If that list is null, the call clears the banner.
	 */
	protected void onResume(boolean restart)
	{
		super.onResume();
		if (restart && m_autorefresh && m_running == null)
			setupAdvert(m_resourceId, m_adverts, m_keywords, m_autorefresh);
		WizardActivity.setRequired(this, false);
		m_called = true;
	}

	/**
	 * Set only by onResume(boolean); the final onResume checks it.
	 */
	private boolean m_called = false;

	/**
	 * Requesting null while a load runs queues an empty list. The explicit abort below then runs
	 * that list, which ends in clearAdvert. Speech is shut down and the pending delayed read
	 * report is cancelled before super.
	 */
	@Override
	protected void onDestroy()
	{
		setupAdvert(m_resourceId, null, null, false);
		if (m_running != null)
		{
			AdvertView adview = m_running;
			adview.detach();
			onAdvertAborted(adview);
		}
		stopSpeak(true);
		_postDelayed(null, 0);
		super.onDestroy();
		VIEWS_HOLDER.clear();
	}

	// Affiliation
	public boolean setupAffiliation(View view, int resourceId, ArrayList<Advert> adverts, News news)
	{
		// Convenience overload with no result listener.
		return setupAffiliation(view, resourceId, adverts, news, (AffiliationListener) null);
	}

	/**
	 * Receives the affiliation result on a later turn of the main loop, through notifyResult.
	 */
	public interface AffiliationListener
	{
		void onResult(boolean success);
	}

	/**
	 * Returns true at once when the layout already shows this news and adverts are given, because
	 * the layout tag holds the news last shown. Otherwise the old view is detached and the layout
	 * is shown or hidden to match the result.
	 */
	public boolean setupAffiliation(View view, int resourceId, ArrayList<Advert> adverts, News news, AffiliationListener listener)
	{
		ViewGroup layout = (ViewGroup) view.findViewById(resourceId);
		if (layout == null)
			return false;
		else if (adverts != null && news.equals(layout.getTag()))
			return true;
		else
		{
			// Each advert's info2 is overwritten with the news share link when it is a deep link,
			// or with null when it is not.
			AffiliationView.detach(layout);
			if (adverts != null)
				for (Advert advert: adverts)
					advert.info2 = DeepLinkActivity.isLink(this, news.shareLink) ? news.shareLink : null;
			boolean success = setupAffiliation(layout, adverts, listener);
			if (success)
			{
				layout.setTag(news);
				layout.setVisibility(View.VISIBLE);
			}
			else
			{
				layout.setTag(null);
				layout.setVisibility(View.GONE);
			}
			return success;
		}
	}

	/**
	 * Only the first advert is tried; there is no waterfall. The request is posted after
	 * attachment. Success means a view was created and requested, not that it loaded.
	 */
	private boolean setupAffiliation(ViewGroup layout, ArrayList<Advert> adverts, final AffiliationListener listener)
	{
		if (isPremium())
			adverts = null;
		boolean success = false;
		if (adverts != null && adverts.size() != 0 && NetworkUtils.isConnected())
		{
			final Advert advert = adverts.get(0);
			AffiliationView adview = AdvertView.createAffiliationView(this, advert.id);
			if (adview != null)
			{
				final long start = System.currentTimeMillis();
				final AffiliationView _adview = adview;
				adview.setListener(new com.solvarex.appygeekchina.advert.AffiliationListener() {

					@Override
					public void onSuccess(AffiliationView adview)
					{
						int time = getRequestTime(start);
						Log.d("Affiliation OK (" + time + "ms)");
						Stats.onAdvertRequest(advert, true, adview.getName(), time);
						// A successful Preroll affiliation resets the video advert capping.
						if (advert.type.equalsIgnoreCase("Preroll"))
							VideoActivity.resetCapping();
					}

					@Override
					public void onFailure(AffiliationView adview)
					{
						int time = getRequestTime(start);
						Log.d("Affiliation KO (" + time + "ms)");
						Stats.onAdvertRequest(advert, false, "Failure", time);
						notifyResult(listener, false);
					}

					@Override
					public void onFinish(AffiliationView adview)
					{
						notifyResult(listener, true);
					}
				});
				adview.attach(layout);
				post(new Runnable() {

					@Override
					public void run()
					{
						Log.d("Requesting affiliation (" + _adview.getName() + " info1=" + advert.info1 + " info2=" + advert.info2 + ")");
						Stats.onAdvertRequest(advert, false, null, 0);
						_adview.request(advert.info1, advert.info2);
					}
				});
				success = true;
			}
		}
		return success;
	}

	/**
	 * Posting delivers the result on a later loop turn, never inside the view callback that
	 * produced it.
	 */
	private void notifyResult(final AffiliationListener listener, final boolean success)
	{
		if (listener != null)
		{
			post(new Runnable() {

				@Override
				public void run()
				{
					listener.onResult(success);
				}
			});
		}
	}

	// Native ads
	private static final int[] DEFAULT_POSITIONS = { 5, 12 };

	/**
	 * Parses 1-based insert positions, for example "3,9" gives {3, 9}. Null or unparsable text
	 * falls back to {5, 12}.
	 */
	private static int[] parsePositions(String s)
	{
		if (s != null)
			try {
				return IntArray.parse(s, ",");
			}
			catch (IllegalArgumentException e) { Log.e(e); }
		return DEFAULT_POSITIONS;
	}

	/**
	 * Clears NativeAds, then prefetches from every advert that has a loader, asking each for as
	 * many ads as it has positions.
	 */
	public void prefetchNativeAds(ArrayList<Advert> adverts)
	{
		if (isPremium())
			adverts = null;
		NativeAds.clear();
		if (adverts != null && adverts.size() != 0 && NetworkUtils.isConnected())
			for (Advert advert: adverts)
			{
				NativeAdLoader loader = NativeAds.createNativeAdLoader(this, advert.id);
				if (loader != null)
				{
					int[] pos = parsePositions(advert.info2);
					Log.d("Prefetching native ads (" + loader.getName() + " info1=" + advert.info1 + " info2=" + advert.info2 + ")");
					loader.prefetch(this, advert.info1, pos.length);
				}
			}
	}

	public boolean setupNativeAds(ArrayList<Item> items, ArrayList<Advert> adverts)
	{
		if (isPremium())
			adverts = null;
		boolean success = false;
		// Refuses when the list already has a sponsored news item, so native ads are never added
		// twice.
		if (adverts != null && adverts.size() != 0 && NetworkUtils.isConnected())
		{
			success = true;
			for (Item item: items)
				if (item instanceof News && ((News) item).isSponsored())
				{
					success = false;
					break;
				}
		}
		// success only means the request was allowed. It stays true even if no loader existed or
		// none returned ads.
		if (success)
		{
			final long start = System.currentTimeMillis();
			Advert _advert = null;
			int[] _pos = DEFAULT_POSITIONS;
			NativeAdLoader _loader = null;
			List<News> _ads = null;
			// Tries the adverts in order, stopping at the first that returns ads; after the last
			// one fails, ads is null.
			for (int ofs = 0; ofs < adverts.size(); ofs ++)
			{
				_advert = adverts.get(ofs);
				_loader = NativeAds.createNativeAdLoader(this, _advert.id);
				if (_loader != null)
				{
					_pos = parsePositions(_advert.info2);
					Log.d("Requesting native ads " + (ofs + 1) + "/" + adverts.size() + " (" + _loader.getName() + " info1=" + _advert.info1 + " info2=" + _advert.info2 + ")");
					_ads = _loader.request(this, _advert.info1, _pos.length);
					if (_ads.size() > 0)
					{
						Log.d("Native ads OK (" + _loader.getRequestTime() + "ms) -> " + getRequestTime(start) + "ms");
						break;
					}
					else if (ofs + 1 < adverts.size())
						Log.d("Native ads KO (" + _loader.getRequestTime() + "ms)");
					else
					{
						Log.d("Native ads KO (" + _loader.getRequestTime() + "ms) -> " + getRequestTime(start) + "ms");
						_ads = null;
					}
				}
			}
			final Advert advert = _advert;
			final NativeAdLoader loader = _loader;
			final List<News> ads = _ads;
			final int[] pos = _pos;
			// One stats report per position, sent on a later loop turn; loader.getName() is read
			// only when ads were found.
			post(new Runnable() {

				@Override
				public void run()
				{
					for (int i = 0; i < pos.length; i++)
						Stats.onAdvertRequest(advert, i + 1, ads != null, ads != null ? loader.getName() : "Failure", getRequestTime(start));
				}
			});
			if (ads != null)
			{
				//Insert the ads at their positions
				for (int i = 0; i < ads.size(); i ++)
				{
					News news = ads.get(i);
					news.id = i;
					// Positions are 1-based and count the already-inserted ads. With {5, 12} and
					// 20 items, ad 0 goes to index 4, then ad 1 to index 11 of the 21-item list.
					// Insertion stops at the first position past the end.
					news.position = pos[i] - 1;
					if (news.position > items.size())
						break;
					items.add(news.position, news);
				}
			}
		}
		return success;
	}

	// Android Beam
	public void setNdefPushMessage(Uri uri)
	{
		NfcManager.setNdefPushMessage(this, uri);
	}

	public Uri getUri(Tag tag, News news)
	{
		return DeepLinkActivity.getUri(this, tag, news, "beam");
	}

	// Style dialog
	@Override
	public void showDialog(Dialog dlg)
	{
		// List dialogs get the theme selector and no dividers. After showing, the custom panel's
		// minimum height is removed.
		ListView listView = dlg instanceof AlertDialog ? ((AlertDialog) dlg).getListView() : null;
		if (listView != null)
		{
			listView.setSelector(ResourcesUtils.getDrawable(this, android.R.attr.listSelector));
			listView.setDivider(null);
		}
		super.showDialog(dlg);
		ViewGroup custom = (ViewGroup) dlg.findViewById(android.R.id.custom);
		if (custom != null)
			((ViewGroup) custom.getParent()).setMinimumHeight(0);
	}

	/**
	 * Logs the dialog name to stats before showing it.
	 */
	public void showDialog(Dialog dlg, String name)
	{
		Stats.onOpenDialog(name, false);
		showDialog(dlg);
	}

	//Internal browser
	public void openBrowser(String url)
	{
		openBrowser(this, url, null);
	}

	/**
	 * Opens the in-app browser with a trimmed URL. A non-activity context needs
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void openBrowser(Context context, String url, String redirect)
	{
		Intent intent = new Intent(context, InternalBrowser.class);
		if (! (context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("browser.intent.extra.URL", url != null ? url.trim() : null);
		intent.putExtra("browser.intent.extra.REDIRECT", redirect);
		// With a redirect, a result is expected, so context must then be an Activity.
		if (redirect != null)
			((Activity) context).startActivityForResult(intent, 0);
		else
			context.startActivity(intent);
	}

	//Extend
	public void showExtend(final Tag tag)
	{
		final ArrayList<Link> links = API.getLinks(this, tag);
		BottomSheet.Builder bs = new BottomSheet.Builder(this).title(getString(R.string.dialog_extend_title, tag.name)).grid().limit(2);
		int i = 0;
		for (Link link: links)
		{
			Drawable icon = Link.getIcon(this, link.id);
			CharSequence label = link.title;
			// Sheet item ids are list indexes, so which maps straight back into links.
			bs.sheet(i ++, icon, label);
		}
		bs.listener(new DialogInterface.OnClickListener() {

				@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Link link = links.get(which);
				Stats.onOpenLink(tag, link);
				openBrowser(link.url);
			}

		}).show();
	}

	//Options menu
	public MenuItem addActionItem(Menu menu, int id, String label, Drawable icon)
	{
		// Group 1, always shown as an action. The icon is tinted with the current m_color.
		MenuItem item = menu.add(1, id, 0, label);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(colorize(icon, m_color));
		return item;
	}

	public MenuItem addCheckableActionItem(Menu menu, int id, String label, Drawable icon, boolean checked)
	{
		// The state is set before colorize, because colorize tints the current frame of a stateful
		// icon.
		icon.setState(checked ? STATE_CHECKED : STATE_UNCHECKED);
		return addActionItem(menu, id, label, icon);
	}

	/**
	 * Returns null for a null icon. A stateful icon is replaced by its current frame, then mutated
	 * so the tint does not leak into other users of the drawable.
	 */
	private Drawable colorize(Drawable icon, int color)
	{
		if (icon == null)
			return null;
		else
		{
			if (icon.isStateful())
				icon = icon.getCurrent();
			icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			return icon;
		}
	}

	/**
	 * Adds one action per visible ITEMS entry; hidden items are skipped, not removed.
	 */
	protected void onCreateActionItems(Menu menu)
	{
		int l = ITEMS.size();
		for (int i = 0; i < l; i ++)
		{
			OptionsItem item = ITEMS.valueAt(i);
			if (item.visible)
				if (item.checkable)
					addCheckableActionItem(menu, item.id, item.label, item.icon, item.checked);
				else
					addActionItem(menu, item.id, item.label, item.icon);
		}
	}

	/**
	 * Group 1, never shown as an action, so it always lands in the overflow.
	 */
	public MenuItem addMenuItem(Menu menu, int id, int labelId)
	{
		MenuItem item = menu.add(1, id, 0, getString(labelId));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
		return item;
	}

	public MenuItem addCheckableMenuItem(Menu menu, int id, int labelId, boolean checked)
	{
		MenuItem item = addMenuItem(menu, id, labelId);
		item.setCheckable(true);
		item.setChecked(checked);
		return item;
	}

	public SubMenu addSubMenu(Menu menu, int id, int labelId)
	{
		SubMenu submenu = menu.addSubMenu(1, id, 0, getString(labelId));
		return submenu;
	}

	protected void onCreateMenuItems(Menu menu)
	{
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Before creation, the call only raises a flag; onPostCreate then invalidates the menu
		// once.
		if (! isCreated())
			m_invalidateOptionsMenuNeeded = true;
		else
		{
			m_menu = menu;
			//Create overriden menu
			onCreateActionItems(menu);
			// The overflow icon is tinted on a later loop turn, not during menu creation.
			post(new Runnable() {

				@Override
				public void run()
				{
					setOverflowIconColor(m_color);
				}
			});
		}
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and rebuilt on every prepare, so changes to ITEMS show after
		// invalidation. The drawer is closed when the menu opens.
		if (! isCreated())
			m_invalidateOptionsMenuNeeded = true;
		else
		{
			//Clear existing menu
			menu.clear();
			//Create overriden menu
			onCreateActionItems(menu);
			if (! isMinus1())
				onCreateMenuItems(menu);
			//Close drawer
			closeNavigationDrawer();
		}
		return true;
	}

	/**
	 * Runs the menu rebuild deferred by the menu callbacks, before the base onPostCreate.
	 */
	@Override
	protected void onPostCreate(Bundle state)
	{
		if (m_invalidateOptionsMenuNeeded)
			supportInvalidateOptionsMenu();
		super.onPostCreate(state);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu selections go through onClick(int) first; the base handler gets only ids it does
		// not consume.
		return onClick(item.getItemId()) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Override to handle menu and action button ids; return true when handled.
	 */
	protected boolean onClick(int id)
	{
		return false;
	}

	/**
	 * Final: the up button navigates up, and every other view id is passed to onClick(int).
	 */
	@Override
	public final void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.home_as_up:
				onNavigateUp();
				break;
			default:
				onClick(view.getId());
				break;
		}
	}

	// Counters
	public boolean hasCounters()
	{
		// Reads the newCounts preference on each call, defaulting to true.
		m_counters = getSharedPreferences().getBoolean("newCounts", true) ? 1 : 0;
		return m_counters != 0;
	}

	public boolean isMagEnabled()
	{
		// Only tablets can enable mag mode; the mag preference defaults to on there.
		if (isTablet())
		{
			SharedPreferences prefs = getSharedPreferences();
			m_mag = prefs.getBoolean("mag", isTablet()) ? 1 : 0;
			return m_mag != 0;
		}
		else
			return false;
	}

	// Links
	public void setLinks(boolean enabled)
	{
		// Writes the links preference and the cache, then triggers a redraw through
		// onLinksChanged.
		int i = enabled ? 1 : 0;
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("links", enabled);
		editor.apply();
		m_links = i;
		onLinksChanged();
	}

	public boolean hasLinks()
	{
		m_links = getSharedPreferences().getBoolean("links", true) ? 1 : 0;
		return m_links != 0;
	}

	/**
	 * By default links changes reuse the font-size redraw hook.
	 */
	protected void onLinksChanged()
	{
		onFontSizeChanged();
	}

	// Night mode
	private static int m_night = -1;
	/**
	 * Per-instance night value last seen by isNightMode; -1 means this activity never read it.
	 */
	private int m_lastNight = -1;

	/**
	 * Child activities forward to the parent, which stores the value and recreates itself.
	 */
	public void setNightMode(boolean enabled)
	{
		if (isChild())
			((BaseActivity) getParent()).setNightMode(enabled);
		else
		{
			int i = enabled ? 1 : 0;
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean("night", enabled);
			editor.apply();
			m_night = i;
			onNightModeChanged();
		}
	}

	public boolean isNightMode()
	{
		m_night = getSharedPreferences().getBoolean("night", false) ? 1 : 0;
		m_lastNight = m_night;
		return m_night != 0;
	}

	/**
	 * True only when this instance has read the preference before and it changed since. For
	 * example, a last value of 0 with the preference now true gives false != true, which is true.
	 */
	private boolean onNightModeChangedNeeded()
	{
		return m_lastNight != -1 && m_lastNight != 0 != isNightMode();
	}

	/**
	 * Only top-level activities recreate; children are rebuilt with their parent.
	 */
	protected void onNightModeChanged() {
		if (! isChild())
			recreate();
	}

	// Font size
	private static int m_fontSize = -1;

	public void setFontSize(int size)
	{
		int min = 14;
		int max = 22;
		// Clamped to 14..22, for example 30 becomes 22 and 10 becomes 14. It is stored as a string
		// under fontSize_.
		int fontSize = Math.min(Math.max(min, size), max);
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString("fontSize_", "" + fontSize);
		editor.apply();
		m_fontSize = fontSize;
		onFontSizeChanged();
	}

	public int getFontSize()
	{
		SharedPreferences prefs = getSharedPreferences();
		// The old integer preference fontSize, default 18, is used only as the fallback when
		// fontSize_ is absent.
		int oldSize = prefs.getInt("fontSize", 18);	//old preference
		m_fontSize = Integer.parseInt(prefs.getString("fontSize_", "" + oldSize));
		return m_fontSize;
	}

	protected void onFontSizeChanged()
	{
	}

	/**
	 * Row position maps to a size of 14 + 2 × position, and the row matching the current size is
	 * checked.
	 */
	private class FontsAdapter extends DialogAdapter<String>
	{
		public FontsAdapter(Context context, ArrayList<String> names)
		{
			super(context, android.R.layout.select_dialog_singlechoice, names);
		}

		@Override
		protected void populateView(int type, View view, int position, String name)
		{
			int fontSize = 14 + position * 2;	//14,16,18,20,22
			boolean checked = fontSize == getFontSize();
			((CheckedTextView) view).setTextSize(fontSize);
			((CheckedTextView) view).setText(name);
			((CheckedTextView) view).setChecked(checked);
		}
	}

	/**
	 * The font_size_entries array must list exactly the five sizes in ascending order to match the
	 * position mapping.
	 */
	public void showFontChooser()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (String name: getResources().getStringArray(R.array.font_size_entries))
			names.add(name);
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.dialog_fonts_title))
		.setAdapter(new FontsAdapter(this, names), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Saves and triggers a redraw only when the chosen size differs from the current
				// one.
				int fontSize = 14 + which * 2;	//14,16,18,20,22
				if (fontSize != getFontSize())
					setFontSize(fontSize);
			}
		})
		.create();
		showDialog(dlg, "font size");
	}

	/**
	 * The dialog shows the loading string until the page finishes, then the given title. The close
	 * button's empty listener relies on the dialog's default dismiss.
	 */
	public void showWebView(final String title, String url, String name)
	{
		WebView webview = new WebView(this);
		webview.setBackgroundColor(Color.WHITE);
		// Thin 4 dp scrollbars are set only on API 16 and later.
		if (API_LEVEL >= 16)
			webview.setScrollBarSize(dip(4));
		final AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.loading))
		.setView(webview)
		.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create();
		webview.setWebViewClient(new DefaultWebViewClient(false) {

			@Override
			public void onPageFinished(WebView view, String url)
			{
				dlg.setTitle(title);
				super.onPageFinished(view, url);
			}
		});
		showDialog(dlg, name);
		webview.loadUrl(url);
	}

	//Moods
	public void showMoods(final News news)
	{
		// The layout must contain R.id.slider, and its current page must contain R.id.rate, which
		// anchors the moods dialog.
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		View anchor = slider.getCurrentView().findViewById(R.id.rate);
		Stats.onOpenDialog("moods", false);
		new MoodsDialog(this).show(news, anchor);
	}

	/**
	 * Mood changes reuse the font-size hook to redraw.
	 */
	public void onMoodsChanged()
	{
		onFontSizeChanged();
	}

	//Comments
	public void showComments(final News news, final Runnable next)
	{
		// Offline gives a toast. Otherwise a comments-box URL is built: text values are
		// Uri-encoded and numeric ids appended raw.
		if (! NetworkUtils.isConnected())
			makeToast(NetworkError.getLocalizedMessage(3));
		else
		{
			Tag tag = Tag.makeTag(this, -1018, null, 0, null);
			String url = API.getUrl("facebook_comments");
			url += "?" + "version=" + API.getApiVersion();
			url += "&" + "package_id=" + API.getPackageId();
			url += "&" + "region_id=" + API.getRegionId();
			url += "&" + "article_id=" + news.id;
			url += "&" + "provider_id=" + news.provId;
			url += "&" + "provider_name=" + Uri.encode(news.provName);
			url += "&" + "title=" + Uri.encode(news.title);
			url += "&" + "timestamp=" + news.pubDate;
			url += "&" + "deeplink_title=" + Uri.encode(getString(R.string.comments_link).toUpperCase());
			url += "&" + "deeplink_url=" + Uri.encode(DeepLinkActivity.getLink(this, tag, null, "comments"));
			FbCommentsBox dlg = new FbCommentsBox(this, url);
			dlg.setApplicationId(API.getString("facebook"));
			dlg.setUrl(news.shareLink);
			dlg.setWidth(isTablet() ? 500 : 300);
			dlg.setNumPosts(10);
			dlg.setMobile(! isTablet());
			// On dismiss, comments for this news are fetched again. A higher comment count is
			// reported as a new comment, and next runs in either case.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					final int _nbComments = news.nbComments;
					ArrayList<News> flow = new ArrayList<News>() {{ add(news); }};
					API.getComments(BaseActivity.this, flow, new Runnable() {

						@Override
						public void run()
						{
							if (news.nbComments > _nbComments)
								Stats.onCommentNews(news);
							next.run();
						}
					});
				}
			});
			Stats.onOpenDialog("comments", false);
			dlg.show();
		}
	}

	/**
	 * Fetches comments only for news that has none yet and has a deep-link share link. When none
	 * qualify, next is never called.
	 */
	public void updateComments(Iterable<News> flow, final Runnable next)
	{
		if (canComment())
		{
			ArrayList<News> tmp = new ArrayList<News>();
			for (News news: flow)
				if (news != null && news.comments == null && canComment(news))
					tmp.add(news);
			if (tmp.size() > 0)
				API.getComments(this, tmp, next);
		}
	}

	public boolean canComment()
	{
		return ! API.getUrl("facebook_comments").equals("http://");
	}

	public boolean canComment(News news)
	{
		return canComment() && DeepLinkActivity.isLink(this, news.shareLink);
	}

	// Notifications
	public void setNotifications(Tag tag, boolean enabled)
	{
		// Saves the per-tag setting, then onNotificationsChanged starts the notification service.
		Notifications.setNotificationsEnabled(this, tag.id, enabled);
		onNotificationsChanged();
	}

	public boolean hasNotifications(Tag tag)
	{
		return Notifications.isNotificationsEnabled(this, tag.id);
	}

	protected void onNotificationsChanged()
	{
		Notifications.startService(this);
	}

	// Videos
	public void playVideo(final News news, final Tag tag, final int index)
	{
		// Non-video news shows the platform's unknown-video error. A first media with content type
		// "you" goes to the external player, and anything else opens VideoActivity with tag, index
		// and news.
		if (! news.isVideo())
			showErrorMessage(getString(android.R.string.VideoView_error_text_unknown), false);
		else if (news.medias.get(0).contentType.equals("you"))
		{
			readNews(news, tag);
			Stats.onOpenVideo(news, tag, 0, true);
			// One-shot listener; RESULT_OK from the player counts as a completed video.
			addOnActivityResultListener(new OnActivityResultListener() {

				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data)
				{
					if (resultCode == RESULT_OK)
						Stats.onVideoCompleted(news, true);
					removeOnActivityResultListener(this);
				}
			});
			startActivityForResult(YouTubeActivity.createPlayVideoIntent(this, news.medias.get(0).link), 0);
		}
		else
			startActivity(VideoActivity.class, new Object[] { tag, Integer.valueOf(index), news });
	}

	// Speech
	private TextToSpeech m_tts = null;

	/**
	 * On first use the engine is created and nothing is spoken yet; once init succeeds, onInit
	 * calls startSpeak again with the same arguments.
	 */
	public void startSpeak(final String text, final Locale locale)
	{
		if (m_tts != null)
		{
			stopSpeak(false);
			if (! locale.equals(m_tts.getLanguage()))
			{
				// A negative result from setLanguage stops with a toast before anything is queued.
				int result = m_tts.setLanguage(locale);
				if (result < TextToSpeech.SUCCESS)
				{
					makeToast("Language not supported");
					return;
				}
			}
			int MAX_LENGTH = API_LEVEL >= 18 ? TextToSpeech.getMaxSpeechInputLength() : 4000;
			// Paragraphs are split on blank lines. The first chunk flushes the queue and later
			// chunks are appended, so a new call interrupts the previous one.
			String[] ss = text.split("\n\n");
			for (int i = 0; i < ss.length; i ++)
			{
				String s = ss[i];
				HashMap<String, String> p = new HashMap<String, String>();
				// Only the last chunk carries an utterance id, so the completion listener fires
				// once, when all chunks are spoken.
				if (i == ss.length - 1)
					p.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "dummy");
				int result;
				// Each chunk is cut to one character below the engine limit, for example 3999
				// characters when the limit is 4000.
				if (s.length() > MAX_LENGTH)
					s = s.substring(0, MAX_LENGTH - 1);
				result = m_tts.speak(s, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, p);
				if (result != TextToSpeech.SUCCESS)
				{
					makeToast("Unknown error");
					break;
				}
			}
			// The screen stays on until the last utterance completes or stopSpeak runs.
			setKeepScreenOn(true);
		}
		else
		{
			m_tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status)
				{
					if (status != TextToSpeech.SUCCESS)
						makeToast("Could not initialize speach engine");
					else
						startSpeak(text, locale);
				}
			});
			// The completion callback does not arrive on the UI thread, so the screen flag is
			// cleared through runOnUiThread.
			m_tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

				@Override
				public void onUtteranceCompleted(String id)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							setKeepScreenOn(false);
						}
					});
				}
			});
		}
	}

	/**
	 * Only a shutdown releases the engine and drops the reference; a plain stop keeps it for
	 * reuse.
	 */
	public void stopSpeak(boolean shutdown)
	{
		if (m_tts != null)
		{
			m_tts.stop();
			if (shutdown)
			{
				m_tts.shutdown();
				m_tts = null;
			}
		}
		setKeepScreenOn(false);
	}

	public boolean isSpeaking()
	{
		return m_tts != null ? m_tts.isSpeaking() : false;
	}

	// Favorites
	public static void clearFavorites(Context context)
	{
		// Drops the fake-tag cache and the favorites cache, then saves an empty favorites list.
		clearFakeFavorites();
		m_favorites = null;
		Database.saveFavorites(context, null);
	}

	/**
	 * Receives tag changes. Observers sit in a static set shared by all activities, so each
	 * registration needs a matching unregister.
	 */
	public interface TagsObserver
	{
		public void onTagAdded(Tag tag);
		public void onTagUpdated(Tag tag);
		public void onTagRemoved(Tag tag);
		public void onTagsReset();
	}

	/**
	 * Process-wide cache shared by every activity; null until first loaded.
	 */
	private static ArrayList<Tag> m_favorites = null;

	/**
	 * Static, so it holds registered observers until they are removed.
	 */
	private static final HashSet<TagsObserver> m_observers = new HashSet<TagsObserver>();

	/**
	 * Assigns default positions and sizes to tags that lack them, or to all tags when force is
	 * set. The saved-news tag takes part only while news are saved.
	 */
	void resetFavorites(boolean force)
	{
		ArrayList<Tag> tags = getFavorites(true);
		Tag tag = getFakeFavorite(-1002);
		if (isFakeFavorite(tag))
			tags.add(tag);
		setDefaultPositions(tags, force);
		setDefaultSizes(tags, force);
		// Fake tags are written straight away; real favorites go through the posted, coalesced
		// save.
		for (Tag _tag: tags)
			if (_tag.isFake())
				Database.saveFakeFavorite(this, _tag);
		Database_saveFavorites(this, getFavorites(), false);
		// Only a forced reset tells observers; notifyTagsReset does not recompute the scan tag.
		if (force)
			notifyTagsReset();
	}

	private void setDefaultPositions(ArrayList<Tag> tags, boolean force)
	{
		int i = 0;
		for (Tag tag: tags)
		{
			// Marks for default ordering by setting position to -1; the sort below places these
			// tags.
			if (force || tag.position == -1)
			{
				tag.position = -1;
				i ++;
			}
		}
		Collections.sort(tags, new Tag.ORDER_BY_POSITION(this));
	}

	/**
	 * Each row is one page of ten slots stored as width,height pairs. Row 0 fills the first page,
	 * and later pages cycle through rows 1 and 2.
	 */
	private static final int[][] DEFAULT_LANDSCAPE_SIZES = { { 2,2, 1,2, 1,1, 1,2, 1,1, 1,1, 1,1, 1,1, 1,1, 1,1 }, { 1,1, 1,1, 1,1, 1,2, 1,2, 2,2, 1,1, 1,1, 1,1, 1,1 }, { 1,1, 2,2, 1,1, 1,1, 1,1, 1,2, 1,2, 1,1, 1,1, 1,1 } };
	private static final int[][] DEFAULT_PORTRAIT_SIZES = { { 2,2, 1,1, 1,1, 1,1, 2,1, 2,1, 1,1, 1,1, 1,1, 1,1 }, { 1,1, 2,1, 2,2, 1,1, 1,1, 1,1, 2,1, 1,1, 1,1, 1,1 }, { 1,1, 2,2, 1,1, 1,1, 1,1, 1,1, 1,1, 1,1, 2,1, 2,1 } };
	/**
	 * Single row swapped in for portrait row 0 when isRainbow() is true.
	 */
	private static final int[][] SAMSUNG_PORTRAIT_SIZES = { { 2,2, 1,1, 1,1, 3,1, 1,1, 1,1, 1,1, 1,1, 1,1, 1,1} };
	/**
	 * Keeps the original portrait row 0, so setDefaultSizes can restore it after a swap.
	 */
	private static final int[][] SAVED_PORTRAIT_SIZES = { DEFAULT_PORTRAIT_SIZES[0] };

	private void setDefaultSizes(ArrayList<Tag> tags, boolean force)
	{
		// Row 0 of the shared static array is reassigned on every call, so the last caller's
		// isRainbow decides it for all.
		DEFAULT_PORTRAIT_SIZES[0] = isRainbow() ? SAMSUNG_PORTRAIT_SIZES[0] : SAVED_PORTRAIT_SIZES[0];
		int[][] DEFAULT_SIZES = isLandscape() ? DEFAULT_LANDSCAPE_SIZES : DEFAULT_PORTRAIT_SIZES;
		// Ten slots per page, since each row holds twenty numbers.
		int N = DEFAULT_SIZES[0].length / 2;
		int i = 0;
		for (Tag tag: tags)
		{
			if (force || tag.width == -1 || tag.height == -1)
			{
				int page = i / N;
				// The Java remainder keeps the sign: i = 5 gives page 0 and (-1) % 2 + 1 = 0. i =
				// 25 gives page 2, which stays row 2, and i = 35 gives page 3, which maps to row
				// 1.
				page = (page - 1) % (DEFAULT_SIZES.length - 1) + 1;
				int index = i % N;
				// Tablets take the pair for the current orientation. Phones pack two values per
				// field: for example, page 0 slot 0 gives width (2 << 16) | 2 = 131074.
				if (isTablet())
				{
					tag.width = DEFAULT_SIZES[page][index * 2];
					tag.height = DEFAULT_SIZES[page][index * 2 + 1];
				}
				else
				{
					// Portrait size in the high bits, landscape size in the low bits
					tag.width = (DEFAULT_PORTRAIT_SIZES[page][index * 2] << 16) | DEFAULT_LANDSCAPE_SIZES[page][index * 2 + 1];
					tag.height = (DEFAULT_PORTRAIT_SIZES[page][index * 2 + 1] << 16) | DEFAULT_LANDSCAPE_SIZES[page][index * 2];
				}
				i ++;
			}
		}
	}

	/**
	 * Empties the static fake-tag cache; the next lookups reload from Database.
	 */
	public static void clearFakeFavorites()
	{
		m_tags.clear();
	}

	public ArrayList<Tag> getFakeFavorites()
	{
		// A change of default locale empties the cache before reloading, so tags cached under the
		// old locale are not reused.
		if (! Locale.getDefault().equals(LOCALE))
		{
			clearFakeFavorites();
			LOCALE = Locale.getDefault();
		}
		ArrayList<Tag> favorites = Database.loadFakeFavorites(this);
		int i = 0;
		for (Tag tag: favorites)
		{
			Tag old = m_tags.get(tag.id);
			if (old == null)
				m_tags.put(tag.id, tag);
			else
				tag = Tag.updateTag(old, tag);
			// Cached instances win: the tag loaded from Database is merged into the cached one, so
			// objects held elsewhere stay current.
			favorites.set(i ++, tag);
		}
		return favorites;
	}

	private Tag loadFakeFavorite(int tagId)
	{
		return Database.loadFakeFavorite(this, tagId);
	}

	private void saveFakeFavorite(Tag tag)
	{
		Database.saveFakeFavorite(this, tag);
	}

	private void setFakeFavorite(int tagId, boolean enabled)
	{
		Database.setFakeFavorite(this, tagId, enabled);
	}

	private boolean isFakeFavorite(int tagId)
	{
		return Database.isFakeFavorite(this, tagId);
	}

	/**
	 * Fake tags cached by id, so repeated lookups return the same instance.
	 */
	private static final SparseArray<Tag> m_tags = new SparseArray<Tag>();
	/**
	 * Default locale when the cache was last filled.
	 */
	private static Locale LOCALE = null;

	/**
	 * Loads the tag from Database, then merges it into the cached instance.
	 */
	public Tag getFakeFavorite(int tagId)
	{
		Tag tag = loadFakeFavorite(tagId);
		Tag old = m_tags.get(tag.id);
		if (old == null)
			m_tags.put(tag.id, tag);
		else
			tag = Tag.updateTag(old, tag);
		// The saved-news tag gets its count and a preview flow, built with 3 passed to
		// Tag.getFlow, from the saved news.
		if (tagId == -1002)
		{
			tag.count = getSavedNews().size();
			tag.flow = Tag.getFlow(getSavedNews(), 3);
		}
		return tag;
	}

	public boolean isFakeFavorite(Tag tag)
	{
		if (tag.isFake())
		{
			// The saved-news tag counts as a favorite only while at least one news item is saved.
			if (tag.id == -1002)
				return getSavedNews().size() > 0;
			else
				return isFakeFavorite(tag.id);
		}
		else
			return false;
	}

	/**
	 * Non-fake tags return false. Otherwise the flag is set, the tag cached and saved, the scan
	 * tag recomputed, observers notified and the server told.
	 */
	public boolean addFakeFavorite(Tag tag)
	{
		if (! tag.isFake())
			return false;
		else
		{
			setFakeFavorite(tag.id, true);
			m_tags.put(tag.id, tag);
			saveFakeFavorite(tag);
			notifyTagAdded(tag);
			API.addTag(this, tag);
			return true;
		}
	}

	public boolean updateFakeFavorite(Tag tag)
	{
		if (! tag.isFake())
			return false;
		else
		{
			Tag old = getFakeFavorite(tag.id);
			// Merges the given tag with the current one before caching, saving and notifying.
			tag = Tag.updateTag(tag, old);
			m_tags.put(tag.id, tag);
			saveFakeFavorite(tag);
			notifyTagUpdated(tag);
			return true;
		}
	}

	/**
	 * Clears the flag and tells observers and the server. The cached instance and its saved row
	 * are left in place.
	 */
	public boolean removeFakeFavorite(Tag tag)
	{
		if (! tag.isFake())
			return false;
		else
		{
			setFakeFavorite(tag.id, false);
			notifyTagRemoved(tag);
			API.removeTag(this, tag);
			return true;
		}
	}

	/**
	 * Callers can clear this to skip scan-tag recomputation during bulk changes.
	 */
	private boolean m_update = true;
	/**
	 * Sticky until the next posted save runs, so one save can report a change asked for by any of
	 * the calls it merged.
	 */
	private boolean m_notify = false;

	/**
	 * Reads the favorites when it runs, not when posted, so merged calls write the latest list.
	 */
	private final Runnable SAVE_FAVORITES = new Runnable() {

		@Override
		public void run() {
			Database.saveFavorites(BaseActivity.this, getFavorites());
			if (m_notify)
			{
				Blinkfeed.onSubscriptionChanged(BaseActivity.this, false);
				m_notify = false;
			}
		}
	};

	private void Database_saveFavorites(Context context, ArrayList<Tag> favorites, boolean notify)
	{
		if (notify)
			m_notify = true;
		// Remove then post merges several calls made in one loop turn into a single save. The
		// context and list arguments are not used.
		removeCallbacks(SAVE_FAVORITES);
		post(SAVE_FAVORITES);
	}

	/**
	 * Same merging as the favorites save; the filter is read when the runnable runs.
	 */
	private void Database_saveFilter(Context context, ArrayList<Provider> filter)
	{
		removeCallbacks(SAVE_FILTER);
		post(SAVE_FILTER);
	}

	/**
	 * The list is written on a background task, while the subscription-changed hook is called at
	 * once on the caller's thread.
	 */
	private void Database_saveNews(Context context, final ArrayList<News> savedNews, boolean notify)
	{
		new SimpleAsyncTask() {

			@Override
			protected void doInBackground() throws Exception
			{
				Database.saveNews(BaseActivity.this, savedNews);
			}
		}.execute();
		if (notify)
			Blinkfeed.onSubscriptionChanged(this, false);
	}

	public void setUpdateScanTag(boolean update)
	{
		m_update = update;
	}

	/**
	 * Rebuilds fake tag -1001 from every aggregable favorite: it sums the counts, merges the flows
	 * without duplicates, sorts by date and trims with Tag.getFlow(…, 3).
	 */
	public void updateScanTag()
	{
		if (m_update)
		{
			Tag scan = getFakeFavorite(-1001);
			scan.count = 0;
			scan.newCount = 0;
			scan.flow = new ArrayList<News>();
			scan.topIdx = 0;
			scan.lastIdx = 0;
			for (Tag tag: getFavorites())
				if (tag.isAggregable())
				{
					scan.count += tag.count;
					scan.newCount += tag.newCount;
					for (News news: tag.flow)
						if (! scan.flow.contains(news))
							scan.flow.add(news);
					// Keeps the index with the largest magnitude and its sign, for example topIdx
					// -5 beats 3.
					scan.topIdx = Math.abs(tag.topIdx) > Math.abs(scan.topIdx) ? tag.topIdx : scan.topIdx;
					scan.lastIdx = Math.abs(tag.lastIdx) > Math.abs(scan.lastIdx) ? tag.lastIdx : scan.lastIdx;
				}
			Collections.sort(scan.flow, News.ORDER_BY_DATE);
			scan.flow = Tag.getFlow(scan.flow, 3);
		}
	}

	public ArrayList<Tag> getFavorites()
	{
		if (m_favorites == null)
		{
			// The cache is assigned before resetFavorites runs. resetFavorites calls getFavorites
			// again, which then finds the list instead of recursing.
			m_favorites = Database.loadFavorites(this);
			resetFavorites(false);
		}
		return m_favorites;
	}

	public ArrayList<Tag> getFavorites(boolean includeFakeTags)
	{
		ArrayList<Tag> favorites;
		if (! includeFakeTags)
			favorites = getFavorites();
		else
		{
			// Fake tags first, then real ones, all appended to the list returned by
			// getFakeFavorites.
			favorites = getFakeFavorites();
			favorites.addAll(getFavorites());
		}
		return favorites;
	}

	/**
	 * Real ids use a linear search that returns null when absent; fake ids always resolve through
	 * getFakeFavorite.
	 */
	public Tag getFavorite(int tagId)
	{
		if (! Tag.isFake(tagId))
		{
			for (Tag tag: getFavorites())
				if (tag.id == tagId)
					return tag;
			return null;
		}
		else
		{
			Tag tag = getFakeFavorite(tagId);
			return tag;
		}
	}

	/**
	 * Fake tags use their own flag or the saved-news check; real tags use list membership and Tag
	 * equality.
	 */
	public boolean isFavorite(Tag tag)
	{
		return tag.isFake() ? isFakeFavorite(tag) : getFavorites().contains(tag);
	}

	public boolean addFavorite(Tag tag)
	{
		if (tag.isFake())
			return addFakeFavorite(tag);
		// Adding a tag already present returns false and changes nothing.
		if (getFavorites().indexOf(tag) != -1)
			return false;
		else
		{
			m_favorites.add(tag);
			notifyTagAdded(tag);
			API.addTag(this, tag);
			Database_saveFavorites(this, m_favorites, true);
			return true;
		}
	}

	public boolean updateFavorite(Tag tag)
	{
		if (tag.isFake())
			return updateFakeFavorite(tag);
		int idx = getFavorites().indexOf(tag);
		if (idx != -1)
		{
			Tag old = m_favorites.get(idx);
			// The incoming tag is merged with the stored one before it takes its place.
			tag = Tag.updateTag(tag, old);
			m_favorites.set(idx, tag);
			notifyTagUpdated(tag);
			Database_saveFavorites(this, m_favorites, false);
			return true;
		}
		return false;
	}

	/**
	 * Removes the stored instance and notifies with it, not with the argument.
	 */
	public boolean removeFavorite(Tag tag)
	{
		if (tag.isFake())
			return removeFakeFavorite(tag);
		int idx = getFavorites().indexOf(tag);
		if (idx == -1)
			return false;
		else
		{
			Tag tag1 = m_favorites.remove(idx);
			notifyTagRemoved(tag1);
			API.removeTag(this, tag1);
			Database_saveFavorites(this, m_favorites, true);
			return true;
		}
	}

	/**
	 * Adding happens at once. Removal asks for confirmation, and next runs only when the user
	 * confirms.
	 */
	public void toggleFavorite(final Tag tag, final Runnable next)
	{
		if (! isFavorite(tag))
		{
			addFavorite(tag);
			Stats.onAddFavorite(tag);
			makeToast(getString(R.string.favorite_added));
			next.run();
		}
		else
		{
			showConfirmationMessage(getString(R.string.ask_remove_favorite), new Runnable() {

				@Override
				public void run()
				{
					removeFavorite(tag);
					Stats.onRemoveFavorite(tag);
					makeToast(getString(R.string.favorite_removed));
					next.run();
				}
			});
		}
	}

	// Favorites receiver
	private void notifyTagAdded(Tag tag)
	{
		//Update scan tag
		updateScanTag();
		// The scan tag is recomputed before observers are called, so they see the new aggregate.
		for (TagsObserver observer: m_observers)
			observer.onTagAdded(tag);
	}

	private void notifyTagUpdated(Tag tag)
	{
		//Update scan tag
		updateScanTag();
		for (TagsObserver observer: m_observers)
			observer.onTagUpdated(tag);
	}

	private void notifyTagRemoved(Tag tag)
	{
		//Update scan tag
		updateScanTag();
		for (TagsObserver observer: m_observers)
			observer.onTagRemoved(tag);
	}

	/**
	 * Unlike the other notifiers, a reset does not recompute the scan tag.
	 */
	private void notifyTagsReset()
	{
		for (TagsObserver observer: m_observers)
			observer.onTagsReset();
	}

	public void registerTagsObserver(TagsObserver observer)
	{
		m_observers.add(observer);
	}

	public void unregisterTagsObserver(TagsObserver observer)
	{
		m_observers.remove(observer);
	}

	// Saved news
	public interface NewsObserver
	{
		/**
		 * Receives saved-news changes. Observers sit in a static set, so each registration needs a
		 * matching unregister.
		 */
		public void onNewsSaved(News news);
		public void onNewsDeleted(News news);
		public void onNewsUpdated(News news);
	}

	/**
	 * Process-wide saved-news cache, kept sorted by ORDER_BY_DATE.
	 */
	private static ArrayList<News> m_savedNews = null;

	private static final HashSet<NewsObserver> m_newsObservers = new HashSet<NewsObserver>();

	/**
	 * Drops the cache and saves an empty list on the calling thread.
	 */
	public static void clearSavedNews(Context context)
	{
		m_savedNews = null;
		Database.saveNews(context, null);
	}

	public ArrayList<News> getSavedNews()
	{
		if (m_savedNews == null)
			m_savedNews = Database.loadNews(this);
		return m_savedNews;
	}

	/**
	 * Distinct tags from all saved news, sorted by ORDER_BY_WEIGHT.
	 */
	public ArrayList<Tag> getSavedNewsTags()
	{
		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (News news: getSavedNews())
			for (Tag tag: news.tags)
				if (! tags.contains(tag))
					tags.add(tag);
		//Sort tags
		Collections.sort(tags, Tag.ORDER_BY_WEIGHT);
		return tags;
	}

	public boolean isSavedNews(News news)
	{
		return getSavedNews().contains(news);
	}

	/**
	 * Saving news already present returns false. Otherwise a clone is stored, so later edits to
	 * the flow's copy do not reach it.
	 */
	public boolean saveNews(News news)
	{
		int idx = getSavedNews().indexOf(news);
		if (idx != -1)
			return false;
		else
		{
			news = (News) ParcelableUtils.clone(news);
			news.editoType = 0;
			news.activities.clear();
			news.nbRates = 0;
			// The clone's social data is reset: a fresh 16-slot rates array, comments unknown (-1)
			// and no shares.
			news.rates = new int[16];
			news.nbComments = -1;
			news.comments = null;
			news.nbShares = 0;
			m_savedNews.add(news);
			//Sort by date
			Collections.sort(m_savedNews, News.ORDER_BY_DATE);
			notifyNewsSaved(news);
			// The first saved item announces the saved tag as added; later ones announce it as
			// updated.
			boolean first = m_savedNews.size() == 1;
			Tag tag = getFakeFavorite(-1002);
			if (first)
				notifyTagAdded(tag);
			else
				notifyTagUpdated(tag);
			Database_saveNews(this, m_savedNews, true);
			return true;
		}
	}

	public boolean deleteNews(News news)
	{
		int idx = getSavedNews().indexOf(news);
		if (idx == -1)
			return false;
		else
		{
			m_savedNews.remove(idx);
			notifyNewsDeleted(news);
			// Removing the last item announces the saved tag as removed; otherwise it is updated.
			boolean last = m_savedNews.size() == 0;
			Tag tag = getFakeFavorite(-1002);
			if (last)
				notifyTagRemoved(tag);
			else
				notifyTagUpdated(tag);
			Database_saveNews(this, m_savedNews, true);
			return true;
		}
	}

	/**
	 * Empties the list, announces the saved tag as removed even if it was already empty, and saves
	 * on the calling thread.
	 */
	public void deleteAllNews()
	{
		getSavedNews().clear();
		Tag tag = getFakeFavorite(-1002);
		notifyTagRemoved(tag);
		Database.saveNews(this, m_savedNews);
	}

	public void toggleSavedNews(final News news, final Runnable next)
	{
		if (! isSavedNews(news))
		{
			saveNews(news);
			Stats.onSaveNews(news);
			makeToast(getString(R.string.news_saved));
			next.run();
		}
		else
		{
			// Deletion needs no confirmation here, unlike favorite removal.
			Stats.onDeleteNews(news);
			makeToast(getString(R.string.news_deleted));
			deleteNews(news);
			next.run();
		}
	}

	// Saved news receiver
	private void notifyNewsSaved(News news)
	{
		for (NewsObserver observer: m_newsObservers)
			observer.onNewsSaved(news);
	}

	private void notifyNewsDeleted(News news)
	{
		for (NewsObserver observer: m_newsObservers)
			observer.onNewsDeleted(news);
	}

	private void notifyNewsUpdated(News news)
	{
		for (NewsObserver observer: m_newsObservers)
			observer.onNewsUpdated(news);
	}

	public void registerNewsObserver(NewsObserver observer)
	{
		m_newsObservers.add(observer);
	}

	public void unregisterNewsObserver(NewsObserver observer)
	{
		m_newsObservers.remove(observer);
	}

	// Following
	public boolean isFollowing(Account account)
	{
		// False when no account is signed in.
		Account me = AccountManager.getAccount(this);
		return me == null ? false : me.follow(account);
	}

	/**
	 * Updates both lists locally, tells the server, and saves only the signed-in account.
	 */
	public boolean addFollowing(Account account)
	{
		Account me = AccountManager.getAccount(this);
		if (me == null || me.follow(account))
			return false;
		else
		{
			me.followings = ArrayUtils.add(me.followings, account.id);
			account.followers = ArrayUtils.add(account.followers, me.id);
			API.addFollowing(this, account);
			AccountManager.setAccount(this, me);
			return true;
		}
	}

	public boolean removeFollowing(Account account)
	{
		Account me = AccountManager.getAccount(this);
		if (me == null || ! me.follow(account))
			return false;
		else
		{
			me.followings = ArrayUtils.remove(me.followings, account.id);
			account.followers = ArrayUtils.remove(account.followers, me.id);
			API.removeFollowing(this, account);
			AccountManager.setAccount(this, me);
			return true;
		}
	}

	public void toggleFollowing(final Account account, final Runnable next)
	{
		// Offline gives only a toast; nothing changes.
		if (! NetworkUtils.isConnected())
			makeToast(NetworkError.getLocalizedMessage(3));
		else if (! isFollowing(account))
		{
			// Without an account, sign-in runs first and the toggle is retried after it connects.
			Account me = AccountManager.getAccount(this);
			if (me == null)
				withAccount(new Runnable() {

					@Override
					public void run()
					{
						toggleFollowing(account, next);
					}
				});
			else if (me.private_())
			{
				// A private account is not allowed to follow. The prompt opens the account editor
				// at page 2 instead.
				showConfirmationMessage(getString(R.string.ask_add_following), new Runnable() {

					@Override
					public void run()
					{
						startActivity(AccountActivity.class, Integer.valueOf(2));
					}

				});
			}
			else
			{
				addFollowing(account);
				Stats.onAddFollowing(account);
				makeToast(getString(R.string.following_added));
				next.run();
			}
		}
		else
		{
			showConfirmationMessage(getString(R.string.ask_remove_following), new Runnable() {

				@Override
				public void run()
				{
					removeFollowing(account);
					Stats.onRemoveFollowing(account);
					makeToast(getString(R.string.following_removed));
					next.run();
				}
			});
		}
	}

	// Accounts
	public void withAccount(final Runnable task)
	{
		// Runs the task only once connected. A failed sign-in shows a toast and a cancelled one
		// does nothing; in both cases the task is dropped.
		if (AccountManager.isConnected(this))
			task.run();
		else
		{
			new ConnectionManager(this, new ConnectionManager.Listener() {

				@Override
				public void onConnect(Account a, boolean register)
				{
					task.run();
				}

				@Override
				public void onError(Throwable e)
				{
					Log.e(e);
					makeToast(Log.getThrowableString(e));
				}

				@Override
				public void onCancel()
				{
				}

				@Override
				public void onUpdate(boolean avatar)
				{
				}

				@Override
				public void onDisconnect()
				{
				}
			}).connect(null, true);
		}
	}

	/**
	 * Single-slot delay: a new task replaces the pending one, and a null task only cancels it.
	 */
	private void _postDelayed(Runnable task, long delay)
	{
		if (m_lastMessage != null)
		{
			m_handler.removeCallbacks(m_lastMessage);
			m_lastMessage = null;
		}
		if (task != null)
		{
			m_handler.postDelayed(task, delay);
			m_lastMessage = task;
		}
	}
	/**
	 * Created with the activity, so tasks run on its thread.
	 */
	private final Handler m_handler = new Handler();

	// Read news
	public static void clearNewsFlags(Context context)
	{
		// Drops the cache and saves an empty flag table.
		m_flags = null;
		Database.saveNewsFlags(context, null, 0);
	}

	/**
	 * Per-news bit flags: bit 0 means read, and bits 2 to 5 hold the rate.
	 */
	private SparseIntArray getNewsFlags()
	{
		if (m_flags == null)
			m_flags = Database.loadNewsFlags(this);
		return m_flags;
	}

	private int getNewsFlag(int newsId)
	{
		return getNewsFlags().get(newsId, 0);
	}

	/**
	 * The in-memory table changes at once. The save runs in the background and passes 1000 to
	 * Database.saveNewsFlags.
	 */
	private void setNewsFlag(int newsId, int flag)
	{
		getNewsFlags().put(newsId, flag);
		new SimpleAsyncTask() {

			@Override
			protected void doInBackground() throws Exception
			{
				Database.saveNewsFlags(BaseActivity.this, m_flags, 1000);
			}
		}.execute();
	}

	public void readNews(final News news, final Tag tag)
	{
		int flag = getNewsFlag(news.id);
		// The flag is written only the first time. The stats report is re-armed on every call.
		boolean read = (flag & 1) != 0;
		if (! read)
		{
			flag |= 1;
			setNewsFlag(news.id, flag);
		}
		// The read is reported after 3 s and is cancelled if another readNews or onDestroy comes
		// first, so quickly skipped news are not reported.
		_postDelayed(new Runnable() {

			@Override
			public void run()
			{
				Stats.onReadNews(news, tag);
			}
		}, 3000);
	}

	public boolean isReadNews(News news)
	{
		int flag = getNewsFlag(news.id);
		return (flag & 1) != 0;
	}

	// Rate news
	public void rateNews(News news, int rate)
	{
		// rate must be 1 to 15 to fit the 4-bit field. For example, rate 4 on flag 0x01 gives 0x01
		// | (4 << 2) = 0x11.
		news.nbRates ++;
		news.rates[rate - 1] ++;
		int flag = getNewsFlag(news.id);
		// Clears the previous rate bits and keeps the read bit.
		flag &= ~0x3c;
		flag |= (rate << 2);
		setNewsFlag(news.id, flag);
		notifyNewsUpdated(news);
		API.rateNews(this, news, rate);
	}

	public void unrateNews(News news, int rate)
	{
		news.nbRates --;
		news.rates[rate - 1] --;
		int flag = getNewsFlag(news.id);
		// Clears only the rate; the read bit stays.
		flag &= ~0x3c;
		setNewsFlag(news.id, flag);
		notifyNewsUpdated(news);
		API.unrateNews(this, news, rate);
	}

	/**
	 * Reads back bits 2 to 5: for example 0x11 & 0x3c is 0x10, which shifted right by 2 gives 4; 0
	 * means not rated.
	 */
	public int getNewsRate(News news)
	{
		int flag = getNewsFlag(news.id);
		return (flag & 0x3c) >> 2;
	}

	// Share news
	public void shareNews(News news)
	{
		// Only the local counter changes, and observers are told.
		news.nbShares ++;
		notifyNewsUpdated(news);
	}

	// Recommend news
	public void recommendNews(News news, String comment)
	{
		// The activity text is "a=" plus the news id and "&c=" plus the encoded comment. An equal
		// earlier activity is removed, so the new one sits first without duplicates.
		final String params = "a=" + news.id + "&c=" + Uri.encode(comment);
		final Activity_ activity = Activity_.makeActivity("rec", params);
		activity.account = AccountManager.getAccount(this);
		activity.news = (News) ParcelableUtils.clone(news);
		news.activities.remove(activity);
		news.activities.add(0, activity);
		notifyNewsUpdated(news);
		new SimpleAsyncTask() {

			@Override
			protected void doInBackground() throws Exception
			{
				ArrayList<String> activities = new ArrayList<String>();
				activities.add(activity.toString());
				API.setActivities(BaseActivity.this, activities);
			}
		}.execute();
	}

	// Push news
	public void pushNews(News news)
	{
		// Opens the push page with the package, region and article ids through platformRequest.
		String url = String.format("http://push.newsapp.example/Pages/News/Feeds/AlertingMobile.aspx?PackageId=%s&RegionId=%s&ArticleId=%s", Integer.valueOf(API.getPackageId()), Integer.valueOf(API.getRegionId()), Integer.valueOf(news.id));
		platformRequest(url);
	}

	// Filter
	private static ArrayList<Provider> m_filter = null;

	/**
	 * Drops the cache and saves an empty filter.
	 */
	public static void clearFilter(Context context)
	{
		m_filter = null;
		Database.saveFilter(context, null);
	}

	public ArrayList<Provider> getFilter()
	{
		if (m_filter == null)
			m_filter = Database.loadFilter(this);
		return m_filter;
	}

	/**
	 * Returns the stored entry when present, otherwise a fresh provider that is not added to the
	 * filter.
	 */
	public Provider getProvider(int provId, String provName)
	{
		for (Provider provider: getFilter())
			if (provider.id == provId)
				return provider;
		return Provider.makeProvider(provId, provName);
	}

	/**
	 * Saves the current filter when run, then calls the subscription-changed hook.
	 */
	private final Runnable SAVE_FILTER = new Runnable() {

		@Override
		public void run() {
			Database.saveFilter(BaseActivity.this, getFilter());
			Blinkfeed.onSubscriptionChanged(BaseActivity.this, true);
		}
	};

	/**
	 * Unknown providers are not filtered.
	 */
	public boolean isFiltered(Provider provider)
	{
		int idx = getFilter().indexOf(provider);
		return idx == -1 ? false : m_filter.get(idx).filter;
	}

	/**
	 * Replaces any equal entry with the given provider, marked unfiltered and appended at the end;
	 * the argument itself is mutated.
	 */
	public void selectProvider(Provider provider)
	{
		int idx = getFilter().indexOf(provider);
		if (idx != -1)
			m_filter.remove(idx);
		provider.filter = false;
		m_filter.add(provider);
		Database_saveFilter(this, m_filter);
	}

	/**
	 * Same as selectProvider, but the entry is marked filtered.
	 */
	public void unselectProvider(Provider provider)
	{
		int idx = getFilter().indexOf(provider);
		if (idx != -1)
			m_filter.remove(idx);
		provider.filter = true;
		m_filter.add(provider);
		Database_saveFilter(this, m_filter);
	}
}
