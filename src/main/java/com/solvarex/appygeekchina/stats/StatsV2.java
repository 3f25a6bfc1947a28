/*
 * Sends app usage analytics through the Phoenix library as identity, user, install, account and
 * event calls. onOpenSession gathers device, app, user, location and account attributes as
 * alternating name/value pairs, with nulls where the data is unavailable. It treats a missing
 * Phoenix id as a fresh install and adds the install details. Every UI callback funnels through
 * Phoenix_event, which records the last viewed category in m_page. Later actions such as share,
 * rate, save or favorite use that category or a "From" label derived from it, with "Article" as
 * the usual fallback.
 */
package com.solvarex.appygeekchina.stats;

import android.content.Context;
import android.ext.location.LocationManager;
import android.ext.net.HttpClient;
import android.ext.text.StringUtils;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.torvotro.phoenix.Phoenix;
import com.google.market.Tracker;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Link;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.Locale;

public final class StatsV2 {
	
	/**
	 * Category of the last View event other than a popup; null until the first one is sent.
	 */
	private static String m_page = null;
	
	public static void onStartActivity(Context context) {
		Phoenix.id(context);
	}
	
	public static void onStopActivity(Context context) {
		
	}
	
	/**
	 * Single path for all events, so m_page stays in step with what was actually sent.
	 */
	private static void Phoenix_event(String action, String category, String type, String group, String provider, String label) {
		Phoenix.event(action, category, type, group, provider, label);
		// Remember the last viewed page, popups excepted
		if (action.equals("View") && !category.equals("Popup"))
			m_page = category;
	}
	
	public static void onOpenSession(Context context, String previousState) {
		BaseActivity activity = context instanceof BaseActivity ? (BaseActivity) context : null;
		// Read before the identity call, so a missing id at session open is what triggers
		// onInstall below.
		boolean install = Phoenix.id(context) == null;

		// Arguments alternate attribute name and value; app name and version are null when the
		// context is not a BaseActivity.
		Phoenix.identity(context,
			"previousState", camel(previousState),
			"networkType", HttpClient.getNetworkType(context, "No network"),
			"applicationName", activity != null ? activity.getString(R.string.app_name_compat) : null,
			"applicationVersion", activity != null ? activity.getAppVersion() : null,
			"applicationPackage", context.getPackageName(),
			"deviceLayout", Config.isTablet(context) ? "Tablet" : "Smartphone",
			"deviceBrand", StringUtils.capitalize(Build.MANUFACTURER),
			"deviceFamily", Build.MODEL,
			"deviceVersion", Build.PRODUCT,
			"osName", "Android",
			"osVersion", Build.VERSION.RELEASE
		);
		
		if (install)
			onInstall(context);
		
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Account account = AccountManager.getAccount(context);
		// When no location is available, latitude and longitude are sent as null and
		// acceptsLocation as "false".
		Location location = LocationManager.getLocation(context);
		Phoenix.user(
			"name", account != null ? account.name() : null,
			"locale", Locale.getDefault().toString(),
			"country", phone.getNetworkCountryIso(),
			"latitude", location != null ? "" + location.getLatitude() : null,
			"longitude", location != null ? "" + location.getLongitude() : null,
			"facebookID", account != null && account.provider.equalsIgnoreCase("Facebook") ? account.uid : null,
			"twitterID", account != null && account.provider.equalsIgnoreCase("Twitter") ? account.uid : null,
			"email", account != null ? account.email : null
		);
		
		// The counts and flags are sent as strings; they are null when the context is not a
		// BaseActivity.
		Phoenix.install(
			"edition", API.getRegionCode(),
			"topics", activity != null ? "" + activity.getFavorites(true).size() : null,
			"savedNews", activity != null ? "" + activity.getSavedNews().size() : null,
			"counters", activity != null ? "" + activity.hasCounters() : null,
			"acceptsLocation", "" + (location != null),
			"acceptsAlert", "true"
		);
		
		Phoenix.account(
			"mrAccountID", account != null ? account.id : null,
			"premium", "" + BaseActivity.isSubscribed(context)
		);
	}
	
	public static void onCloseSession() {
	}
	
