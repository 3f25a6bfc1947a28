/*
 * Reports analytics events to Flurry. onCreateApplication chooses an API key and initialises the
 * agent, and the start and stop activity calls open and close Flurry sessions. Each event method
 * starts from a map holding package_id and region_id, adds its own fields and hands the map to
 * onEvent. Page-opening methods go through onOpenPage, which must run on the UI thread. It sends
 * the previous page as "origin" and then replaces m_currentPage, so origins follow the order of
 * navigation. onEvent fills in origin when it is missing, adds lovell_id when there is room, and
 * throws when the map has more than ten entries.
 */
package com.solvarex.appygeekchina.stats;

import android.app.Application;
import android.content.Context;
import android.ext.location.LocationManager;
import android.util.Log;

import com.galdador.leftpage.Leftpage;
import com.flurry.android.FlurryAgent;
import com.google.market.Tracker;
import com.intel.lovell.Lovell;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Link;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.HashMap;
import java.util.Map;

public final class StatsV1 {

	/**
	 * Set as a side effect of getApiKey; while non-null, events may also carry a lovell_id
	 * parameter.
	 */
	private static String LOVELL_ID = null;
	/**
	 * Name of the page last opened, sent as the origin of the next event.
	 */
	private static String m_currentPage = null;
	/**
	 * Set at init; on tablets, flow views are not counted as page views unless they are galleries.
	 */
	private static boolean m_tablet = false;
	/**
	 * Page names for fake tags, indexed by -id - 1000: tag -1005 gives index 5, "top stories".
	 * Null slots have no name.
	 */
	private static final String NAMES[];
	static {
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setReportLocation(false); // We use LocationManager

		NAMES = new String[] { "all news", "all my news", "saved articles",
				"breaking news", null, "top stories", "most mooded", null,
				"photo gallery", "video gallery", null, null, null, null,
				"one feed", "my news digest", "recommended for you",
				"trending articles", "most commented", "trending topics",
				"daily top 10 (articles)", "daily top 10 (topics)",
				"video news", "startup news", "video gallery", "activities",
				"social" };
	}

	private static String getApiKey(Context context) {
		String key;

		// Key precedence is the Lovell key when a customer id exists, then the Leftpage key, then
		// the tablet or phone key from resources.
		LOVELL_ID = Lovell.getCustomerId(context);
		if (LOVELL_ID != null)
			key = Lovell.getFlurryId(context);
		else if (Leftpage.isEnabled(context))
			key = Leftpage.getFlurryId(context);
		else
			key = context
					.getString(Config.isTablet(context) ? R.string.flurry_api_key_tablet
							: R.string.flurry_api_key);

		return key;
	}

	public static void onCreateApplication(Application context) {
		// Location reporting, turned off in the static block, is turned on before init only when
		// LocationManager is enabled.
		if (LocationManager.isEnabled(context))
			FlurryAgent.setReportLocation(true);
		FlurryAgent.init(context, getApiKey(context));
		m_tablet = Config.isTablet(context);
	}

	public static void onStartActivity(Context context) {
		FlurryAgent.onStartSession(context);
	}

	public static void onStopActivity(Context context) {
		FlurryAgent.onEndSession(context);
	}

	/**
	 * A raw map with two entries already, so an event has eight slots left under the ten-entry
	 * limit. Ids are concatenated into strings.
	 */
	private static Map getParams() {
		Map p = new HashMap();

		addParam(p, "package_id", "" + API.getPackageId());
		addParam(p, "region_id", "" + API.getRegionId());

		return p;
	}

	/**
	 * Null values are dropped, so a missing field (a null provider name, say) leaves its key out
	 * rather than storing null.
	 */
	private static void addParam(Map p, String key, String value) {
		if (value != null)
			p.put(key, value);
	}

	private static void onOpenPage(String eventId, Map p, String pageName) {
		onOpenPage(eventId, p, pageName, true);
	}

	private static void onOpenPage(String eventId, Map p, String pageName,
			boolean pageView) {
		// m_currentPage has no synchronisation; confining page changes to the UI thread keeps the
		// origin chain in order.
		if (!Config.isOnUiThread())
			throw new RuntimeException("Not on UI thread");

		if (pageView)
			FlurryAgent.onPageView();
		// Going from "flow" to an article sends origin=flow and then makes "article" the current
		// page; the first page after start-up has no origin.
		addParam(p, "origin", m_currentPage);
		m_currentPage = pageName;
		onEvent(eventId, p);
	}

	private static void onEvent(String eventId, Map p) {
		if (!p.containsKey("origin"))
			addParam(p, "origin", m_currentPage);

		// lovell_id is added only while there are fewer than ten entries, so it never pushes a map
		// over the limit. The check below throws only when the caller's own entries exceed ten.
		if (LOVELL_ID != null && p.size() < 10)
			addParam(p, "lovell_id", LOVELL_ID + "_" + API.getRegionId());

		if (p.size() > 10)
			throw new IllegalArgumentException("Too many parameters");
		Log.d("FlurryAgent", eventId + "=" + p.toString());
		FlurryAgent.onEvent(eventId, p);
	}

	public static void onOpenSession(Context context, String source) {
		Map p = getParams();
		addParam(p, "origin", source);
		// The session source becomes the current page, so the first page opened afterwards reports
		// it as origin.
		m_currentPage = source;
		onEvent("OPEN_SESSION", p);
	}

	public static void onCloseSession() {
		Map p = getParams();
		// Cleared first, so this event and later events until the next session carry no origin,
		// because addParam drops null.
		m_currentPage = null;
		onEvent("CLOSE_SESSION", p);
	}

	public static void onInstall(Context context) {
		String source = Tracker.getRefererSource(context, Config.REFERER);
		if (source == null)
			source = "Unknown";
		String referer = Tracker.getReferer(context, null);

		Map p = getParams();
		addParam(p, "source", source);
		addParam(p, "referer", referer);
		onEvent("NEW_USER", p);
	}

	public static void onOpenHome() {
		Map p = getParams();
		onOpenPage("VIEW_MY_FLOWS", p, "home");
	}

	public static void onOpenFlow(Tag tag, int index) {
		// Page views are skipped on tablets for every flow except the photo and video galleries,
		// which always pass true below.
		boolean pageView = !m_tablet;

		Map p = getParams();
		// Index 1 means date, 2 all moods, 3 interest and 257 video. Any other index is a mood
		// filter whose type is name(-index), so -4 gives name(4).
		switch (index) {
		case 1:
			addParam(p, "filter_mode", "date");
			break;

		case 2:
			addParam(p, "filter_mode", "mood");
			addParam(p, "type", "all");
			break;

		case 3:
			addParam(p, "filter_mode", "interest");
			break;

		case 257:
			addParam(p, "filter_mode", "video");
			break;

		default:
			addParam(p, "filter_mode", "mood");
			addParam(p, "type", name(-index));
			break;
		}

		// Fake tag ids pick a dedicated event and a name from NAMES. Only -1002 and regular tags
		// add a "tag" parameter, and regular tags use the page name "flow" and VIEW_SPECIAL_EVENT
		// when the tag is an event.
		switch (tag.id) {
		case -1002:
			addParam(p, "tag", name(tag));
			onOpenPage("VIEW_FLOW", p, pageName(tag), pageView);
			break;

		case -1001:
			onOpenPage("VIEW_SCAN", p, pageName(tag), pageView);
			break;

		case -1000:
			onOpenPage("VIEW_HEADLINES", p, pageName(tag), pageView);
			break;

		case -1006:
			onOpenPage("VIEW_MOST_MOODED", p, pageName(tag), pageView);
			break;

		case -1005:
			onOpenPage("VIEW_EDITORIAL", p, pageName(tag), pageView);
			break;

		case -1008:
			onOpenPage("VIEW_PHOTO_GALLERY", p, pageName(tag), true);
			break;

		case -1009:
		case -1024:
			onOpenPage("VIEW_VIDEO_GALLERY", p, pageName(tag), true);
			break;

		default: // regular tag
			addParam(p, "tag", name(tag));
			onOpenPage(tag.isEvent() ? "VIEW_SPECIAL_EVENT" : "VIEW_FLOW", p,
					"flow", pageView);
			break;
		}
	}

	public static void onOpenFlowPage(Tag tag, int index) {
		Map p = getParams();
		addParam(p, "tag", name(tag));
		addParam(p, "index", "" + index);
		// For a tag that is not fake, pageName falls back to "flow".
		onOpenPage("VIEW_FLOW_PAGE", p, pageName(tag, "flow"));
	}