	public static void onInstall(Context context) {
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Phoenix.device(
			"operatorName", phone.getSimOperatorName(),
			"operatorMccMnc", phone.getSimOperator()
		);
		
		// installed is the current epoch time in milliseconds at the moment install is detected.
		Phoenix.install(
			"installed", "" + System.currentTimeMillis(),
			"referer", "" + Tracker.getRefererSource(context, Config.REFERER),
			"mrPackageID", "" + API.getPackageId(),
			"mrUserID", API.getUserId()
		);
	}
 
	public static void onOpenSplash() {
		Phoenix_event("View", "SplashScreen", null, null, null, null);
	}
	
	public static void onOpenHome() {
		Phoenix_event("View", "Home", null, null, null, null);
	}
	
	public static void onOpenFlow(Tag tag, int viewType, boolean isFavorite) {
		String variant;
		// Unknown view types fall through to the case 0 label, and types 0 and 2 both report
		// SortByMood.
		switch (viewType) {
		default:
		case 0: variant = "SortByMood"; break;
		case 1: variant = "SortByDate"; break;
		case 2: variant = "SortByMood"; break;
		case 3: variant = "SortByInterest"; break;
		case 0x101: variant = "VideoOnly"; break;
		}
		Phoenix_event("View", "Topic", variant, name(tag), null, isFavorite ? "Favorite" : "NotFavorite");
	}
	
	public static void onOpenFlowPage(Tag tag) {
		Phoenix_event("View", "TopicPage", null, name(tag), null, null);
	}
	
	public static void onOpenNews(News news, Tag tag) {
		String variant = null;
		// Other news types send a null variant.
		switch (news.type) {
		case 1: variant = "Standard"; break;
		case 2: variant = "Survey"; break;
		case 3: variant = "Candidate"; break;
		}
		Phoenix_event("View", "Article", variant, name(tag), news.provName, null);
	}
	
	public static void onOpenImage(News news, Tag tag) {
		Phoenix_event("View", "Photo", null, null, news.provName, tag.isGallery() ? "FromGallery" : "FromArticle");
	}
	
	public static void onOpenSlideShow() {
		Phoenix_event("View", "SlideShow", null, null, null, null);
	}
	
	public static void onOpenVideoPreview(News news) {
		Phoenix_event("View", "VideoPreview", null, null, news.provName, null);
	}
	
	public static void onOpenVideo(News news, Tag tag) {
		Phoenix_event("View", "Video", null, null, news.provName, tag.isVideos() ? "FromGallery" : "FromArticle");
	}
	
	public static void onOpenCloud(Tag tag, int cloudType) {
		String variant = null;
		switch (cloudType) {
		case 0: variant = "Flat"; break;
		case 1: variant = "Sphere"; break;
		case 2: variant = "Barrel"; break;
		}
		// A null tag means the cloud was opened from an article, so no topic name is sent.
		Phoenix_event("View", "TopicCloud", variant, tag != null ? name(tag) : null, null, tag != null ? "FromTopic" : "FromArticle");
	}
	
	public static void onOpenProfile(boolean isTrained) {
		Phoenix_event("View", "ReadingProfile", null, null, null, isTrained ? "Trained" : "NotTrained");
	}
	
	public static void onOpenSearch() {
		Phoenix_event("View", "Search", null, null, null, null);
	}
	
	public static void onOpenCatalog(String category) {
		// A null category is reported as the search entry point.
		Phoenix_event("View", "TopicCatalog", category != null ? category : "Search", null, null, null);
	}
	
	public static void onOpenSettings(String item) {
		Phoenix_event("View", "Settings", camel(item), null, null, null);
	}
	
	public static void onOpenDialog(String dialogId) {
		Phoenix_event("View", "Popup", camel(dialogId), null, null, null);
	}
	
	public static void onOpenWizard() {
		Phoenix_event("View", "FirstStart", null, null, null, null);
	}
	
	public static void onOpenTutorial(String item) {
		// The item itself becomes the category, so this view also replaces m_page; the label uses
		// the previous page or "Article".
		Phoenix_event("View", camel(item), null, null, null, from(m_page != null ? m_page : "Article"));
	}
	
	public static void onAddFavorite(Tag tag) {
		Phoenix_event("Add", "Topic", null, name(tag), null, from(m_page));
	}
	
	public static void onRemoveFavorite(Tag tag) {
		Phoenix_event("Remove", "Topic", null, name(tag), null, from(m_page));
	}
	
	public static void onShareNews(News news, String platform) {
		// The share is attributed to the page last viewed, or to "Article" if none was.
		Phoenix_event("Share", m_page != null ? m_page : "Article", platform, null, news.provName, null);
	}
	
	public static void onShareApplication(String platform) {
		Phoenix_event("Share", "Application", platform, null, null, null);
	}
	
	public static void onRateNews(News news, int mood) {
		Phoenix_event("Mood", m_page != null ? m_page : "Article", name(mood), null, news.provName, null);
	}
	
	public static void onUnrateNews(News news, int mood) {
		Phoenix_event("Unmood", m_page != null ? m_page : "Article", name(mood), null, news.provName, null);
	}
	
	public static void onSaveNews(News news) {
		Phoenix_event("Save", m_page != null ? m_page : "Article", null, null, news.provName, null);
	}
	
	public static void onDeleteNews(News news) {
		// Always attributed to "Article", unlike save, which uses the last page.
		Phoenix_event("Unsave", "Article", null, null, news.provName, null);
	}
	
	public static void onOpenLink(Tag tag, Link link) {
		Phoenix_event("Extend", "Topic", link.title, name(tag), null, null);
	}
	
	public static void onOpenLink(News news) {
		Phoenix_event("ReadOnTheWeb", "Article", null, null, news.provName, null);
	}
	
	public static void onSubscribe(String method) {
		Phoenix_event("Subscribe", "Subscription", method, null, null, null);
	}
	
	public static void onActivateNotification(Tag tag) {
		Phoenix_event("Activate", "Notification", null, name(tag), null, from(m_page));
	}
	
	public static void onDesactivateNotification(Tag tag) {
		Phoenix_event("Desactivate", "Notification", null, name(tag), null, from(m_page));
	}
	
	public static void onSelectProvider(Provider provider) {
		Phoenix_event("Select", "Provider", null, null, provider.name, from(m_page));
	}
	
	public static void onUnselectProvider(Provider provider) {
		Phoenix_event("Unselect", "Provider", null, null, provider.name, from(m_page));
	}
	
	public static void onCreateAccount(String provider) {
		Phoenix_event("Create", "Account", provider, null, null, from(m_page));
	}
	
	public static void onConnectAccount(String provider) {
		Phoenix_event("Connect", "Account", provider, null, null, from(m_page));
	}
	
	public static void onAdvertRequest(Advert advert, String state) {
		String request = null;
		String referer = null;
		// Type 0 covers interstitials, with the referer chosen from the advert type string. Type 1
		// banners count as coming from an article when provId is non-zero. Any other type returns
		// without sending an event.
		switch (Advert.getType(advert.type)) {
		case 0:
			if (advert.type.equalsIgnoreCase("Full")) {
				request = "Interstitial";
				referer = "FromSplashScreen";
			} else if (advert.type.equalsIgnoreCase("FlowInterstitial")) {
				request = "Interstitial";
				referer = "FromTopic";
			} else if (advert.type.equalsIgnoreCase("VideoInterstitial")) {
				request = "Interstitial";
				referer = "FromVideo";
			}
			break;
		case 1:
			request = "Banner";
			referer = advert.provId != 0 ? "FromArticle" : "FromTopic";
			break;
		case 2:
			request = "MediumRectangle";
			referer = "FromTopic";
			break;
		default: return;
		}
		
		// The state goes in the type slot and the numeric provId, as text, in the provider slot.
		Phoenix_event("AdRequest", request, state, null, advert.provId + "", referer);
	}
	
	private static String camel(String value) {
		return StringUtils.camelize(value);
	}
	
	/**
	 * Builds labels such as the "From" prefix plus the camelized page name.
	 */
	private static String from(String value) {
		return "From" + camel(value);
	}
	
	private static String name(Tag tag) {
		return Stats.name(tag);
	}
	
	private static String name(int state) {
		return Stats.name(state);
	}
}