	public static void onOpenNews(News news, Tag tag) {
		Map p = getParams();
		addParam(p, "tag", name(tag));
		addParam(p, "provider", news.provName);
		addParam(p, "article_id", "" + news.id);
		addParam(p, "advert_id", API.getRegionId() + "_" + news.provId);
		// Sends "true" or "false" depending on whether the news has a link.
		addParam(p, "link", (news.link != null) + "");

		// Only types 1 and 2 add a type parameter; any other type omits it.
		switch (news.type) {
		case 1:
			addParam(p, "type", "normal");
			break;
		case 2:
			addParam(p, "type", "survey");
			break;
		}

		onOpenPage("VIEW_ARTICLE", p, "article");
	}

	public static void onOpenImage(News news) {
		Map p = getParams();
		addParam(p, "provider", news.provName);
		addParam(p, "article_id", "" + news.id);
		addParam(p, "advert_id", API.getRegionId() + "_" + news.provId);
		onOpenPage("VIEW_PHOTO", p, "photo");
	}

	public static void onOpenSlideShow() {
		Map p = getParams();
		onOpenPage("VIEW_SLIDESHOW", p, "slideshow");
	}

	public static void onOpenVideo(News news) {
		Map p = getParams();
		addParam(p, "provider", news.provName);
		addParam(p, "article_id", "" + news.id);
		addParam(p, "advert_id", API.getRegionId() + "_" + news.provId);
		onOpenPage("VIEW_VIDEO", p, "video");
	}

	public static void onOpenCloud(int shape) {
		Map p = getParams();
		switch (shape) {
		case 0:
			addParam(p, "display_mode", "flat");
			break;
		case 1:
			addParam(p, "display_mode", "sphere");
			break;
		case 2:
			addParam(p, "display_mode", "barrel");
			break;
		}
		onOpenPage("VIEW_RELATED_TAGS", p, "cloud");
	}

	public static void onOpenSearch() {
		Map p = getParams();
		onOpenPage("VIEW_SEARCH_PAGE", p, "search");
	}

	public static void onOpenCatalog(String category) {
		Map p = getParams();
		// A null category means the search tab; the lower-cased tab value also becomes the page
		// name.
		addParam(p, "tab", category != null ? category.toLowerCase() : "search");
		onOpenPage("VIEW_TAGS", p, (String) p.get("tab"));
	}

	public static void onOpenSettings(String type) {
		Map p = getParams();
		addParam(p, "settings_type", type);
		onOpenPage("VIEW_SETTINGS", p, type);
	}

	public static void onOpenAbout() {
		Map p = getParams();
		onOpenPage("VIEW_ABOUT", p, "about");
	}

	public static void onOpenDialog(String type, boolean isPage) {
		Map p = getParams();
		// As a page, the popup joins the origin chain. Otherwise it counts as a page view but
		// leaves m_currentPage unchanged.
		if (isPage) {
			addParam(p, "type", type);
			onOpenPage("VIEW_POPUP", p, type);
		} else {
			addParam(p, "type", type);
			FlurryAgent.onPageView();
			onEvent("VIEW_POPUP", p);
		}
	}

	public static void onOpenWizard() {
		Map p = getParams();
		onOpenPage("VIEW_STARTUP", p, "startup");
	}

	public static void onAddFavorite(Tag tag) {
		Map p = getParams();
		addParam(p, "tag", name(tag));
		onEvent("SAVE_FLOW", p);
	}

	public static void onRemoveFavorite(Tag tag) {
		Map p = getParams();
		addParam(p, "tag", name(tag));
		onEvent("REMOVE_FLOW", p);
	}

	public static void onShareNews(News news, String appName) {
		Map p = getParams();
		addParam(p, "provider", news.provName);
		addParam(p, "article_id", "" + news.id);
		addParam(p, "media", appName.toLowerCase());
		onEvent("SHARE_ARTICLE", p);
	}

	public static void onShareApplication(String appName) {
		Map p = getParams();
		addParam(p, "media", appName.toLowerCase());
		onEvent("SHARE_APPLICATION", p);
	}

	public static void onRateNews(News news, int rate) {
		// Survey ratings send no Flurry event; only ordinary articles are reported with a mood
		// name.
		if (!news.isSurvey()) {
			Map p = getParams();
			addParam(p, "provider", news.provName);
			addParam(p, "article_id", "" + news.id);
			addParam(p, "mood", name(rate));
			onEvent("MOOD_ARTICLE", p);
		}
	}

	public static void onUnrateNews(News news, int rate) {
		if (!news.isSurvey()) {
			Map p = getParams();
			addParam(p, "provider", news.provName);
			addParam(p, "article_id", "" + news.id);
			addParam(p, "mood", name(rate));
			onEvent("UNMOOD_ARTICLE", p);
		}
	}

	public static void onSaveNews(News news) {
		Map p = getParams();
		addParam(p, "provider", news.provName);
		addParam(p, "article_id", "" + news.id);
		onEvent("SAVE_ARTICLE", p);
	}

	public static void onDeleteNews(News news) {
		Map p = getParams();
		addParam(p, "provider", news.provName);
		addParam(p, "article_id", "" + news.id);
		onEvent("REMOVE_ARTICLE", p);
	}

	public static void onOpenLink(Tag tag, Link link) {
		Map p = getParams();
		addParam(p, "tag", name(tag));
		addParam(p, "media", link.type);
		onEvent("EXTEND_FLOW", p);
	}

	public static void onOpenLink(News news) {
		Map p = getParams();
		addParam(p, "provider", news.provName);
		addParam(p, "article_id", "" + news.id);
		onEvent("EXTEND_ARTICLE", p);
	}

	public static void onSubscribe(String productId, String type, String result) {
		Map p = getParams();
		addParam(p, "product", productId);
		addParam(p, "type", type);
		// A success result is tagged with the type, so result "OK" with type "sub" is sent as "OK
		// (sub)".
		addParam(p, "result", result.equals("OK") ? "OK (" + type + ")"
				: result);
		onEvent("SUBSCRIBE", p);
	}

	public static void onActivateNotification(Tag tag) {
		Map p = getParams();
		addParam(p, "tag", name(tag));
		onEvent("ACTIVATE_NOTIFICATION", p);
	}

	public static void onDesactivateNotification(Tag tag) {
		Map p = getParams();
		addParam(p, "tag", name(tag));
		onEvent("DESACTIVATE_NOTIFICATION", p);
	}

	public static void onSelectProvider(Provider provider) {
		Map p = getParams();
		addParam(p, "provider", provider.name);
		addParam(p, "category", provider.category);
		onEvent("SELECT_SOURCE", p);
	}

	public static void onUnselectProvider(Provider provider) {
		Map p = getParams();
		addParam(p, "provider", provider.name);
		addParam(p, "category", provider.category);
		onEvent("UNSELECT_SOURCE", p);
	}

	public static void onCreateAccount(String provider) {
		Map p = getParams();
		addParam(p, "provider", provider);
		onEvent("CREATE_ACCOUNT", p);
	}

	public static void onConnectAccount(String provider) {
		Map p = getParams();
		addParam(p, "provider", provider);
		onEvent("CONNECT_ACCOUNT", p);
	}

	public static void onStartOffline(int nbTopics, boolean saveImages,
			boolean manual) {
		Map p = getParams();
		addParam(p, "count", "" + nbTopics);
		addParam(p, "images", saveImages + "");
		addParam(p, "manual", manual + "");
		onEvent("START_OFFLINE", p);
	}

	public static void onCloseWizard(int nbFavorites) {
		Map p = getParams();
		addParam(p, "count", "" + nbFavorites);
		onEvent("STARTUP_TOPICS", p);
	}

	// Adverts

	public static void onAdvertRequest(Advert advert, String type,
			String result) {
		Map p = getParams();
		addParam(p, "advert_id", API.getRegionId() + "_" + advert.provId);
		addParam(p, "sdk", type);
		addParam(p, "result", result);
		// The value from Advert.getType picks the event name; any value other than 0, 1 or 2 sends
		// nothing.
		switch (Advert.getType(advert.type)) {
		case 1:
			onEvent("ADREQ_BANNER", p);
			break;

		case 2:
			onEvent("ADREQ_MEDIUM_RECTANGLE", p);
			break;

		case 0:
			onEvent("ADREQ_INTERSTITIAL", p);
			break;
		}
	}

	// Names

	private static String pageName(Tag tag) {
		// fake tag ids count down from -1000
		return tag.isFake() ? NAMES[-tag.id - 1000] : null;
	}

	/**
	 * Returns the fake tag's name, or defName when the tag is not fake or its NAMES slot is null.
	 */
	private static String pageName(Tag tag, String defName) {
		String name = pageName(tag);
		if (name == null)
			name = defName;
		return name;
	}

	private static String name(Tag tag) {
		// Tag names get the region code appended in parentheses, so the same tag is reported
		// separately for each region.
		return Stats.name(tag) + " (" + API.getRegionCode() + ")";
	}

	private static String name(int rate) {
		return Stats.name(rate);
	}

}
